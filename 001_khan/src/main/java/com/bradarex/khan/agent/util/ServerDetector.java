/*
 * Works out which application server hosts the JVM. Most checks read well-known system properties,
 * OC4J, WebLogic and WebSphere use class or resource lookups, and JBoss 5 uses a platform MBean
 * query. A lazily built singleton holds the result as a server name plus one boolean flag per
 * server. The static is* methods and getServerName all read that singleton, so the first call to
 * any of them runs detection unless init ran before. Separately, getServerVersion reads and caches
 * the Tomcat version through JMX, and getServerMajorVersion reads that cache.
 */
package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class ServerDetector {
    public static final String GERONIMO = "geronimo";
    public static final String GLASSFISH = "glassfish";
    public static final String JBOSS = "jboss";
    public static final String JBOSS5 = "jboss5";
    public static final String JBOSS7 = "jboss7";
    public static final String JETTY = "jetty";
    public static final String JONAS = "jonas";
    public static final String OC4J = "oc4j";
    public static final String RESIN = "resin";
    public static final String TOMCAT = "tomcat";
    public static final String WEBLOGIC = "weblogic";
    public static final String WEBSPHERE = "websphere";
    public static final String JEUS = "jeus";

    protected Logger2 LOG = LoggerFactory2.getLogger();

    private static ServerDetector instance;

    public static ServerDetector getInstance() {
        // Creation is lazy: the first call builds the detector and runs detectServer, which also
        // records the app type in the agent config. Later calls return the same object until init
        // replaces it.
        if (instance == null) {
            instance = new ServerDetector();
            instance.detectServer();
        }

        return instance;
    }

    private String serverName;

    public String getServerName() {
        // This reads the singleton's name rather than this object's field, so every instance
        // reports the same value, and the first call may trigger detection.
        return ServerDetector.getInstance().serverName;
    }

    public static void init(String serverName) {
        // serverName must not be null, since equals is called on it. A known name sets only its
        // own flag and skips detectServer, so the agent's app type is not set. JBOSS5, JBOSS7 and
        // unknown names go through detectServer instead.
        ServerDetector detector = new ServerDetector();
        detector.serverName = serverName;

        if(serverName.equals(GERONIMO)) {
            detector.geronimo = true;
        } else if(serverName.equals(GLASSFISH)) {
            detector.glassfish = true;
        } else if(serverName.equals(JBOSS)) {
            detector.jboss = true;
        } else if(serverName.equals(JETTY)) {
            detector.jetty = true;
        } else if(serverName.equals(JONAS)) {
            detector.jonas = true;
        } else if(serverName.equals(OC4J)) {
            detector.oc4j = true;
        } else if(serverName.equals(RESIN)) {
            detector.resin = true;
        } else if(serverName.equals(TOMCAT)) {
            detector.tomcat = true;
        } else if(serverName.equals(WEBLOGIC)) {
            detector.weblogic = true;
        } else if(serverName.equals(WEBSPHERE)) {
            detector.websphere = true;
        } else if(serverName.equals(JEUS)) {
            detector.jeus = true;
        }  else {
            detector.detectServer();
        }

        // The new detector replaces any earlier one, including one that has already been detected.
        instance = detector;
    }

    public static boolean isGeronimo() {
        return ServerDetector.getInstance().geronimo;
    }

    public static boolean isGlassfish() {
        return ServerDetector.getInstance().glassfish;
    }

    public static boolean isJBoss() {
        return ServerDetector.getInstance().jboss;
    }

    public static boolean isJBoss5() {
        return ServerDetector.getInstance().jboss5;
    }


    public static boolean isJBoss7() {
        return ServerDetector.getInstance().jboss7;
    }

    public static boolean isJetty() {
        return ServerDetector.getInstance().jetty;
    }

    public static boolean isJonas() {
        return ServerDetector.getInstance().jonas;
    }

    public static boolean isOc4j() {
        return ServerDetector.getInstance().oc4j;
    }

    public static boolean isResin() {
        return ServerDetector.getInstance().resin;
    }

    public static boolean isTomcat() {
        return ServerDetector.getInstance().tomcat;
    }

    public static boolean isWebLogic() {
        return ServerDetector.getInstance().weblogic;
    }

    public static boolean isWebSphere() {
        return ServerDetector.getInstance().websphere;
    }

    public static boolean isJeus() {
        return ServerDetector.getInstance().jeus;
    }

    private boolean isClassAvailable(String interfaceName) {
        try {
            // The name is first tried as a class through the system class loader. If that fails,
            // the same string is used as a resource path, which is how the slash-prefixed .class
            // paths for WebLogic and WebSphere are found from the classpath root.
            ClassLoader.getSystemClassLoader().loadClass(interfaceName);
            return true;
        } catch (ClassNotFoundException e) {
        }

        if (this.getClass().getResource(interfaceName) != null) {
            return true;
        }

        return false;
    }

    private boolean isSystemPropertySet(String propertyName) {
        if (System.getProperty(propertyName) != null) {
            return true;
        }

        return false;
    }

    private void detectServer() {
        // The first match wins, so this order decides the result when several markers are present.
        // Within JBoss, the JBoss 5 MBean check runs before the JBoss 7 property check.
        if (detectJBoss()) {
            serverName = ServerDetector.JBOSS;
            jboss = true;

            if(detectJBoss5()) {
                serverName = ServerDetector.JBOSS5;
                jboss5 = true;
            } else if(detectJBoss7()) {
                serverName = ServerDetector.JBOSS7;
                jboss7 = true;
            }
        } else if (detectWebLogic()) {
            serverName = ServerDetector.WEBLOGIC;
            weblogic = true;
        } else if (detectJeus()) {
            serverName = ServerDetector.JEUS;
            jeus = true;
        } else if (detectWebSphere()) {
            serverName = ServerDetector.WEBSPHERE;
            websphere = true;
        } else if (detectGeronimo()) {
            serverName = ServerDetector.GERONIMO;
            geronimo = true;
        } else if (detectGlassfish()) {
            serverName = ServerDetector.GLASSFISH;
            glassfish = true;
        } else if (detectJonas()) {
            serverName = ServerDetector.JONAS;
            jonas = true;
        } else if (detectOc4j()) {
            serverName = ServerDetector.OC4J;
            oc4j = true;
        } else if (detectResin()) {
            serverName = ServerDetector.RESIN;
            resin = true;
        }

        // Jetty and Tomcat are tried only when no other server matched, so a server that also sets
        // jetty.home or catalina.base is reported under its own name.
        if(serverName == null) {
            if(detectJetty()) {
                serverName = ServerDetector.JETTY;
                jetty = true;
            } else if(detectTomcat()) {
                serverName = ServerDetector.TOMCAT;
                tomcat = true;
            }
        }

        // When the external-properties system property is set, the app type is left alone.
        // Otherwise it becomes the detected name, or "Unknown" if nothing was detected.
        if(System.getProperty("external-properties") == null) {
            if (serverName != null) {
                KhanAgent.getInstance().getAgentConfig().setAppType(serverName);
                LOG.info("Detected server : " + serverName);
            } else {
                KhanAgent.getInstance().getAgentConfig().setAppType("Unknown");
                LOG.info("No server detected");
            }
        }
    }

    /**
     * Detection sets at most one of these flags, except that jboss may be joined by jboss5 or
     * jboss7.
     */
    private boolean geronimo;
    private boolean glassfish;
    private boolean jboss;
    private boolean jboss5;
    private boolean jboss7;
    private boolean jetty;
    private boolean jonas;
    private boolean oc4j;
    private boolean resin;
    private boolean tomcat;
    private boolean weblogic;
    private boolean websphere;
    private boolean jeus;

    private boolean detectGeronimo() {
        return isSystemPropertySet("org.apache.geronimo.home.dir");
    }

    private boolean detectGlassfish() {
        return isSystemPropertySet("com.sun.aas.instanceRoot");
    }

    private boolean detectJBoss() {
        return isSystemPropertySet("jboss.home.dir");
    }
    private boolean detectJBoss7() {
        return isSystemPropertySet("jboss.modules.system.pkgs");
    }

    private boolean detectJBoss5() {
        MBeanServer mbs = null;

        try {
            // Any failure in getting the MBean server or querying it is logged and counts as not
            // JBoss 5.
            mbs = ManagementFactory.getPlatformMBeanServer();
        } catch(Exception e) {
            LOG.error("Exception while detect JBoss 5", e);
            return false;
        }

        Set names = null;

        try {
            names = mbs.queryMBeans(ObjectName
                    .getInstance("jboss.system:type=Server"), null);
        } catch(Exception e) {
            LOG.error("Exception while detect JBoss 5", e);
            return false;
        }

        Iterator it = names.iterator();
        // Only the first matching MBean is read, and its VersionNumber must start with "5". A
        // missing server MBean gives false.
        if(it.hasNext()) {
            ObjectInstance instance = (ObjectInstance) it.next();
            try {
                String version = (String) mbs.getAttribute(instance.getObjectName(), "VersionNumber");
                if(version.startsWith("5")) {
                    return true;
                }
            } catch(Exception e) {
                LOG.error("Exception while detect JBoss 5", e);
            }
        }

        return false;
    }

    private boolean detectJeus() {
        return isSystemPropertySet("jeus.home");
    }

    private boolean detectJetty() {
        return isSystemPropertySet("jetty.home");
    }

    private boolean detectJonas() {
        return isSystemPropertySet("jonas.base");
    }

    private boolean detectOc4j() {
        return isClassAvailable("oracle.oc4j.util.ClassUtils");
    }

    private boolean detectResin() {
        return isSystemPropertySet("resin.home");
    }

    private boolean detectTomcat() {
        return isSystemPropertySet("catalina.base");
    }

    private boolean detectWebLogic() {
        return isClassAvailable("/weblogic/Server.class");
    }

    private boolean detectWebSphere() {
        return isClassAvailable("/com/ibm/websphere/product/VersionInfo.class");
    }


    /**
     * "Unknown" marks the cache as unfilled, so getServerVersion queries JMX again on each call
     * until a value is found.
     */
    private static String serverVersion = "Unknown";

    public static String getServerVersion() {

        try {
            if(serverVersion.equals("Unknown")) {
                MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();


                // Reads serverInfo from each Catalina:type=Server MBean and drops its first 14
                // characters, the length of "Apache Tomcat/", so "Apache Tomcat/7.0.52" becomes
                // "7.0.52". When there are several MBeans, the last one wins.
                Set names = mbs.queryMBeans(new ObjectName("Catalina:type=Server"), null);
                Iterator it = names.iterator();
                while(it.hasNext())
                {
                    ObjectInstance oi = (ObjectInstance)it.next();
                    serverVersion = (String)mbs.getAttribute(oi.getObjectName(), "serverInfo");
                    serverVersion = serverVersion.substring(14);
                }
            }

        } catch (Exception e) {
            // On any failure the version becomes "5.0.x", which is then cached because it is no
            // longer "Unknown".
            serverVersion = "5.0.x";
            LoggerFactory2.getLogger().error("Can't find tomcat mbean", e);
        }
        return serverVersion;
    }

    public static int getServerMajorVersion() {
        // Only the cached value is used, so this returns -1 until getServerVersion has stored a
        // version. Only the first character is checked, so "10.0" also gives -1.
        if (serverVersion.startsWith("5")) {
            return 5;
        } else if (serverVersion.startsWith("6")) {
            return 6;
        }else if (serverVersion.startsWith("7")) {
            return 7;
        }else if (serverVersion.startsWith("8")) {
            return 8;
        }else if (serverVersion.startsWith("9")) {
            return 9;
        } else {
            return -1;
        }
    }

}
