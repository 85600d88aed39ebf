/*
 * Counts active sessions per deployment on JBoss AS 7 and later through the jboss.as management
 * MBeans. collectSessions first reads the server state and returns nothing until it sees RUNNING.
 * It then gathers the web-subsystem deployment MBeans, falling back to undertow when none match,
 * and adds subdeployment MBeans found the same way. Each MBean gives a SessionData whose war name
 * is "deployment" or "deployment,subdeployment", whose name is the contextRoot attribute, and
 * whose count is activeSessions. writeJSONString streams the result as a JSON array.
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

public class JBossAs7SessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    private boolean reportErrors = true;
    /**
     * Stays null until a RUNNING state is read. Once set, later calls skip the state check
     * entirely.
     */
    private String serverState = null;

    public List collectSessions() {
        List list = new ArrayList();

        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();

            // If the state reads, for example, "STARTING", it is reset to null and the call
            // returns an empty list, so the check repeats on the next call. The comparison
            // upper-cases the value first, so "running" also passes. If reading the state throws,
            // the error is logged and collection continues with serverState still null.
            if (serverState == null) {
                try {
                    ObjectName on = ObjectName.getInstance("jboss.as:management-root=server");
                    serverState = (String)mbeanServer.getAttribute(on, "serverState");
                    if (!(serverState.toUpperCase().equals("RUNNING"))) {
                        serverState = null;
                        return list;
                    }
                } catch (Exception e) {
                    LOG.error(e.getMessage());
                }
            }
            ObjectName manager = ObjectName.getInstance("jboss.as:deployment=*,subsystem=web");

            Set set = mbeanServer.queryMBeans(manager, null);
            // The web subsystem is tried first; undertow is queried only when that returns
            // nothing.
            if (set == null || set.size() == 0) {
                manager = ObjectName.getInstance("jboss.as:deployment=*,subsystem=undertow");
                set = mbeanServer.queryMBeans(manager, null);
            }

            Set innerSet = null;
            // Subdeployment MBeans carry an extra key, so they need their own pattern. They use
            // the same web-then-undertow fallback and are merged into set so one loop handles
            // both.
            manager = ObjectName.getInstance("jboss.as:deployment=*,subdeployment=*,subsystem=web");
            innerSet = mbeanServer.queryMBeans(manager, null);

            if (innerSet == null || innerSet.size() == 0) {
                manager = ObjectName.getInstance("jboss.as:deployment=*,subdeployment=*,subsystem=undertow");
                innerSet = mbeanServer.queryMBeans(manager, null);
            }
            if ((set != null) && (set.size() >= 0) && (innerSet != null) &&
                    (innerSet.size() > 0)) {
                set.addAll(innerSet);
            }

            if (set != null) {
                Iterator iterator = set.iterator();

                while (iterator.hasNext()) {
                    try {
                        SessionData data = new SessionData();

                        ObjectName objectName = ((ObjectInstance) iterator.next()).getObjectName();

                        data.setWarName(objectName.getKeyProperty("deployment"));

                        String subdeployment = objectName.getKeyProperty("subdeployment");

                        if (subdeployment != null) {
                            // Example: deployment "app.ear" with subdeployment "web.war" gives the
                            // war name "app.ear,web.war".
                            data.setWarName(data.getWarName() + "," + subdeployment);
                        }

                        // The name comes from the contextRoot attribute, not from a key. A missing
                        // or non-String value throws and drops only this entry.
                        data.setName((String) mbeanServer.getAttribute(objectName, "contextRoot"));

                        Integer activeCount = (Integer) mbeanServer.getAttribute(objectName, "activeSessions");
                        if (activeCount == null)
                            activeCount = Integer.valueOf(0);
                        data.setActiveSessions(activeCount.intValue());


                        list.add(data);
                    } catch (Exception e) {
                        if (reportErrors) {
                            if(LOG.isWarnEnabled()) {
                                // Only the exception message is logged here, while the outer catch
                                // passes the whole exception.
                                LOG.warn("JBoss AS7 Active Session not found : ", e.getMessage());
                            }
                            reportErrors = false;
                        }

                    }
                }
            }

        } catch (Exception e) {
            if (reportErrors) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("JBoss AS7 Active Session not found : ", e);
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
            // Runs in finally, so an array is written even if collection throws. An empty result
            // uses EMPTY_LIST.
            JSONArray.writeJSONString(list, out);
        }
    }

}
