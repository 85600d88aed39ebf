/*
 * Counts active sessions per web context on Tomcat from the Catalina Manager MBeans on the
 * platform MBean server. The constructor records the server version from ServerDetector.
 * collectSessions queries the Manager MBeans for host localhost and reads the context name from
 * the "context" key on major version 7 and up, or from the "path" key below that, with
 * activeSessions as the count. writeJSONString streams the list as a JSON array. reportErrors
 * limits logging to the first failure per instance, whether that is a warning for one MBean or an
 * error for the query.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.util.ServerDetector;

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

public class TomcatSessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    /**
     * Only written to the debug log. The key choice below asks ServerDetector for the major
     * version on each MBean instead.
     */
    private String tomcatVersion;
    private boolean reportErrors = true;

    public TomcatSessionCollector() {
        tomcatVersion = ServerDetector.getServerVersion();

        if (LOG.isDebugEnabled()) {
            LOG.debug("tomcatVersion=" + tomcatVersion);
        }
    }

    public List collectSessions() {
        List list = new ArrayList();

        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
            // The pattern fixes type=Manager and host=localhost and allows any other keys, so
            // managers on other virtual hosts are not counted.
            String condition = "type=Manager,*,host=localhost";
            ObjectName manager = new ObjectName("Catalina:" + condition);
            Set set = mbeanServer.queryMBeans(manager, null);
            // When nothing matches, the iterator is empty and the list stays empty.
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                try {
                    SessionData data = new SessionData();

                    ObjectName objectName = ((ObjectInstance) iterator.next()).getObjectName();
                    String warName = "";
                    // Tomcat 7 and later name the Manager MBean by "context", older versions by "path"
                    if (ServerDetector.getServerMajorVersion() >= 7) {
                        // On major version 7 and above, the context name comes from the "context"
                        // key; a missing key leaves the names null.
                        warName = objectName.getKeyProperty("context"); // FIXME 필드명이랑 죄다 다른데.
                    } else {
                        // Below version 7, the "path" key holds the context name instead.
                        warName = objectName.getKeyProperty("path"); // FIXME 필드명이랑 죄다 다른데.
                    }

                    data.setWarName(warName);
                    data.setName(warName);

                    Integer activeCount = (Integer) mbeanServer.getAttribute(objectName, "activeSessions");
                    // A null attribute value counts as zero sessions.
                    if (activeCount == null)
                        activeCount = Integer.valueOf(0);
                    data.setActiveSessions(activeCount.intValue());

                    list.add(data);
                } catch (Exception e) {
                    if (reportErrors) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn("Tomcat Active Session not found : ", e);
                        }

                        reportErrors = false;
                    }
                }
            }
        } catch (Exception e) {
            if (reportErrors) {
                // A query-level failure is logged at error level, unlike the per-MBean warning,
                // and it clears the same flag.
                if(LOG.isErrorEnabled()) {
                    LOG.error("Can not get session stats : ", e);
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
