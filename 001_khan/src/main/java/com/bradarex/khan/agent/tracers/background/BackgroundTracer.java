/*
 * A root tracer that fromTracer builds from a DefaultTracer's class and method names, store, start
 * time and duration, with no invocation target or parameters. Its metric generation ignores the
 * URI. It feeds one APDEX metric from the active store, named by the given metric name, with this
 * tracer's duration, status and latency, and always reports the metric as held.
 */
package com.bradarex.khan.agent.tracers.background;

import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.MetricType;
import com.bradarex.khan.agent.stats.store.MetricStore;
import com.bradarex.khan.agent.stats.store.MetricStoreController;
import com.bradarex.khan.agent.tracers.AbstractRootTracer;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.transaction.TransactionStore;

public class BackgroundTracer extends AbstractRootTracer {

    public BackgroundTracer(TransactionStore transactionStore,
                            String interceptedClassName, String interceptedMethodName, Object invocationTarget,
                            Object[] methodParameters) {
        super(transactionStore, interceptedClassName, interceptedMethodName, invocationTarget,
                methodParameters);
    }

    public static BackgroundTracer fromTracer(DefaultTracer defaultTracer) {
        String interceptedClassName = defaultTracer.getInterceptedClassName();
        String interceptedMethodName = defaultTracer.getInterceptedMethodName();
        TransactionStore transactionStore = defaultTracer.getTransactionStore();
        BackgroundTracer backgroundTracer =
                new BackgroundTracer(transactionStore, interceptedClassName, interceptedMethodName, null,
                        null);
        // Start time and duration are assigned directly after construction, so the new root
        // reports the source tracer's timing.
        backgroundTracer.startTime = defaultTracer.getStartTime();
        backgroundTracer.duration = defaultTracer.getDuration();
        return backgroundTracer;
    }

    @Override
    public String getTracerType() {
        // Also overwrites transactionName as a side effect; for example, class name com/x/Job
        // gives transaction/http/com.x.Job.
        transactionName = "transaction/http/" + this.interceptedClassName.replaceAll("/", ".");
        return transactionName;
    }

    @Override
    public boolean generateMetric(String metricName, String uriPatternForMetric) {
        MetricStore store = MetricStoreController.getActiveStore();
        MetricType type = MetricType.APDEX;
        Metric metric = store.getMetric(metricName, type.getDisplayName(), type);
        metric.recordApdex(getDuration(), getStatus());
        metric.addLatency(latency);
        return isMetricHolded();
    }

    @Override
    public boolean isMetricHolded() {
        return true;
    }

    public int getStatusCode() {
        return 0;
    }

    @Override
    public String getComponentName() {
        return "Background";
    }

    @Override
    public void setTraceTag(String tag) {
        // A linear contains check removes duplicates, so each distinct tag is kept once.
        if (!messages.contains(tag)) {
            messages.add(tag);
        }
    }
}
