/*
 * Counts local sessions per web module on JEUS through the JSR-77 statistics exposed by its
 * WebModule MBeans. collectSessions queries one WebModule object-name pattern and, if nothing
 * matches, a second pattern that adds JeusManager and ContextGroup keys. Each module's "stats"
 * attribute is cast to Stats, and its LocalSessionsSize CountStatistic gives the count. Each
 * result becomes a SessionData named by the module's "name" key, and writeJSONString streams the
 * list as a JSON array. reportErrors limits warnings to the first failure per instance.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.util.NumberUtils;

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
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Stats;

public class JeusSessionCollector implements SessionCollector {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    private static final List EMPTY_LIST = new ArrayList(0);

    private MBeanServer mbeanServer; // FIXME 이거 둘이하는게 뭔 의미가 있을까?
    private boolean reportErrors = true;

    public List collectSessions() {
        List list = new ArrayList();
        try {
            mbeanServer = ManagementFactory.getPlatformMBeanServer();

            // This pattern has no trailing ",*", so it matches only names with exactly these six
            // keys; each value may be anything.
            ObjectName manager = ObjectName.getInstance("JEUS:j2eeType=WebModule,JMXManager=*,"
                    + "J2EEServer=*,J2EEApplication=*,WebEngine=*,name=*");

            Set set = mbeanServer.queryMBeans(manager, null);
            // When nothing matches, this fallback pattern is tried. It covers names that also
            // carry JeusManager and ContextGroup keys.
            if (set == null || set.size() == 0) {
                manager = ObjectName.getInstance("JEUS:j2eeType=WebModule,JMXManager=*,JeusManager=*,"
                        + "J2EEServer=*,J2EEApplication=*,ContextGroup=*,WebEngine=*,name=*"); 
                set = mbeanServer.queryMBeans(manager, null);
            }

            Iterator iterator = set.iterator();

            while (iterator.hasNext()) {
                try {
                    SessionData data = new SessionData();

                    ObjectName objectName = ((ObjectInstance) iterator.next()).getObjectName();

                    String warName = objectName.getKeyProperty("name");
                    data.setWarName(warName);
                    data.setName(warName);

                    Stats stats = (Stats)mbeanServer.getAttribute(objectName, "stats");
                    // When the statistic is absent, stat is null and getCount throws. That drops
                    // only this module.
                    CountStatistic stat = (CountStatistic)stats.getStatistic("LocalSessionsSize");

                    // The statistic's count is converted by NumberUtils.toInteger, and a null
                    // result counts as zero.
                    Integer activeCount = NumberUtils.toInteger(stat.getCount());
                    if (activeCount == null)
                        activeCount = Integer.valueOf(0);
                    data.setActiveSessions(activeCount.intValue());

                    LOG.debug("sessionData=" + data);

                    list.add(data);
                } catch (Exception e) {
                    if (reportErrors) {
                        if(LOG.isWarnEnabled()) {
                            LOG.warn("JEUS Active Session not found : ", e);
                        }

                        reportErrors = false;
                    }

                }
            }
        } catch (Exception e) {
            if (reportErrors) {
                if(LOG.isWarnEnabled()) {
                    LOG.warn("JEUS Active Session not found : ", e);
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
            // Runs in finally, so output is always a JSON array, even when collection throws.
            JSONArray.writeJSONString(list, out);
        }
    }

}
