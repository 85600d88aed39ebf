/*
 * Chooses a session collector for the detected application server and caches it. getCollector
 * creates the instance on its first call and returns that same instance afterwards.
 * createCollector tests the ServerDetector checks in a fixed order and returns
 * EmptySessionCollector when none match.
 */
package com.bradarex.khan.agent.session.server;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.util.ServerDetector;

public class SessionCollectorFactory {
    protected static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Set on the first getCollector call. createCollector does not touch it, so calling
     * createCollector directly returns a new, uncached instance.
     */
    private static SessionCollector serverCollector;

    public static SessionCollector getCollector() {
        if (serverCollector == null) {
            serverCollector = createCollector();
        }
        return serverCollector;
    }

    public static SessionCollector createCollector() {
        ServerDetector serverDetector = ServerDetector.getInstance();
        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>> serverDetector=" + serverDetector.getServerName());
        }

        // The first true check wins, so JBoss 7 is tested before JBoss 5. A server matching none
        // of the checks gets the empty collector.
        if(ServerDetector.isJBoss7()) {
            return new JBossAs7SessionCollector();
        } else if(ServerDetector.isJBoss5()) {
            return new JBossAs5SessionCollector();
        } else if(ServerDetector.isTomcat()) {
            return new TomcatSessionCollector();
        } else if(ServerDetector.isJetty()) {
            return new JettySessionCollector();
        } else if(ServerDetector.isWebLogic()) {
            return new WebLogicSessionCollector();
        } else if(ServerDetector.isJeus()) {
            return new JeusSessionCollector();
        }
        return new EmptySessionCollector();
    }

}
