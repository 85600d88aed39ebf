package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

/**
 * Reads the Metaspace pool usage through the platform MBeanServer and stores it as the non-heap
 * figures of HeapStats.
 */
public class MetaspaceCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private MBeanServer mBeanServer;
    /**
     * A one-shot flag. After the first failure, both the warning path and the error path stay
     * silent for the life of this instance.
     */
    private boolean metaspaceWarningsEnabled = true;

    public MetaspaceCollector() {
    }

    public void collectMetaspaceUsage(HeapStats heapStats) {
        try {
            this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // An exact pool name. A JVM with no pool of this name matches nothing: the loop never
            // runs, heapStats is unchanged and nothing is logged.
            ObjectName objName = ObjectName.getInstance("java.lang:type=MemoryPool,name=Metaspace");
            Iterator iterator = this.mBeanServer.queryMBeans(objName, null).iterator();

            while (iterator.hasNext()) {
                try {
                    ObjectInstance instance = (ObjectInstance) iterator.next();
                    ObjectName name = instance.getObjectName();
                    CompositeDataSupport usage = (CompositeDataSupport) this.mBeanServer.getAttribute(name, "Usage");
                    Long used = (Long) usage.get("used");
                    // For a memory pool, max is -1 when no limit is defined.
                    Long max = (Long) usage.get("max");
                    Long committed = (Long) usage.get("committed");

                    // If several pools match, the last one read wins.
                    heapStats.setNonHeapStats(used, committed, max);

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
