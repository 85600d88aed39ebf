/*
 * Counts active HTTP sessions per web context on JBoss AS 5 by querying the jboss.web Manager
 * MBeans on the platform MBean server. collectSessions builds one SessionData per matched MBean,
 * using the "path" key as both war name and name, and the activeSessions attribute as the count.
 * writeJSONString calls it and streams the result as a JSON array. A failure on one MBean skips
 * only that entry, while a failure in the query itself leaves the list empty. In both cases the
 * per-instance reportErrors flag limits logging to the first warning.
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

public class JBossAs5SessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    /**
     * Shared by both catch blocks. Once it is cleared, this instance logs no further warnings.
     */
    private boolean reportErrors = true;

    public List collectSessions() {
        List list = new ArrayList();

        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName manager = ObjectName
                    .getInstance("jboss.web:host=*,*,type=Manager");
            Set set = mbeanServer.queryMBeans(manager, null);
            if (set == null || set.size() == 0) {
            }
            list = new ArrayList();
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                try {
                    SessionData data = new SessionData();

                    ObjectName objectName = ((ObjectInstance) iterator.next())
                            .getObjectName();

                    // When the MBean has no "path" key, getKeyProperty returns null, and both the
                    // war name and the name stay null.
                    String warName = objectName.getKeyProperty("path"); // FIXME 필드명이랑 죄다 다른데.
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
                            LOG.warn("JBoss AS5 Active Session not found : ", e);
                        }
                        reportErrors = false;
                    }

                }
            }
        } catch (Exception e) {
            if (reportErrors) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("JBoss AS5 Active Session not found : ", e);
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
            // Runs in finally, so a JSON array is written even if collectSessions throws. An empty
            // result is written through the shared EMPTY_LIST.
            JSONArray.writeJSONString(list, out);
        }
    }

}
