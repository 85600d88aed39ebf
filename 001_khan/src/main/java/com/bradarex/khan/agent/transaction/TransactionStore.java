/*
 * Per-thread holder of one traced transaction, reached through the ThreadLocal TRANSACTION_BOOK.
 * transformTracer links each newly opened tracer under the previous one and makes or derives a
 * root tracer. It also applies sampling and the max-trace-line limit through listenBlockFlag.
 * cleanAndUpdate steps back to the parent on close. When the chain empties, it removes the store
 * from the thread and hands the root tracer to TracerStore unless an exclusion rule matches. After
 * removal, the next get on the thread builds a new store with a new transaction id.
 */
package com.bradarex.khan.agent.transaction;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.config.AgentConfig;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.stats.Metric;
import com.bradarex.khan.agent.stats.store.MetricStoreController;
import com.bradarex.khan.agent.tracers.DefaultTracer;
import com.bradarex.khan.agent.tracers.ExtendedTracer;
import com.bradarex.khan.agent.tracers.RootTracer;
import com.bradarex.khan.agent.tracers.Tracer;
import com.bradarex.khan.agent.tracers.TracerProcessor;
import com.bradarex.khan.agent.tracers.TracerStore;
import com.bradarex.khan.agent.tracers.db.NextCloseTracer;
import com.bradarex.khan.agent.tracers.db.QueryHolder;
import com.bradarex.khan.agent.tracers.db.StatementTracer;
import com.bradarex.khan.agent.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * transaction (rootTracer와 tracer들 includes)을 담고 있는 저장소
 */
public final class TransactionStore {

    private Logger2 LOG = LoggerFactory2.getLogger();
    /**
     * initialValue lazily creates one store per thread on first get, and again after remove.
     */
    public static ThreadLocal<TransactionStore> TRANSACTION_BOOK = new ThreadLocal<TransactionStore>() {
        protected TransactionStore createStore() {
            return new TransactionStore();
        }

        @Override
        protected TransactionStore initialValue() {
            return this.createStore();
        }
    };

    public String TRANSACTION_ID = "-1";
    public String thread_name = "";
    public long thread_id = 0L;
    public ClassLoader classLoader;
    public StackTraceElement[] errorStack = null;
    public RootTracer rootTracer;
    public Tracer lastOpenTracer;
    /**
     * The flag starts at -1, meaning undecided. updateDiscardFlagBySamplingFactor sets 0 when
     * sampled in and 1 when sampled out, and countOpenedTracer also sets 1 at the trace-line
     * limit.
     */
    public byte listenBlockFlag = -1;
    /**
     * Counts tracers linked by transformTracer, and is read by cleanAndUpdate and the max-line
     * check.
     */
    private short tracersPresent = 0;

    private QueryHolder queryHolder;

    public TransactionStore() {
        this.TRANSACTION_ID = TransactionIdGenerator.generateTransactionId();
        this.thread_name = Thread.currentThread().getName();
        this.thread_id = Thread.currentThread().getId();
    }

    /**
     * Transaction 기본 구조를 생성하고 context에 바인드한다.
     */
    public Tracer transformTracer(Tracer lastOpenTracer, TracerProcessor tracerProcessor) {

        // A null tracer returns null without touching any state.
        if (lastOpenTracer == null) {
            return null;
        }

        // With no root yet, there are four cases: a RootTracer becomes the root; an ExtendedTracer
        // is returned unlinked; a statement or next-close tracer ends the store; and any other
        // tracer is turned into a new root.
        if (this.rootTracer == null) {
            if (lastOpenTracer instanceof RootTracer) {
                this.rootTracer = (RootTracer) lastOpenTracer;
                this.rootTracer.setTransactionId(this.TRANSACTION_ID);
                // The root's tracer type is passed as the key for the sampling lookup.
                updateDiscardFlag(rootTracer.getTracerType());

            } else if (lastOpenTracer instanceof ExtendedTracer) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TransactionStore] VoidTracer: " + lastOpenTracer + " created /RootTracer=null.");
                }
                // This tracer is neither linked nor counted.
                return lastOpenTracer;
            } else if (lastOpenTracer instanceof StatementTracer || lastOpenTracer instanceof NextCloseTracer) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[TransactionStore] " + lastOpenTracer + " created /RootTracer=null.");
                }

                // A database tracer with no root clears the store and removes it from the thread,
                // and returning null leaves it untraced.
                closeTransactionStore();
                return null;
            } else {
                // The tracer must be a DefaultTracer. If the processor builds no root, null is
                // returned and rootTracer stays null.
                DefaultTracer dt = (DefaultTracer) lastOpenTracer;
                this.rootTracer = tracerProcessor.newRootTracer(dt);

                if (this.rootTracer == null) {
                    return null;
                }
                this.rootTracer.setTransactionId(this.TRANSACTION_ID);
                updateDiscardFlag(rootTracer.getTracerType());

                // transaction/http/ is 17 characters, so a name of transaction/http/orders with an
                // empty URL gives the URL orders.
                if (StringUtils.isEmptyString(this.rootTracer.getUrl())  && this.rootTracer.getTransactionName().startsWith("transaction/http/")) {
                    this.rootTracer.setUrl(this.rootTracer.getTransactionName().substring(17));
                }

                // The new root, not the original tracer, is what gets linked, counted and
                // returned.
                lastOpenTracer = this.rootTracer;

            }
        }

        // The previous open tracer becomes the parent. For the first root it is null, so the root
        // has no parent.
        lastOpenTracer.setParentTracer(this.lastOpenTracer);

        if (this.lastOpenTracer != null) {
            this.lastOpenTracer.setChildTracer(lastOpenTracer);
        }

        this.lastOpenTracer = lastOpenTracer;
        this.countOpenedTracer();
        return lastOpenTracer;
    }

    public void cleanAndUpdate(Tracer tracer) {
        // Closing makes the closed tracer's parent current again. A null parent means the
        // outermost tracer has closed.
        this.lastOpenTracer = tracer.getParentTracer();
        if (this.lastOpenTracer == null) {
            // close TransactionStore using tracer
            this.closeTransactionStore();

            // The transaction is inactive only when blocked with at most one tracer opened. A
            // sampled-out transaction holding just its root is inactive, while a blocked one with
            // five tracers is active.
            boolean active = (this.listenBlockFlag != 1) || (this.listenBlockFlag == 1 && this.tracersPresent > 1);

            if (tracer instanceof RootTracer) { //rootTracker가 아니면 무시

                RootTracer rootTracker = (RootTracer) tracer;

                // An excluded root is dropped before setActive and calculateLatency, and never
                // reaches TracerStore.
                if (isExcludedUrlSuffix(rootTracker)) return;
                if (isExcludedUrlPattern(rootTracker)) return;
                if (isExcludedUserAgentPattern(rootTracker)) return;

                rootTracker.setActive(active);
                rootTracker.calculateLatency();

                TracerStore.addTracer(rootTracker);
            }
        }
    }

    private boolean isExcludedUrlSuffix(RootTracer rootTracker) {
        // Suffixes are checked against the transaction name, not the URL. A null or empty list
        // excludes nothing.
        String[] suffixArr = KhanAgent.getInstance().getAgentConfig().getExcludeUrlSuffixes();
        if (suffixArr == null || suffixArr.length == 0) return false;

        for (int i = 0; i < suffixArr.length; i++) {
            if(rootTracker.getTransactionName().endsWith(suffixArr[i])) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("TransactionStore - excluded " + rootTracker.getTransactionName() + " ends with " + suffixArr[i]);
                }

                return true;
            }
        }

        return false;
    }

    private boolean isExcludedUrlPattern(RootTracer rootTracker) {
        // find matches anywhere in the URL. A null list or a matching error is caught, and the URL
        // is treated as not excluded.
        if (rootTracker.getUrl() == null) return false;

        List<Pattern> excludePatternList = KhanAgent.getInstance().getAgentConfig().getExcludeUrlCompiledPatterns();

        try {
            for (int i = 0; i < excludePatternList.size(); i++) {
                if (excludePatternList.get(i).matcher(rootTracker.getUrl()).find()) return true;
            }
        } catch (Exception e) {
            //do nothing - pattern matching만 실패한 것
        }

        return false;
    }

    private boolean isExcludedUserAgentPattern(RootTracer rootTracker) {
        // The user agent gets the same partial matching, and a null user agent is never excluded.
        if (rootTracker.getUserAgent() == null) return false;

        List<Pattern> excludePatternList = KhanAgent.getInstance().getAgentConfig().getExcludeUserAgentPatterns();

        try {
            for (int i = 0; i < excludePatternList.size(); i++) {
                if (excludePatternList.get(i).matcher(rootTracker.getUserAgent()).find()) return true;
            }
        } catch (Exception e) {
            //do nothing - pattern matching만 실패한 것
        }

        return false;
    }

    protected void updateDiscardFlag(String transactionName) {
        // Once blocked, a transaction stays blocked, and sampling is not recomputed.
        if (this.listenBlockFlag == 1) {
            return;
        }

        this.updateDiscardFlagBySamplingFactor(transactionName);
    }

    private void updateDiscardFlagBySamplingFactor(String transactionName) {
        int sampling = AgentConfig.samplingInterval;

        // A sampling interval of 0 or 1 keeps every transaction and leaves the flag at -1.
        if (sampling <= 1) return;

        Metric activeMetric = MetricStoreController.getActiveStore().getApdexMetric(transactionName);
        // With no metric for this key, the flag is left unchanged and the transaction is kept.
        if (activeMetric != null) {
            long requestCount = activeMetric.getResponseTimeStatData().actualCount.getAndIncrement();

            // getAndIncrement yields the count before incrementing. With sampling 3, counts 0, 3,
            // 6 and so on pass, which keeps one transaction in three.
            if (requestCount % sampling == 0) {
                this.listenBlockFlag = 0;

                if (LOG.isDebugEnabled()) LOG.debug("[TransactionStore] transactionName=" + transactionName + "/sampling value=" + sampling);
            } else {
                this.listenBlockFlag = 1;

                if (LOG.isDebugEnabled()) LOG.debug("[TransactionStore] transactionName=" + transactionName + " DISCARDED/sampling factor=" + sampling);
            }
        }
    }

    /**
     * RootTracer, QueryHolder를 NULL로 초기화
     */
    protected void closeTransactionStore() {
        // Only the fields shown are cleared, but removing the store from the thread means the next
        // get creates a fresh one.
        this.rootTracer = null;
        this.lastOpenTracer = null;
        this.queryHolder = null;
        TRANSACTION_BOOK.remove();
    }

    public QueryHolder getQueryHolder() {
        // Created on first use, and created again if requested after the store is closed.
        if (this.queryHolder == null) {
            this.queryHolder = new QueryHolder();
        }

        return this.queryHolder;
    }

    protected void countOpenedTracer() {

        AgentConfig config = KhanAgent.getInstance().getAgentConfig();
        this.tracersPresent ++;

        // The equality test fires once, when the count reaches the configured maximum. The flag
        // then stays 1 for the rest of the transaction.
        if (this.tracersPresent == config.getMaxTraceLine()) {
            if (LOG.isDebugEnabled()) {
                LOG.warn("[TransactionStore] Transaction: " + this.rootTracer.getTransactionName() + " blocked. max tracer size=" + config.getMaxTraceLine());
            }
            this.listenBlockFlag = 1;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TransactionStore{");
        sb.append(", TRANSACTION_ID='").append(TRANSACTION_ID).append('\'');
        sb.append(", thread_name='").append(thread_name).append('\'');
        sb.append(", thread_id=").append(thread_id);
        sb.append(", classLoader=").append(classLoader);
        sb.append(", errorStack=").append(Arrays.toString(errorStack));
        sb.append(", rootTracer=").append(rootTracer);
        sb.append(", lastOpenTracer=").append(lastOpenTracer);
        sb.append(", listenBlockFlag=").append(listenBlockFlag);
        sb.append(", tracersPresent=").append(tracersPresent);
        sb.append(", queryHolder=").append(queryHolder);
        sb.append('}');
        return sb.toString();
    }
}
