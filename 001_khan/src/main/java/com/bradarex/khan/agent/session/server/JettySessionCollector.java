/*
 * Counts sessions per context on Jetty by reading the hashsessionmanager MBeans with id 0 from the
 * platform MBean server. collectSessions turns each matched MBean into a SessionData named by its
 * "context" key, with the "sessions" attribute as the count. writeJSONString streams the list as a
 * JSON array. A failing MBean is skipped and a failing query leaves the list empty, while
 * reportErrors limits logging to the first warning per instance.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.json.simple.JSONArray;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JettySessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    /**
     * Shared by both catch blocks. Once it is cleared, this instance stays silent.
     */
    private boolean reportErrors = true;

    public List collectSessions() {
        List list = new ArrayList();

        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName manager = ObjectName
                    .getInstance("org.eclipse.jetty.server.session:context=*,type=hashsessionmanager,id=0");
            Set set = mbeanServer.queryMBeans(manager, null);
            if (set == null || set.size() == 0) {
            }
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                try {
                    SessionData data = new SessionData();

                    ObjectName objectName = ((ObjectInstance) iterator.next()).getObjectName();

                    // The context key fills both the war name and the name; a missing key leaves
                    // both null.
                    String warName = objectName.getKeyProperty("context");
                    data.setWarName(warName);
                    data.setName(warName);

                    // The count comes from the "sessions" attribute rather than activeSessions. A
                    // null value counts as zero.
                    Integer activeCount = (Integer) mbeanServer.getAttribute(objectName, "sessions");
                    if (activeCount == null)
                        activeCount = Integer.valueOf(0);
                    data.setActiveSessions(activeCount.intValue());


                    list.add(data);
                } catch (Exception e) {
                    if (reportErrors) {
                        if(LOG.isWarnEnabled()) {
                            // Only the message is logged for a single MBean failure, while the
                            // outer catch logs the whole exception.
                            LOG.warn("Jetty Active Session not found : ", e.getMessage());
                        }
                        reportErrors = false;
                    }

                }
            }
        } catch (Exception e) {
            if (reportErrors) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("Jetty Active Session not found : ", e);
                }
                reportErrors = false;
            }
        }
        return list;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        List list = new ArrayList();
        try {
            list = collectSessions();
            if (list.size() == 0) {
                list = EMPTY_LIST;
            }
        } catch (Exception e) {
            // IGNORE
        } finally {
            // Runs in finally, so a JSON array is written even when collection throws.
            JSONArray.writeJSONString(list, out);
        }
    }

}
