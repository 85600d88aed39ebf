/*
 * Drains root tracers from the bounded queue it shares with TracerStore, on a loop that runs until
 * stop() clears the running flag or the service reports it is stopping. A tracer without a
 * transaction name is dropped. The rest are filtered by configured URL suffix, URL regex and
 * user-agent regex exclusions, and survivors get metrics generated over their whole tracer tree
 * and are then stored. When transaction tracing is enabled, storing may write a JSON audit line,
 * records user behavior, keeps the longest TransactionTrace per transaction id and overwrites that
 * id's TransactionTime. init() must run before execute(), because it binds the queue.
 */
package com.bradarex.khan.agent.tracers;

import com.bradarex.khan.agent.logging.AuditLogManager;
import com.bradarex.khan.agent.logging.trace.TraceDataCollector;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.org.json.simple.JSONValue;
import com.bradarex.khan.agent.service.AbstractService;
import com.bradarex.khan.agent.tracers.userbehavior.UserBehaviorStoreController;
import com.bradarex.khan.agent.transaction.TransactionTime;
import com.bradarex.khan.agent.transaction.TransactionTimeStore;
import com.bradarex.khan.agent.transaction.TransactionTrace;
import com.bradarex.khan.agent.transaction.TransactionTraceStore;
import com.bradarex.khan.agent.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 1. get Tracer from TracerStore
 * 2. only RootTracer
 * 3. Generate Metric (Apdex, Average Latency)
 * 4. Transaction Trace
 */
public final class TracerService extends AbstractService {
    /**
     * Read by shouldStart(); it is static, so it gates every instance of the service.
     */
    public static boolean enabled = true;
    public static String serviceName = "TracerService";
    /**
     * Returned by getInitialDelay(). The constructor zeroes this static value when transactions
     * are pushed without delay, and the change persists for every later instance.
     */
    public static int initialDelay = 2 * 1000;
    public static int delay = 15 * 60;
    public static int batchSize = 100;
    private static final String logPrefix = "[TracerService]";
    /**
     * Volatile because stop() runs on a different thread from the execute() loop that reads it;
     * once false, the loop exits after the current poll of at most half a second.
     */
    private volatile boolean running = true;
    /**
     * Raw-typed reference to TracerStore.queue, bound in init(); entries are cast to RootTracer
     * when taken.
     */
    private ArrayBlockingQueue queue;

    public TracerService(AgentConfig agentConfig) {
        super(agentConfig);
        if (agentConfig.isPushTransactionNoDelay()) {
            initialDelay = 0;
        }
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public void init() {
        if(LOG.isDebugEnabled()) {
            LOG.debug(serviceName+" **** init");
        }
        this.queue = TracerStore.queue;
    }

    @Override
    public void start() {
        if(LOG.isDebugEnabled()) {
            LOG.debug(serviceName+" **** Start");
        }
    }

    @Override
    public void stop() {
        running = false;
        if(LOG.isDebugEnabled()) {
            LOG.debug(serviceName+" **** Stop");
        }
    }

    @Override
    public void execute() {
        if(LOG.isDebugEnabled()) {
            LOG.debug(serviceName+" /execute/start");
        }
        // Both catch blocks only log, so neither a bad tracer nor an interrupt ends the worker;
        // only the running flag or isStopping() end it.
        while(running) {
            try {
                if(isStopping()) {
                    return;
                }
                processNextTracer();
            } catch (InterruptedException ex) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(logPrefix + " interrupted exception " + ex); // have to restart the loop
                }
            } catch (Throwable th) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(logPrefix + " exception.", th);
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(serviceName+" /execute/end");
        }
    }

    @Override
    public int getInitialDelay() {
        return initialDelay;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public boolean shouldStart() {
        return enabled;
    }

    public void processNextTracer() throws InterruptedException {
         // The 500 ms timed poll returns null on an empty queue, so the loop re-checks its stop
         // conditions at least twice a second instead of blocking. An entry that is not a
         // RootTracer fails this cast and is logged by execute().
         RootTracer rootTracer = (RootTracer) queue.poll(500L, TimeUnit.MILLISECONDS);

        if (rootTracer == null) {
            return;
        }

        String transactionName = rootTracer.getTransactionName();
        // This check must come before the filters, because isExcludedUrlSuffix calls endsWith on
        // the transaction name.
        if (transactionName == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(logPrefix + " transactionName found null in rootTracer");
            }
            return;
        }
        // The suffix check runs first and decides on its own. With suffix-exclude off, a matching
        // tracer is stored without metrics and skips the URL and user-agent pattern checks.
        if (isExcludedUrlSuffix(rootTracer)) {
            if (agentConfig.isExcludeUrlSuffixExclude()) {
                // just discard
                return;
            } else {
                storeTransaction(rootTracer);
                return;
            }
        } else if (isExcludedUrlPattern(rootTracer)) {
            // just discard
            return;
        } else if (isExcludedUserAgentPattern(rootTracer)) {
            return;
        }
        generateMetrics(rootTracer, transactionName, rootTracer.getUrlPattern());
        storeTransaction(rootTracer);
    }

    /**
     * Walks the tracer tree depth first, parent before children, calling generateMetric on each
     * node with the root's name and URI. Recursion depth equals tree depth, and the boolean each
     * call returns is ignored.
     */
    public void generateMetrics(Tracer tracer, String metricName, String uriForMetrics) {
        tracer.generateMetric(metricName, uriForMetrics);
        if (tracer.getChildTracers() == null) {
            return;
        }
        ArrayList<Tracer> children = (ArrayList<Tracer>) tracer.getChildTracers();
        for (Tracer child : children) {
            generateMetrics(child, metricName, uriForMetrics);
        }
    }


    /**
     * If writing fails, the error is logged and the empty string set above is returned, so callers
     * never get null.
     */
    public String toJson(Object jsonData) {
        Writer pw = null;
        String jsonString = "";
        try {
            pw = new StringWriter();
            JSONValue.writeJSONString(jsonData, pw);
            jsonString = pw.toString();
            pw.flush();
            pw.close();
        } catch (IOException ex) {
            LOG.error("can't write json string", ex);
        }
        return jsonString;
    }

    /**
     * Unless transaction tracing is enabled, nothing happens at all, including the audit line and
     * the user-behavior recording.
     */
    public void storeTransaction(RootTracer rootTracer) {
        if (agentConfig.isTransactionTraceEnabled()) {
            if (agentConfig.isAuditLogEnabled()) {
                TransactionTrace trace = new TransactionTrace(rootTracer, false);
                String userID = findUserId("USER_ID", rootTracer.getMethodParameters());
                TraceDataCollector collector = new TraceDataCollector();
                collector.put("uid", userID);
                collector.put("tid", rootTracer.getTransactionId());
                collector.put("url", rootTracer.getUrl());
                collector.put("start", rootTracer.getStartTime());
                collector.put("status", rootTracer.getStatus());
                collector.put("duration", rootTracer.getDuration());
                collector.put("ip", rootTracer.getClientIp());
                collector.put("param", rootTracer.getQueryString());
                collector.put("method", rootTracer.getMethod());
                trace.emitTraceEntries(collector, null, trace.getRootNode());
                String jsonString = toJson(collector);
                AuditLogManager.info(jsonString);
            }

            String transactionId = rootTracer.getTransactionId();
            // Computed once for both branches. The -2 error value is not above zero, so a failed
            // count is treated as no warnings.
            int warningCount = countWarnings(rootTracer);
            // user behavior 처리
            UserBehaviorStoreController.recordRequest(rootTracer);

            // Slow or failed requests keep their full tree; faster successful ones keep a trace
            // only when detail is enabled or warnings exist.
            if (shouldTrace(rootTracer)) {
                TransactionTrace logTransactionData = (TransactionTrace) TransactionTraceStore.traceMap.get(transactionId);
                // For a repeated transaction id the longer duration wins; an equal duration keeps
                // the existing trace.
                if (logTransactionData == null
                        || rootTracer.getDuration() > logTransactionData.getDuration()) {
                    // previous don't exist OR previous short than currnet
                    logTransactionData = new TransactionTrace(rootTracer, true);
                    TransactionTraceStore.traceMap.put(transactionId, logTransactionData);
                }
                // transaction time store 처리
                TransactionTime transactionTime =
                        new TransactionTime(rootTracer.getStartTime(), rootTracer.getUrl(),
                                rootTracer.getDuration(), rootTracer.getStatus(), warningCount);
                // Unlike the traceMap entry, this one is overwritten on every call for the same
                // id.
                TransactionTimeStore.timeDataMap.put(transactionId, transactionTime);

            }
            else {
                // trace 대상은 아니지만 오류 상세가 필요한 경우 or 모든 트레이스가 필요한 경우
                if (agentConfig.isTraceUnderDetailEnabled() || warningCount > 0) {
                    TransactionTrace logTransactionData = (TransactionTrace) TransactionTraceStore.traceMap.get(transactionId);
                    if (logTransactionData == null
                            || rootTracer.getDuration() > logTransactionData.getDuration()) {
                        // previous don't exist OR previous short than currnet
                        logTransactionData = new TransactionTrace(rootTracer, true);
                        // Example: threshold 3000, duration 1200, status 200, no warnings, detail
                        // enabled gives a stored trace with only its root node. With any warning,
                        // the children are kept.
                        if (warningCount == 0) {
                            // 트레이스 대상은 아니지만 logTransactionData가 필요할 경우
                            // trace 대상이 아님으로 logTransactionData 에 대해 root 트레이서만 전송
                            logTransactionData.clearChildren();
                        }
                        TransactionTraceStore.traceMap.put(transactionId, logTransactionData);
                    }
                }

                // transaction time store 처리
                TransactionTime transactionTime =
                        new TransactionTime(rootTracer.getStartTime(), rootTracer.getUrl(),
                                rootTracer.getDuration(), rootTracer.getStatus(), warningCount);
                TransactionTimeStore.timeDataMap.put(transactionId, transactionTime);

            }
        }
    }


    /**
     * Returns the text after the first '=' of the first String parameter that starts with the key,
     * so USER_ID=abc gives abc. A match without '=' makes indexOf return -1, so the whole string
     * is returned. A null list throws inside the try and yields null.
     */
    private String findUserId(String userIdKey, List methodParameters) {
        try {
            for (int i = 0; i < methodParameters.size(); i++) {
                Object arg = methodParameters.get(i);
                if (arg instanceof String && ((String) arg).startsWith(userIdKey)) {
                    String userKeyString = (String) arg;
                    int delimiterIndex = userKeyString.indexOf("=");
                    return userKeyString.substring(delimiterIndex + 1);
                }
            }
        } catch (Exception ex) {
            LOG.warn("Can't get user id : " + ex.getMessage());
        }

        return null;
    }


    /**
     * Sums recorded exceptions, one for a bare error message, and qualifying external HTTP error
     * codes, each part only when its view is enabled. Example with no configured codes and error
     * codes {302, 404, 503}: 404 and 503 count, giving 2; with configured codes {503}, only 1
     * counts. Any exception replaces the partial sum with -2.
     */
    private int countWarnings(RootTracer rootTracer) {

        int size = 0;
        try {
            if (agentConfig.isExceptionViewEnabled()) {
                size = size + rootTracer.getExceptions().size();
                // The error message counts only when no exception was recorded, so one failure is
                // not counted twice.
                if (size == 0 && !StringUtils.isEmptyString(rootTracer.getErrorMessage())) {
                    size++;
                }
            }

            if (agentConfig.isExternalHttpErrorViewEnabled()) {
                if (rootTracer.getErrorCodes() != null
                        && rootTracer.getErrorCodes().size() > 0) {
                    // When external error view is not defined to config file, khan agent catch only 4xx, 5xx error codes
                    if (agentConfig.getExternalHttpErrorCodes().size() == 0) {
                        for (Integer status : (Set<Integer>) rootTracer.getErrorCodes()) {
                            if (status >= 400) {
                                size++;
                            }
                        }
                    } else {
                        for (Integer status : (Set<Integer>) rootTracer.getErrorCodes()) {
                            if (agentConfig.getExternalHttpErrorCodes().contains(status)) {
                                size++;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            size = -2;
            LOG.warn("getWarningCount e: ", e);
        }

        return size;
    }

    /**
     * A status of 400 or more is always traced. Otherwise the duration must strictly exceed the
     * threshold, so with threshold 1000 a duration of exactly 1000 is not traced.
     */
    private boolean shouldTrace(RootTracer rootTracer) {
        if (LOG.isDebugEnabled()) {
            LOG.debug(logPrefix + " Tracing threshold : "
                    + agentConfig.getTransactionTraceThreshold() + ", Duration : " + rootTracer.getDuration());
        }
        // over 400
        if (rootTracer.getStatus() >= 400) {
            return true;
        } else {
            return (agentConfig.getTransactionTraceThreshold() < rootTracer.getDuration());
        }
    }

    /**
     * Compares configured suffixes against the transaction name, not the URL. The first match
     * returns true, and a null or empty list excludes nothing.
     */
    private boolean isExcludedUrlSuffix(RootTracer rootTracer) {
        String[] excludes = agentConfig.getExcludeUrlSuffixes();
        if (excludes == null || excludes.length == 0) {
            return false;
        }
        for (int i = 0; i < excludes.length; i++) {
            if (rootTracer.getTransactionName().endsWith(excludes[i])) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(TracerService.logPrefix + " - excluded "
                            + rootTracer.getTransactionName() + " ends with " + excludes[i]);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses find(), so a pattern that matches any part of the URL excludes it. Any exception while
     * matching, including from a null pattern list, is swallowed and the tracer is kept.
     */
    private boolean isExcludedUrlPattern(RootTracer rootTracer) {
        if (rootTracer.getUrl() == null)
            return false;

        List<Pattern> excludes = agentConfig.getExcludeUrlCompiledPatterns();
        try {
            for (int i = 0; i < excludes.size(); i++) {
                Matcher m = excludes.get(i).matcher(rootTracer.getUrl());
                if (m.find()) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Matches each configured pattern anywhere in the user agent. Tracers without a URL are never
     * excluded, and any exception while matching, such as from a null user agent, is swallowed so
     * the tracer is kept.
     */
    private boolean isExcludedUserAgentPattern(RootTracer rootTracer) {
        if (rootTracer.getUrl() == null)
            return false;

        List<Pattern> excludes = agentConfig.getExcludeUserAgentPatterns();
        try {
            for (int i = 0; i < excludes.size(); i++) {
                Matcher m = excludes.get(i).matcher(rootTracer.getUserAgent());
                if (m.find()) {
                    return true;
                }
            }
        } catch (Exception e) {

        }
        return false;
    }
}
