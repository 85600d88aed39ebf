package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.util.JvmFeatures;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;

/**
 * Reads the Metaspace pool usage through its MXBean and stores it as the non-heap figures of
 * HeapStats. The platform MBeanServer is not taken here: HeapStat runs 2 s after the agent starts,
 * and a server that installs its own MBeanServer builder later (embedded Resin) would find the
 * JDK's in place and keep its MBeans out of it.
 */
public class MetaspaceCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * A one-shot flag. After the first failure, both the warning path and the error path stay
     * silent for the life of this instance.
     */
    private boolean metaspaceWarningsEnabled = true;

    public MetaspaceCollector() {
    }

    public void collectMetaspaceUsage(HeapStats heapStats) {
        try {
            // An exact pool name. A JVM with no pool of this name gives null: heapStats is
            // unchanged and nothing is logged.
            MemoryPoolMXBean pool = JvmFeatures.getMetaspacePool();
            if (pool != null) {
                try {
                    // For a memory pool, max is -1 when no limit is defined.
                    MemoryUsage usage = pool.getUsage();

                    heapStats.setNonHeapStats(usage.getUsed(), usage.getCommitted(), usage.getMax());

                } catch (Exception e) {
                    if (this.metaspaceWarningsEnabled) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("JVN Metaspace not found : ", e);
                        }
                        this.metaspaceWarningsEnabled = false;
                    }
                }
            }
        } catch (Exception e) {
            if (this.metaspaceWarningsEnabled) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Can not get JVM Metaspace : ", e);
                }
                this.metaspaceWarningsEnabled = false;
            }
        }
    }
}
