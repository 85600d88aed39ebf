/*
 * Counts open sessions per web application component on WebLogic from the com.bea
 * WebAppComponentRuntime MBeans of the server named AdminServer. collectSessions returns an empty
 * list at once when nothing matches. Otherwise each MBean becomes a SessionData whose war name is
 * the ApplicationRuntime key, whose name is the ModuleId attribute, and whose count is
 * OpenSessionsCurrentCount. writeJSONString streams the list as a JSON array, and reportErrors
 * limits logging to the first failure per instance.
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

public class WebLogicSessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    private boolean reportErrors = true;

    public List collectSessions() {
        List list = new ArrayList();

        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();
            ObjectName manager = ObjectName
                    .getInstance("com.bea:ServerRuntime=AdminServer,Name=*,ApplicationRuntime=*,Type=WebAppComponentRuntime");
            Set set = mbeanServer.queryMBeans(manager, null);
            // An empty or null result returns the empty list before iteration.
            if (set == null || set.size() == 0) {
                return list;
            }
            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                try {
                    SessionData data = new SessionData();

                    ObjectName objectName = ((ObjectInstance) iterator.next())
                            .getObjectName();

                    String warName = objectName.getKeyProperty("ApplicationRuntime"); // FIXME 필드명이랑 죄다 다른데.
                    data.setWarName(warName);

                    // Unlike the other collectors, the name here differs from the war name: it
                    // comes from the ModuleId attribute. A failed read drops only this entry.
                    String moduleId = (String) mbeanServer.getAttribute(objectName, "ModuleId");
                    data.setName(moduleId);
                    Integer activeCount = (Integer) mbeanServer.getAttribute(objectName, "OpenSessionsCurrentCount");
                    // A null count counts as zero sessions.
                    if (activeCount == null)
                        activeCount = Integer.valueOf(0);
                    data.setActiveSessions(activeCount.intValue());

                    list.add(data);
                } catch (Exception e) {
                    if (reportErrors) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn("WebLogic Active Session not found : ", e);
                        }
                        reportErrors = false;
                    }

                }
            }
        } catch (Exception e) {
            if (reportErrors) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("WebLogic Active Session not found : ", e);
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
            // Runs in finally, so output is a JSON array even when collection throws.
            JSONArray.writeJSONString(list, out);
        }
    }

}
