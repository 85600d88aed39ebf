/*
 * Reads per-application session figures from MBeans on the platform MBeanServer that match the
 * SessionMonitor name pattern, and turns each one into a SessionStat. collectSessionStats queries
 * all matching MBeans and reads four attributes from each. It replaces an empty app name with "/"
 * and null counts with zero, then returns whatever it managed to build, which is an empty list if
 * nothing matches or the query fails. One failing MBean is skipped without dropping the others.
 * Errors are logged once per instance through the reportErrors flag, which both catch blocks
 * clear.
 */
package com.bradarex.khan.agent.session;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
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

public class SessionStatsCollector {

    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    /**
     * The first logged failure from either catch clears this flag, and nothing sets it back, so a
     * long-lived instance stays silent after one error.
     */
    private boolean reportErrors = true;
    private MBeanServer mBeanServer;

    public List collectSessionStats() {
        List sessionList = new ArrayList();
        try {
            // The server is fetched again on every call and stored in the field each time.
            mBeanServer = ManagementFactory.getPlatformMBeanServer();
            // The name must carry exactly these two keys, type equal to SessionMonitor and any
            // appName value.
            ObjectName sessionMon = new ObjectName("com.bradarex.khan.session:type=SessionMonitor,appName=*");

            final Set<ObjectInstance> mbeans = mBeanServer.queryMBeans(sessionMon,null);
            Iterator it = mbeans.iterator();

            while (it.hasNext()) {
                try {
                    SessionStat sessionStat = new SessionStat();
                    ObjectName objName = ((ObjectInstance) it.next()).getObjectName();

                    String appName = (String) mBeanServer.getAttribute(objName, "AppName");
                    Long activeSessionCnt = (Long) mBeanServer.getAttribute(objName, "ActiveSessionCount");
                    // TotalSessionCount is cast to Integer, unlike the Long counts. An attribute
                    // of another type throws ClassCastException, and only this MBean is skipped.
                    Integer totalSessionCnt = (Integer) mBeanServer.getAttribute(objName, "TotalSessionCount");
                    Long sessionMemorySize = (Long) mBeanServer.getAttribute(objName, "MemorySize");

                    // An empty app name is reported as "/" so the entry still has a visible name;
                    // a null name stays null.
                    if("".equals(appName)) {
                    	appName = "/";                        
                    }

                    if(activeSessionCnt == null) {
                    	activeSessionCnt = 0L;
                    }

                    if(totalSessionCnt == null) {
                    	totalSessionCnt = 0;
                    }

                    if(sessionMemorySize == null) {
                    	sessionMemorySize = 0L;
                    }

                    sessionStat.setAppName(appName);
                    sessionStat.setActiveSessionCount(activeSessionCnt);
                    // The int value is widened to long to fit SessionStat's Long field.
                    sessionStat.setTotalSessionCount((long) totalSessionCnt.intValue());
                    sessionStat.setMemorySize(sessionMemorySize);
         
                    sessionList.add(sessionStat);
                } catch (Exception e) {
                    // log only the first failure
                    if (reportErrors) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Tomcat Active Session not found : ", e);
                        }
                        reportErrors = false;
                    }
                }
            }
        } catch (Exception e) {
            // log only the first failure
            if (reportErrors) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Can not get session stats : ", e);
                }
                reportErrors = false;
            }
        }
        return sessionList;
    }
    
    /**
     * Writes the collected stats as a JSON array, swapping an empty result for the shared
     * EMPTY_LIST. Because the write is in finally, it still runs after an exception, writing the
     * empty list appstats started with, and the return in the catch takes effect only after that
     * write.
     */
    public void writeJSONString(Writer writer) throws IOException {
        List appstats = new ArrayList();
        try {
            appstats = collectSessionStats();
            if (appstats.size() == 0) {
                appstats = EMPTY_LIST;
            }
        } catch (Exception e) {
            return;
        } finally {
            JSONArray.writeJSONString(appstats, writer);
        }
    }    
}
