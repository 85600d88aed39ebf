/*
 * Loads the agent's settings once, at construction, and keeps them as fields that the rest of the
 * agent reads through getters. The constructor first lets the khan.config.file system property
 * replace the file name. init then finds the config directory, loads the file and configures
 * logging, and only after that calls the loaders, because every loader writes to LOG. A few values
 * read through SystemProperties replace or merge with values from the file. Some fields are static
 * and shared by every instance, among them the loaded Properties, the config and home directories
 * and the user-tracking options. The class can also write or delete an agent info file beside the
 * config file, build nested maps describing the agent, the JVM and the current settings, and hand
 * newer settings to an AgentConfigListener.
 */
package com.bradarex.khan.agent.config;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.AgentDefaults;
import com.bradarex.khan.agent.jvm.JvmInfo;
import com.bradarex.khan.agent.util.HostInfo;
import com.bradarex.khan.agent.util.HostValidator;
import com.bradarex.khan.agent.util.IoUtil;
import com.bradarex.khan.agent.util.JvmFeatures;
import com.bradarex.khan.agent.util.NumberUtils;
import com.bradarex.khan.agent.util.PlaceholderResolver;
import com.bradarex.khan.agent.util.RandomStringGenerator;
import com.bradarex.khan.agent.util.StringUtils;
import com.bradarex.khan.agent.util.SystemProperties;
import com.bradarex.khan.agent.util.Utils;
import com.bradarex.khan.agent.util.VersionInfo;
import com.bradarex.khan.agent.org.pmw.tinylog.Level;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Configuration class
 */
public class AgentConfig {

    public static boolean enabled = true;

    /**
     * Written as agent.enabled into the agent info file by updateAgentInfo.
     */
    public boolean agentEnabled = AgentDefaults.AGENT_ENABLED;
    /**
     * Sampling interval read from transaction.trace.sampling.interval. Because it is static, the
     * value from the most recent loadSettings call is the one every instance and the snapshot map
     * report.
     */
    public static int samplingInterval = AgentDefaults.SAMPLING_INTERVAL;


    /**
     * Volatile, so a write made on one thread is seen by readers on other threads without locking.
     */
    public volatile boolean running = false;

    /**
     * Read from sql.capture.enabled and reported as 1 or 0 in the config snapshot.
     */
    public boolean sqlCaptureEnabled = AgentDefaults.SQL_CAPTURE_ENABLED;

    /**
     * The Properties loaded by init. It is static and shared across instances, and
     * resolveInstanceId reads it directly, so init must load it before initLogging runs.
     */
    private static Properties config = null;

    /**
     * Prefix for the messages this class writes to the console or the log.
     */
    private static String CLZ_NAME = "[KhanAgentConfig] ";

    // Instance variables
    private String userKey;
    /**
     * Resolved twice during init: first in initLogging, where it names the log file, and again in
     * loadSettings from the same property.
     */
    private String instanceId;

    /**
     * Install directory, set only when init has to search for the config file. It is static, so a
     * value set by an earlier instance is kept.
     */
    private static String agentHome;
    /**
     * Directory that holds the config file. The log directory and the audit log directory default
     * to it, and the user interceptor file and the agent info file are read or written there.
     */
    private static String configDir;
    /**
     * Set only on the search branch of init, from IoUtil.findAgentHomeDir. It stays null when the
     * config file name already includes a directory.
     */
    private File homeDir;
    /**
     * Saved as agent.id in the agent info file. It is set from outside through setAgentId.
     */
    private int agentId;

    private String agentType = "WAS";
    private String applicationName;

    /**
     * Name and wire code of the compression choice. loadSettings keeps them paired as snappy with
     * 1 and lzw with 2, and gives code 1 to any other name.
     */
    private String compressType = "snappy";
    private byte compressTypeCode = 1;

    /**
     * Server host from khan.host. getKhanServerUrl may rewrite it in place.
     */
    private String khanHost;
    private int khanPort;
    /**
     * Parsed with Boolean.parseBoolean, so only the text true, in any case, turns it on.
     */
    private boolean tlsEnabled = false;

    /**
     * Address chosen by resolveAgentIp. It is the configured address only if HostInfo reports it
     * as local to this machine, otherwise HostInfo's default address.
     */
    private String agentIp;
    /**
     * Held in seconds; getApdexThresholdMillis scales it to milliseconds.
     */
    private float apdexThreshold = AgentDefaults.APDEX_THRESHOLD;

    private boolean transactionTraceEnabled = AgentDefaults.TRANSACTION_TRACE_ENABLED;
    private float transactionTraceThreshold = AgentDefaults.TRANSACTION_TRACE_THRESHOLD;
    private boolean traceUnderDetailEnabled = AgentDefaults.TRACE_UNDER_DETAIL_ENABLED;
    /**
     * Has no initializer. loadSettings assigns it from transaction.trace.max.line, or from
     * AgentDefaults.MAX_TRACE_LINE when the key is absent.
     */
    private int maxTraceLine;
    private boolean sqlParameterize = false;
    private float sqlStacktraceThreshold = AgentDefaults.SQL_STACKTRACE_THRESHOLD;

    /**
     * Reported as the port entry of the app info map.
     */
    private int agentPort = 0;
    private boolean withoutServer = AgentDefaults.WITHOUT_SERVER;

    /**
     * Empty array until include.packages is set. It then holds one entry per comma-separated
     * piece, untrimmed: a, b gives a and " b".
     */
    private String[] includePackages = new String[0];
    /**
     * Filled the same way from transaction.exclude.url.suffix, so its pieces keep any spaces
     * around the commas.
     */
    private String[] excludeUrlSuffixes = new String[0];
    private boolean excludeUrlSuffixExclude = true;

    private boolean traceHeaderEnabled = false;
    private boolean traceCookieEnabled = true;
    private boolean traceSessionEnabled = false;

    /**
     * Trimmed pattern texts from transaction.exclude.url.patterns. They stay aligned with
     * excludeUrlPatterns unless the SystemProperties override replaces only the compiled list.
     */
    private List excludeUrlPatternStrings = new ArrayList();
    /**
     * Compiled forms used for matching. A piece whose regex fails to compile is left out of both
     * this list and the text list.
     */
    private List excludeUrlPatterns = new ArrayList();

    /**
     * Holds only compiled patterns, so getExcludeUserAgentPatterns returns Pattern objects, while
     * getExcludeUrlPatterns returns strings.
     */
    private List excludeUserAgentPatterns = new ArrayList();

    private boolean trafficControlEnabled = false;
    /**
     * TrafficControlConfig entries built from the numbered traffic.control.pattern values by
     * loadTrafficControlPatterns.
     */
    private List trafficControlPatterns = new ArrayList();

    /**
     * Text and compiled forms of transaction.errorpage.url.patterns, filled side by side so that
     * the same index refers to the same pattern.
     */
    private List errorPageUrlStrings = new ArrayList();
    private List errorPageUrlPatterns = new ArrayList();
    /**
     * Integer thresholds from database.fetch.warnings. When that key is empty it holds ten
     * defaults, from 100000 to 1000000 in steps of 100000.
     */
    private List fetchWarnings = new ArrayList();

    private boolean connLeakWarning = false;

    private boolean poolStatEnabled = true;
    private boolean jndiLookupEnabled = true;

    /**
     * Raw comma-split pieces of database.pool.stat.include.patterns, untrimmed. The compiled list
     * next to it holds the trimmed regexes that matchesPoolStatInclude uses.
     */
    private List poolStatIncludeStrings = new ArrayList();
    private List poolStatIncludePatterns = new ArrayList();

    /**
     * Raw pieces and compiled regexes for database.pool.stat.exclude.patterns, kept by the same
     * rules as the include pair above.
     */
    private List poolStatExcludeStrings = new ArrayList();
    private List poolStatExcludePatterns = new ArrayList();

    /**
     * Set from activeUser.countFirstRequest only when that key is present; otherwise it keeps its
     * current value.
     */
    private boolean activeUserCountFirstRequest = false;

    // ID Trace V1 정보
    private static int userTrackingMode = 2;
    /**
     * Static, like the other user-tracking fields here. loadSettings never sets it, so it changes
     * only through setSessionIdKey.
     */
    private static String sessionIdKey = "JSESSIONID";
    /**
     * Capped at 15 by setThinkTimeMinutes, which loadSettings also calls.
     */
    private int thinkTimeMinutes = 5;
    /**
     * Set to -1 when user.tracking.client.ip.selection is absent.
     */
    private static int clientIpSelection = -1;
    /**
     * Static. loadSettings sets it from enable.tid.header, and to true when that key is absent.
     */
    private static boolean tidHeaderEnabled = true;

    private boolean userTrackingV2Enabled = true;
    private boolean userTrackingV2LoginEnabled = false;
    /**
     * Trimmed value of user.tracking.v2.login.key. It stays empty while that key is missing or
     * blank.
     */
    private String userTrackingLoginKey = "";

    private boolean filterInterceptorEnabled = true;
    private boolean ibatisInterceptorEnabled = true;
    private boolean mybatisInterceptorEnabled = true;
    private boolean httpInterceptorEnabled = true;
    private boolean springBatchInterceptorEnabled = true;

    private String appType = "Unknown";

    /**
     * Public and static. readConfigFileProperty may replace it with a full path, and init then
     * cuts it back to the bare file name.
     */
    public static String configFileName = "khan-agent.conf";

    private String charsetEncoding = "UTF-8";
    /**
     * Resolved against configDir by loadUserInterceptorFile. loadSettings replaces it when
     * user.interceptor.file is set.
     */
    private String userInterceptorFile = "user-interceptor.conf";
    /**
     * Null until the user interceptor file or an interceptor setting supplies entries.
     * loadEnvInterceptors merges its entries into this object.
     */
    private Properties envInterceptors = null;

    /**
     * Maps a Pattern to the list of values that putPatternValues splits from a |-separated string.
     */
    private Map patternValues = new HashMap();

    /**
     * Null if creating the listener failed in the constructor. runConfigListener then does
     * nothing, and the snapshot reports last.modified as -1.
     */
    private AgentConfigListener configListener;
    /**
     * Assigned in init right after initLogging. Every method that logs depends on that assignment
     * having run.
     */
    private com.bradarex.khan.agent.logging.Logger2 LOG;

    private boolean sessionManagerEnabled = AgentDefaults.SESSION_MANAGER_ENABLED;
    /**
     * These defaults match the fallbacks loadUbtCheckOptions uses for each absent key.
     */
    private boolean ubtCheckEnabled = false;
    private String ubtCheckType = "ip";
    private int ubtCheckUserCount = 200;
    private int ubtCheckTimeInterval = 3;
    private int ubtCheckAlertDupPrevent = 30;

    private boolean auditLogEnabled = false;
    private String auditUserIdKey = "USER_ID";
    /**
     * Empty until loadAuditLogOptions runs; that method falls back to configDir when audit.log.dir
     * is blank.
     */
    private String auditLogDir = "";
    /**
     * Default file name pattern, also used when audit.log.filename is blank. It is passed
     * unchanged to AuditLogManager.configure.
     */
    private String auditLogFilename = "audit-{date: yyyy-MM-dd}.log";
    private String auditLogPolicies = "daily: 00:00";
    private String auditLogBackups = "3";

    private boolean loggingInterceptorEnabled = true;

    /**
     * Level names accepted by isTraceLevel, filled by parseTraceLevels and used by
     * isTraceLogLevel.
     */
    private List traceLogLevels = new ArrayList();

    private boolean pushTransactionNoDelay = false;

    private boolean stopServicesAfterExecute = false;

    private boolean asyncServletEnabled = false;

    private boolean syncClose = false;

    private boolean activeSessionCountEnabled = true;

    private boolean exceptionViewEnabled = false;
    private boolean externalHttpErrorViewEnabled = true;
    /**
     * HTTP status codes from transaction.with.external.http.error.codes. Only pieces that
     * NumberUtils.isNumeric accepts are kept.
     */
    private List externalHttpErrorCodes = new ArrayList();

    /**
     * These key lists stay empty unless their trace flag is true and their keys property is
     * present. Parameter keys have no flag.
     */
    private List traceHeaderKeys = new ArrayList();
    private List traceCookieKeys = new ArrayList();
    private List traceSessionKeys = new ArrayList();
    private List traceParameterKeys = new ArrayList();

    /**
     * Builds the whole configuration in one step. readConfigFileProperty must run before init,
     * because init reads configFileName. init throws RuntimeException when it cannot find the
     * directory, the file, the application name or the server host and port, and that exception
     * ends construction. A failure while creating AgentConfigListener is only logged, which leaves
     * configListener null.
     */
    public AgentConfig(KhanAgent agent) {
        readConfigFileProperty();
        init();

        try {
            configListener = new AgentConfigListener(this);
        } catch (Throwable t) {
            if (LOG.isWarnEnabled())
                LOG.warn(CLZ_NAME + "Exception: " + t.getMessage());
        }
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public static int getUserTrackingMode() {
        return userTrackingMode;
    }

    public static boolean isTidHeaderEnabled() {
        return tidHeaderEnabled;
    }

    /**
     * Assigns the static field, so the new mode applies to every instance.
     */
    public void setUserTrackingMode(int userTrackingMode) {
        this.userTrackingMode = userTrackingMode;
    }

    public static int getClientIpSelection() {
        return clientIpSelection;
    }

    public static void setClientIpSelection(int clientIpSelection) {
        AgentConfig.clientIpSelection = clientIpSelection;
    }

    public static String getSessionIdKey() {
        return sessionIdKey;
    }

    /**
     * Assigns the static field, so every instance sees the new key.
     */
    public void setSessionIdKey(String sessionIdKey) {
        this.sessionIdKey = sessionIdKey;
    }

    public int getThinkTimeMinutes() {
        return thinkTimeMinutes;
    }

    /**
     * Clamps only from above: 30 becomes 15, while 0 or a negative value is stored as given.
     */
    public void setThinkTimeMinutes(int thinkTimeMinutes) {
        if (thinkTimeMinutes > 15) thinkTimeMinutes = 15;
        this.thinkTimeMinutes = thinkTimeMinutes;
    }

    public boolean isUserTrackingV2Enabled() {
        return userTrackingV2Enabled;
    }

    public boolean isUserTrackingV2LoginEnabled() {
        return userTrackingV2LoginEnabled;
    }

    public String getUserTrackingLoginKey() {
        return userTrackingLoginKey;
    }

    /**
     * init does not set this when the config file name contains a directory, so it may be null.
     */
    public static String getAgentHome() {
        return agentHome;
    }

    public String getConfigDir() {
        return configDir;
    }

    /**
     * A missing or empty khan.config.file keeps the default name. The value may be a bare name or
     * a path; init treats any value containing a slash or backslash as a path.
     */
    public void readConfigFileProperty() {
        // -Dkhan.config.file=/path/to/khan-agent.conf 로 실행할 경우 앞에 입력한 파일을 이용하게 됩니다.
        String configFile = System.getProperty("khan.config.file");
        if (!StringUtils.isEmptyString(configFile)) {
            configFileName = configFile;
        }
    }

    /**
     * Read configuration file
     */
    public void init() {

        // A name containing a slash or backslash is taken as a path. Its absolute form gives
        // configDir, and configFileName keeps only the last part.
        if (configFileName.contains("/") || configFileName.contains("\\")) {
            // 설정 파일이 경로와 함께 지정된 경우
            File config = new File(configFileName);
            String configAbsolutePath = config.getAbsolutePath();
            // Example: /etc/khan/khan-agent.conf gives configDir /etc/khan. A relative path such
            // as conf/a.conf is first made absolute against the working directory.
            configDir = configAbsolutePath.substring(0, configAbsolutePath.lastIndexOf(System.getProperty("file.separator")));
            // From here on configFileName holds only the file name, and configDir holds the
            // directory.
            configFileName = config.getName();
        } else {
            // agent 부근에서 존재하는지 확인
            homeDir = IoUtil.findAgentHomeDir();
            // If IoUtil finds no home directory, the directory is taken from the JVM input
            // arguments. Only the first -javaagent entry is examined, because the loop breaks on
            // it either way.
            if (homeDir == null) {
                // A new JvmInfo must be collected before its input arguments can be read.
                JvmInfo jvmInfo = new JvmInfo();
                jvmInfo.collect();

                // 우선 javaagent 입력 옵션에서 키와 값을 꺼낸다.
                List inputs = jvmInfo.getInputArguments();
                Iterator iterator = inputs.iterator();
                while (iterator.hasNext()) {
                    String str = (String) iterator.next();
                    if (!str.startsWith("-javaagent:")) {
                        continue;
                    }
                    // A bare jar name gives no directory, so startup stops with the error below.
                    if (!str.contains("/") && !str.contains("\\")) {
                        break;
                    }

                    // On Windows the jar path may use either separator, so the last forward slash
                    // is tried first and the last backslash second.
                    if (JvmFeatures.isWindows()) {
                        int lastIndex = str.lastIndexOf("/");
                        if (lastIndex < 0) {
                            lastIndex = str.lastIndexOf("\\");
                        }
                        // Example: -javaagent:C:\khan\khan-agent.jar. indexOf(":") finds the colon
                        // right after javaagent, so agentHome becomes C:\khan.
                        agentHome = str.substring(str.indexOf(":") + 1, lastIndex);
                    } else {
                        // Example: -javaagent:/opt/khan/khan-agent.jar gives /opt/khan, and
                        // -javaagent:lib/khan-agent.jar gives lib.
                        agentHome = str.substring(str.indexOf(":") + 1, str.lastIndexOf("/"));
                    }
                    break;
                }
                // An empty agentHome at this point means no -javaagent entry with a directory was
                // found, and construction stops.
                if (StringUtils.isEmptyString(agentHome)) {
                    String errMsg = "ERROR: Unable to find agent installed directory. Try setting path in khan-agent.home or change config file with full path.";
                    IoUtil.println(CLZ_NAME + errMsg);
                    throw new RuntimeException(errMsg);
                }
            }

            // When IoUtil found the home directory and agentHome is still empty, the home
            // directory's absolute path is used. An agentHome that is already set is kept.
            if (StringUtils.isEmptyString(agentHome))
                agentHome = homeDir.getAbsolutePath();
            // On this branch the config file sits directly in the install directory.
            configDir = agentHome;
        }

        try {
            // Both branches have fixed configDir and configFileName by this point, so the file
            // path is built the same way for each.
            File configFile = new File(configDir + File.separator + configFileName);

            // A missing file is created first. An empty file still fails the check below, so
            // construction fails unless the file holds at least one property.
            if (!configFile.exists()) {
                IoUtil.createFile(configFile);
            }

            // The result is stored in the static field that resolveInstanceId and toConfigMap
            // read.
            config = Utils.loadProperties(configFile);
            if (config == null || config.isEmpty()) {
                String errMsg = "Error - config file not found in " + configDir;
                // Logger가 아직 초기화되지 않아 콘솔로 출력
                IoUtil.println(CLZ_NAME + errMsg);
                throw new RuntimeException(errMsg);
            }
        } catch (IOException e) {
            // Rethrown as a RuntimeException whose message names only the file and the directory;
            // the IOException is not attached as its cause.
            String errMsg = "Exception while loading " + configFileName + " file in " + configDir;
            throw new RuntimeException(errMsg);
        }

        // Logging is configured from the loaded file before LOG is fetched. Every loader below
        // writes to LOG, so this order must stay.
        initLogging(config);

        // Now log is available. Start log
        LOG = com.bradarex.khan.agent.logging.LoggerFactory2.getLogger();
        if (LOG.isInfoEnabled()) {
            LOG.info("KHAN Logger successfully initialized.");
            LOG.info("Load configuration file : " + config);
        }

        // loadApplicationName first loads the host, port and agent IP through loadHostAndPort. It
        // throws when application.name, khan.host or khan.port is empty.
        loadApplicationName(config);
        loadSettings(config);
        loadTraceLogLevels(config);

        // loadSettings may change the user interceptor file name, so this call comes after it. It
        // also replaces envInterceptors as a whole, so it must run before loadEnvInterceptors
        // merges into that object.
        loadUserInterceptorFile();
        loadEnvInterceptors(config);

        // Only the text true, in any case, switches off server communication. Every other value,
        // including an absent key, gives false.
        String withoutServerString = config.getProperty("khan.withoutserver");
        if (!StringUtils.isEmptyString(withoutServerString) && withoutServerString.equalsIgnoreCase("true")) {
            this.withoutServer = true;
        } else {
            this.withoutServer = false;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(CLZ_NAME + "AgentConfig.isWithoutServer()=" + this.withoutServer);
        }

        if (withoutServer && LOG.isDebugEnabled()) {
            LOG.debug(CLZ_NAME + "Agent will run without communicating with the server");
        }
    }

    /**
     * Reads log.dir (default configDir), log.file, log.level, log.backup.index and log.rotate.size
     * and passes them to LoggerFactory2.configure. A bad number falls back silently to 3 backups
     * or to 10240000 bytes.
     */
    private void initLogging(Properties props) {
        try {
            // instanceId is needed this early because the log file name is passed through
            // PlaceholderResolver together with it.
            this.instanceId = resolveInstanceId(props.getProperty("instance.id"));
            String dir = props.getProperty("log.dir", this.configDir);
            String file = props.getProperty("log.file", "khan-agent.log");

            file = PlaceholderResolver.getProperty(file, this.instanceId);

            String levelStr = props.getProperty("log.level", "INFO");
            String backupIndexStr = props.getProperty("log.backup.index", "3");
            String sizeStr = props.getProperty("log.rotate.size", "10240000");
            // These defaults are kept when the matching property fails to parse.
            Level level = Level.INFO;
            int backupIndex = 3;
            long size = 10240000;
            try {
                backupIndex = Integer.parseInt(backupIndexStr);
            } catch (NumberFormatException e) {
            }
            try {
                size = Long.parseLong(sizeStr);
            } catch (NumberFormatException e) {
            }

            // Maps the upper-cased level name. TRACE, DEBUG, INFO, WARNING, ERROR and OFF are
            // recognised; any other text keeps INFO.
            if (!StringUtils.isEmptyString(levelStr)) {
                String uCaseLevel = levelStr.toUpperCase();
                if (uCaseLevel.equals("TRACE")) {
                    level = Level.TRACE;
                } else if (uCaseLevel.equals("DEBUG")) {
                    level = Level.DEBUG;
                } else if (uCaseLevel.equals("INFO")) {
                    level = Level.INFO;
                } else if (uCaseLevel.equals("WARNING")) {
                    level = Level.WARNING;
                } else if (uCaseLevel.equals("ERROR")) {
                    level = Level.ERROR;
                } else if (uCaseLevel.equals("OFF")) {
                    level = Level.OFF;
                }
            } else {
                level = Level.INFO;
            }

            // A second pass through Level.valueOf sets the level from any constant name of Level.
            // When the name is not a constant, the IllegalArgumentException is ignored and the
            // choice above stays.
            if (!StringUtils.isEmptyString(props.getProperty("log.level"))) {
                String strLevel = props.getProperty("log.level");
                try {
                    level = Level.valueOf(strLevel.toUpperCase());  // e.g. "TRACE", "DEBUG", "INFO", "WARNING", "ERROR"
                } catch (IllegalArgumentException e) {
                }
            }
            // Every value reaches the logger factory even when some inputs failed to parse.
            com.bradarex.khan.agent.logging.LoggerFactory2.configure(dir, file, level, backupIndex, size);

        } catch (Exception e) {
            // Printed to standard error, because LOG has not been assigned yet when this runs.
            e.printStackTrace();
        }
    }

    /**
     * Loads the server host, port and agent IP first, then resolves application.name, which may
     * contain placeholders.
     */
    public void loadApplicationName(Properties mprops) {
        // Get Server host and port.
        loadHostAndPort(mprops);

        // Get APPLICATIONS name.
        this.applicationName = mprops.getProperty("application.name", "");

        // The resolver runs once for each ${ counted in the original value, and at least once.
        // Each pass works on the previous result, together with the resolved agent IP. Example:
        // ${HOST}_${PORT} has two markers, so it gets two passes.
        if (PlaceholderResolver.isPlaceholder(this.applicationName)) {
            int charCount = StringUtils.countOccurrences(this.applicationName, "${");
            do {
                this.applicationName = PlaceholderResolver.getProperty(this.applicationName, null, resolveAgentIp(mprops.getProperty("khan.agent.ip")));
                charCount--;
            } while (charCount > 0);

        }

        // Markers still unresolved after the passes lose their ${, so an unresolved ${APP} ends up
        // as APP.
        if (this.applicationName.contains("${")) {
            this.applicationName = this.applicationName.replaceAll("\\$\\{", "");
        }

        // Every } anywhere in the name is removed, not only those that close a marker.
        if (this.applicationName.contains("}")) {
            this.applicationName = this.applicationName.replaceAll("\\}", "");
        }

        // The check runs after resolving and stripping, so it tests the final name.
        if (StringUtils.isEmptyString(this.applicationName)) {
            if (LOG.isErrorEnabled()) {
                LOG.error("config application.name is not valid");
            }
            throw new RuntimeException("application.name must be set");
        }

    }

    /**
     * The default WARN,ERROR,FATAL yields only WARN and ERROR, because isTraceLevel does not
     * accept FATAL.
     */
    private void loadTraceLogLevels(Properties mprops) {
        parseTraceLevels(mprops.getProperty("trace.logging.levels", "WARN,ERROR,FATAL"));
    }

    /**
     * Splits on commas and trims each piece. Names match by exact case, so warn is dropped while
     * WARN is kept.
     */
    private void parseTraceLevels(String levels) {
        try {
            List result = new ArrayList();
            String[] elements = levels.split(",");
            for (int i = 0; i < elements.length; i++) {
                elements[i] = elements[i].trim();
                if (isTraceLevel(elements[i])) {
                    result.add(elements[i]);
                }
            }
            // The list is replaced as a whole only after every piece has been checked. If an
            // exception occurs, the previous list stays.
            traceLogLevels = result;
        } catch (Exception e) {
            LOG.error("Can't load trace logging levels from config file", e);
        }
    }

    /**
     * Accepts TRACE, DEBUG, INFO, WARN, ERROR and CRITICAL, in exact case only.
     */
    private boolean isTraceLevel(String level) {
        if (level.equals("TRACE")) {
            return true;
        }
        if (level.equals("DEBUG")) {
            return true;
        }
        if (level.equals("INFO")) {
            return true;
        }
        if (level.equals("WARN")) {
            return true;
        }
        if (level.equals("ERROR")) {
            return true;
        }
        if (level.equals("CRITICAL")) {
            return true;
        }
        return false;
    }

    /**
     * load apserver host and port.
     */
    void loadHostAndPort(Properties mprops) {
        // A missing or empty khan.host stops construction with a RuntimeException.
        this.khanHost = mprops.getProperty("khan.host");
        if (StringUtils.isEmptyString(this.khanHost)) {
            if (LOG.isErrorEnabled()) {
                LOG.error("khan.host is not valid");
            }
            throw new RuntimeException("khan.host property must be set.");
        }

        // A missing or empty khan.port also stops construction.
        String strKhanPort = mprops.getProperty("khan.port");
        if (StringUtils.isEmptyString(strKhanPort)) {
            if (LOG.isErrorEnabled()) {
                LOG.error("khan.port is not vaild");
            }
            throw new RuntimeException("khan.port property must be set.");
        }
        // The parse is not guarded, so a non-numeric khan.port throws NumberFormatException out of
        // init.
        this.khanPort = Integer.parseInt(strKhanPort);
        tlsEnabled = Boolean.parseBoolean(mprops.getProperty("khan.tls", "false"));

        // agentIp is set here, before loadApplicationName resolves placeholders in the application
        // name.
        this.agentIp = resolveAgentIp(mprops.getProperty("khan.agent.ip"));
    }

    /**
     * With no id, falls back to the jboss.node.name system property and then to a string from
     * RandomStringGenerator(8); neither fallback is stripped. With an id, placeholders are
     * resolved the same way as for application.name, and any leftover ${ or } is removed. Reads
     * the static config, so it must not run before init has loaded the file.
     */
    private String resolveInstanceId(String id) {
        String result = "";
        if (StringUtils.isEmptyString(id)) {
            result = System.getProperty("jboss.node.name");
            if (StringUtils.isEmptyString(result)) {
                RandomStringGenerator generator = new RandomStringGenerator(8);
                result = generator.generate();
            }
        } else {
            if (PlaceholderResolver.isPlaceholder(id)) {
                result = id;
                // 입력받은 문자열이 placeholder 형식일 경우 변경을 reflect한다.
                int charCount = StringUtils.countOccurrences(id, "${");
                // instance.id=${NODE_ID}_${PORT} 형식이면 instance.id=3_8080와 같은 형태로 아이디가 결정된다.
                do {
                    // The agent IP comes from the static config rather than from a parameter.
                    result = PlaceholderResolver.getProperty(result, null, resolveAgentIp(config.getProperty("khan.agent.ip")));
                    charCount--;
                } while (charCount > 0);

            } else {
                result = id;
            }

            if (result.contains("${")) {
                result = result.replaceAll("\\$\\{", "");
            }

            if (result.contains("}")) {
                result = result.replaceAll("\\}", "");
            }
        }
        return result;
    }

    /**
     * 에이전트 설정을 읽어서 instance 변수에 할당한다.
     */
    public void loadSettings(Properties mprops) {
        // loadSettings assigns nearly every remaining setting from mprops. For most absent keys it
        // falls back to a default with a warning, and at the end it calls the pattern, traffic
        // control, UBT and audit loaders. An absent user.key gives an empty string.
        this.userKey = mprops.getProperty("user.key", "");
        // initLogging already set instanceId; here it is resolved again from the same property.
        this.instanceId = resolveInstanceId(mprops.getProperty("instance.id"));
        this.agentType = mprops.getProperty("agent.type", "WAS");
        // Get compress type
        try {
            // An absent key gives null. The NullPointerException from equals is caught below,
            // which falls back to snappy.
            compressType = mprops.getProperty("agent.compress.type");
            if (compressType.equals("snappy")) {
                compressTypeCode = 1;
            } else if (compressType.equals("lzw")) {
                compressTypeCode = 2;
            } else {
                // Any other name keeps its text in compressType but is sent as code 1; for
                // example, gzip keeps the name gzip with code 1.
                compressTypeCode = 1;  // default: snappy
            }
        } catch (Exception e) {
            compressType = "snappy";
            compressTypeCode = 1;
        }
        // Apdex
        try {
            // A missing value or one that does not parse as a number falls back to the default with
            // a warning.
            this.apdexThreshold = Float.parseFloat(mprops.getProperty("apdex.threshold", ""));
        } catch (NumberFormatException e) {
            this.apdexThreshold = AgentDefaults.APDEX_THRESHOLD;
            if (LOG.isWarnEnabled()) {
                LOG.warn("apdex.threshold is not vaild");
            }
        }

        // Get transaction trace.
        if (mprops.getProperty("transaction.trace.enabled") == null) {
            // An absent key keeps the default and logs a warning. A present value goes through
            // Boolean.parseBoolean, so anything but true reads as false. Most boolean keys below
            // follow this same pattern.
            this.transactionTraceEnabled = AgentDefaults.TRANSACTION_TRACE_ENABLED;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.enabled is not valid");
            }
        } else {
            this.transactionTraceEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.trace.enabled"));
        }

        // Get transaction trace threshold.
        try {
            this.transactionTraceThreshold = Float.parseFloat(mprops.getProperty("transaction.trace.threshold", ""));
        } catch (NumberFormatException e) {
            this.transactionTraceThreshold = AgentDefaults.TRANSACTION_TRACE_THRESHOLD;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.threshold is not valid");
            }
        }

        // Trace under-detailed flows.
        if (mprops.getProperty("transaction.trace.threshold.under.detail.enabled") == null) {
            traceUnderDetailEnabled = AgentDefaults.TRACE_UNDER_DETAIL_ENABLED;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.threshold.under.detail.enabled is not valid");
            }
        } else {
            traceUnderDetailEnabled = Boolean.parseBoolean(mprops
                    .getProperty("transaction.trace.threshold.under.detail.enabled"));
        }

        // Maximum number of lines to trace.
        if (mprops.getProperty("transaction.trace.max.line") == null) {
            maxTraceLine = AgentDefaults.MAX_TRACE_LINE;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.max.line is not valid");
            }
        } else {
            // Unlike the float settings, a non-numeric value here is not caught and aborts
            // loadSettings.
            maxTraceLine = Integer.parseInt(mprops.getProperty("transaction.trace.max.line"));
        }

        // SQL capture enabled.
        if (mprops.getProperty("sql.capture.enabled") == null) {
            sqlCaptureEnabled = AgentDefaults.SQL_CAPTURE_ENABLED;
            if (LOG.isWarnEnabled()) {
                LOG.warn("sql.capture.enabled is not valid");
            }
        } else {
            sqlCaptureEnabled = Boolean.parseBoolean(mprops.getProperty("sql.capture.enabled"));
        }

        // SQL parameterized.
        if (mprops.getProperty("transaction.trace.sql.parameterize") == null) {
            sqlParameterize = AgentDefaults.SQL_PARAMETERIZE;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.sql.parameterize is not valid");
            }
        } else {
            sqlParameterize = Boolean.parseBoolean(mprops.getProperty("transaction.trace.sql.parameterize"));
        }

        // SQL stacktrace threshold.
        try {
            this.sqlStacktraceThreshold = Float.parseFloat(mprops.getProperty("transaction.trace.sql.stacktrace.threshold", ""));
        } catch (NumberFormatException e) {
            this.sqlStacktraceThreshold = AgentDefaults.SQL_STACKTRACE_THRESHOLD;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.sql.stacktrace.threshold is not vaild");
            }
        }


        // Capturing interval.
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so an absent key reaches
            // the default branch as well.
            this.samplingInterval = Integer.parseInt(mprops.getProperty("transaction.trace.sampling.interval"));
        } catch (NumberFormatException e) {
            this.samplingInterval = AgentDefaults.SAMPLING_INTERVAL;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.trace.sampling.interval is not vaild");
            }
        }

        // Pieces are not trimmed, and an empty value leaves the previous array in place.
        String packages = mprops.getProperty("include.packages", "");
        if (!StringUtils.isEmptyString(packages)) {
            this.includePackages = packages.split(",");
        }

        Short tmpShort = new Short((short) 2000);
        String maxTracer = mprops.getProperty("transaction.max.tracer", "2000");
        try {
            tmpShort = Short.valueOf(Short.parseShort(maxTracer));
        } catch (NumberFormatException e) {
            tmpShort = new Short((short) 2000);
        }

        String excludeUrlSuffix = mprops.getProperty("transaction.exclude.url.suffix");
        if (!StringUtils.isEmptyString(excludeUrlSuffix))
            this.excludeUrlSuffixes = excludeUrlSuffix.split(",");

        // transaction.exclude.url.suffix.exclude
        if (mprops.getProperty("transaction.exclude.url.suffix.exclude") == null) {
            // True when the key is absent.
            this.excludeUrlSuffixExclude = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.exclude.url.suffix.exclude is not valid");
            }
        } else {
            this.excludeUrlSuffixExclude = Boolean.parseBoolean(mprops.getProperty("transaction.exclude.url.suffix.exclude"));
        }

        // User tracking mode
        if (mprops.getProperty("user.tracking.mode") != null) {
            // Shared through the static field, with 2 when the key is absent. A non-numeric value
            // throws out of loadSettings.
            userTrackingMode = Integer.parseInt(mprops.getProperty("user.tracking.mode"));
        } else {
            userTrackingMode = 2;
        }
        if (LOG.isInfoEnabled()) LOG.info("user.tracking.mode=" + userTrackingMode);

        // Client IP selection
        if (mprops.getProperty("user.tracking.client.ip.selection") != null) {
            // Same rules as the mode above, with -1 when the key is absent.
            clientIpSelection = Integer.parseInt(mprops.getProperty("user.tracking.client.ip.selection"));
        } else {
            clientIpSelection = -1;
        }
        if (LOG.isInfoEnabled()) LOG.info("user.tracking.client.ip.selection=" + clientIpSelection);

        // Think Time
        if (mprops.getProperty("user.thinktime.minutes") != null) {
            // Goes through setThinkTimeMinutes, so the 15-minute cap also applies to values from
            // the file.
            setThinkTimeMinutes(Integer.parseInt(mprops.getProperty("user.thinktime.minutes")));
        } else {
            setThinkTimeMinutes(5);
        }
        if (LOG.isInfoEnabled()) LOG.info("user.thinktime.minutes=" + thinkTimeMinutes);

        // User Tracking V2
        if (mprops.getProperty("user.tracking.v2.enabled") == null) {
            // An absent key means false here, even though the field's initializer is true.
            userTrackingV2Enabled = false;
        } else {
            userTrackingV2Enabled = Boolean.parseBoolean(mprops.getProperty("user.tracking.v2.enabled"));
            LOG.info("user.tracking.v2.enabled : " + userTrackingV2Enabled);
        }
        if (mprops.getProperty("user.tracking.v2.login.enabled") == null) {
            userTrackingV2LoginEnabled = false;
        } else {
            userTrackingV2LoginEnabled = Boolean.parseBoolean(mprops.getProperty("user.tracking.v2.login.enabled"));
            LOG.info("user.tracking.v2.login.enabled : " + userTrackingV2LoginEnabled);
        }
        String loginKey = mprops.getProperty("user.tracking.v2.login.key");
        if (!StringUtils.isEmptyString(loginKey)) {
            // Trimmed. A missing or empty key leaves the previous value, which starts out empty.
            userTrackingLoginKey = loginKey.trim();
            LOG.info("user.tracking.v2.login.key : " + userTrackingLoginKey);
        }


        // Active User Count
        if (mprops.getProperty("activeUser.countFirstRequest") != null) {
            activeUserCountFirstRequest = Boolean.parseBoolean(mprops.getProperty("activeUser.countFirstRequest"));
        }

        // User Charset Encoding
        String charsetEncoding = mprops.getProperty("user.charset.encoding");
        // Only a non-empty value replaces UTF-8 or the earlier setting. The local variable has the
        // same name as the field, hence the this prefix.
        if (!StringUtils.isEmptyString(charsetEncoding)) {
            this.charsetEncoding = charsetEncoding;
        }

        // User Interceptor File
        String userInterceptorFile = mprops.getProperty("user.interceptor.file");
        // Must be read before loadUserInterceptorFile runs in init.
        if (!StringUtils.isEmptyString(userInterceptorFile)) {
            this.userInterceptorFile = userInterceptorFile;
        }

        // Connection Leak Warning
        if (mprops.getProperty("database.conn_leak.warning") == null) {
            // True when the key is absent, even though the field's initializer is false.
            connLeakWarning = true;
        } else {
            connLeakWarning = Boolean.parseBoolean(mprops.getProperty("database.conn_leak.warning"));
        }

        // Connection pool statistics
        if (mprops.getProperty("database.pool.stat.enabled") == null) {
            poolStatEnabled = true;
        } else {
            poolStatEnabled = Boolean.parseBoolean(mprops.getProperty("database.pool.stat.enabled"));
            LOG.info("database.pool.stat.enabled : " + poolStatEnabled);
        }

        // JNDI lookup
        if (mprops.getProperty("jndi.lookup.enabled") == null) {
            jndiLookupEnabled = true;
        } else {
            jndiLookupEnabled = Boolean.parseBoolean(mprops.getProperty("jndi.lookup.enabled"));
            LOG.info("jndi.lookup.enabled : " + jndiLookupEnabled);
        }

        // TID Header
        if (mprops.getProperty("enable.tid.header") == null) {
            tidHeaderEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.tid.header is not valid");
            }
        } else {
            tidHeaderEnabled = Boolean.parseBoolean(mprops.getProperty("enable.tid.header"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.tid.header : " + tidHeaderEnabled);
            }
        }

        // Filter Interceptor
        if (mprops.getProperty("enable.filter.interceptor") == null) {
            filterInterceptorEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.filter.interceptor is not valid");
            }
        } else {
            filterInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.filter.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.filter.interceptor : " + filterInterceptorEnabled);
            }
        }

        // Ibatis Interceptor
        if (mprops.getProperty("enable.ibatis.interceptor") == null) {
            ibatisInterceptorEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.ibatis.interceptor is not valid");
            }
        } else {
            ibatisInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.ibatis.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.ibatis.interceptor : " + ibatisInterceptorEnabled);
            }
        }

        // Mybatis Interceptor
        if (mprops.getProperty("enable.mybatis.interceptor") == null) {
            mybatisInterceptorEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.mybatis.interceptor is not valid");
            }
        } else {
            mybatisInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.mybatis.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.mybatis.interceptor : " + mybatisInterceptorEnabled);
            }
        }

        // HTTP Interceptor
        if (mprops.getProperty("enable.http.interceptor") == null) {
            httpInterceptorEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.http.interceptor is not valid");
            }
        } else {
            httpInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.http.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.http.interceptor : " + httpInterceptorEnabled);
            }
        }

        // SpringBatch Interceptor
        if (mprops.getProperty("enable.springbatch.interceptor") == null) {
            springBatchInterceptorEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.springbatch.interceptor is not valid");
            }
        } else {
            springBatchInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.springbatch.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.springbatch.interceptor : " + springBatchInterceptorEnabled);
            }
        }

        // Logging Interceptor
        if (mprops.getProperty("enable.logging.interceptor") == null) {
            loggingInterceptorEnabled = false;
            if (LOG.isWarnEnabled()) {
                LOG.warn("enable.logging.interceptor is not valid, use default(false) value.");
            }
        } else {
            loggingInterceptorEnabled = Boolean.parseBoolean(mprops.getProperty("enable.logging.interceptor"));
            if (LOG.isInfoEnabled()) {
                LOG.info("enable.logging.interceptor : " + loggingInterceptorEnabled);
            }
        }

        // khan.session.manager.enabled
        if (mprops.getProperty("khan.session.manager.enabled") == null) {
            sessionManagerEnabled = AgentDefaults.SESSION_MANAGER_ENABLED;
            if (LOG.isWarnEnabled()) {
                LOG.warn("khan.session.manager.enabled is not valid");
            }
        } else {
            sessionManagerEnabled = Boolean.parseBoolean(mprops.getProperty("khan.session.manager.enabled"));
        }

        // push.transaction.no.delay
        if (mprops.getProperty("push.transaction.no.delay") == null) {
            pushTransactionNoDelay = false;
        } else {
            pushTransactionNoDelay = Boolean.parseBoolean(mprops.getProperty("push.transaction.no.delay"));
            LOG.info("push.transaction.no.delay : " + pushTransactionNoDelay);
        }

        // stop.services.after.execute
        if (mprops.getProperty("stop.services.after.execute") == null) {
            stopServicesAfterExecute = false;
        } else {
            stopServicesAfterExecute = Boolean.parseBoolean(mprops.getProperty("stop.services.after.execute"));
            LOG.info("stop.services.after.execute : " + stopServicesAfterExecute);
        }

        // enable.async.servlet.interceptor
        asyncServletEnabled = Boolean.parseBoolean(mprops.getProperty("enable.async.servlet.interceptor", "false"));
        LOG.info("enable.async.servlet.interceptor : " + asyncServletEnabled);

        // websocket.sync.close
        syncClose = Boolean.parseBoolean(mprops.getProperty("websocket.sync.close", "false"));
        LOG.info("websocket.sync.close : " + syncClose);



        if (mprops.getProperty("active.session.count.enabled") == null) {
            activeSessionCountEnabled = AgentDefaults.ACTIVE_SESSION_COUNT_ENABLED;
            if (LOG.isWarnEnabled()) {
                LOG.warn("active.session.count.enabled is not valid");
            }
        } else {
            activeSessionCountEnabled = Boolean.parseBoolean(mprops.getProperty("active.session.count.enabled"));
        }

        if (mprops.getProperty("transaction.with.exception.view.enabled") == null) {
            exceptionViewEnabled = false;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.with.exception.view.enabled");
            }
        } else {
            exceptionViewEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.with.exception.view.enabled"));
        }

        if (mprops.getProperty("transaction.with.external.http.error.view.enabled") == null) {
            externalHttpErrorViewEnabled = true;
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.with.exception.view.enabled");
            }
        } else {
            externalHttpErrorViewEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.with.external.http.error.view.enabled"));
        }

        // An absent or empty key keeps the list as it was. A non-empty value replaces it with the
        // numeric pieces only; for example, 500,abc,503 gives 500 and 503.
        if (mprops.getProperty("transaction.with.external.http.error.codes") == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("transaction.with.external.http.error.codes");
            }
        } else {
            String externalHttpErrorCodes = mprops.getProperty("transaction.with.external.http.error.codes");
            if (!StringUtils.isEmptyString(externalHttpErrorCodes)) {
                this.externalHttpErrorCodes.clear();
                String[] codes = externalHttpErrorCodes.split(",");
                for (String code : codes) {
                    if (NumberUtils.isNumeric(code)) {
                        this.externalHttpErrorCodes.add(Integer.parseInt(code));
                    }
                }
            }
        }

        try {
            // Must be set before the key list below, which is read only when this flag is true.
            traceHeaderEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.trace.header.enabled", "false"));
            LOG.info("transaction.trace.header.enabled=" + traceHeaderEnabled);
        } catch (Exception e) {
            LOG.error("Can't parse transaction.trace.header.enabled : " + mprops.getProperty("transaction.trace.header.enabled"));
        }

        if (traceHeaderEnabled) {
            // Keys are trimmed, and a blank keys value leaves the earlier list.
            if (mprops.getProperty("transaction.trace.header.keys") == null) {
                LOG.info("transaction.trace.header.keys is not defined.");
            } else {
                String keys = mprops.getProperty("transaction.trace.header.keys");
                if (!StringUtils.isEmptyString(keys)) {
                    this.traceHeaderKeys.clear();
                    String[] traceHeaderKeys = keys.split(",");
                    for (String key : traceHeaderKeys) {
                        this.traceHeaderKeys.add(key.trim());
                    }
                }
                LOG.info("transaction.trace.header.keys=" + this.traceHeaderKeys);
            }
        }

        try {
            // Defaults to true when absent, so cookie keys are read unless this is turned off.
            traceCookieEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.trace.cookie.enabled", "true"));
            LOG.info("transaction.trace.cookie.enabled=" + traceCookieEnabled);
        } catch (Exception e) {
            LOG.error("Can't parse transaction.trace.cookie.enabled : " + mprops.getProperty("transaction.trace.cookie.enabled"));
        }

        if (traceCookieEnabled) {
            if (mprops.getProperty("transaction.trace.cookie.keys") == null) {
                LOG.info("transaction.trace.cookie.keys is not defined.");
            } else {
                String keys = mprops.getProperty("transaction.trace.cookie.keys");
                if (!StringUtils.isEmptyString(keys)) {
                    this.traceCookieKeys.clear();
                    String[] traceCookieKeys = keys.split(",");
                    for (String key : traceCookieKeys) {
                        this.traceCookieKeys.add(key.trim());
                    }
                } else {
                    // A blank value adds JSESSIONID to whatever the list already holds.
                    this.traceCookieKeys.add("JSESSIONID");
                }
                LOG.info("transaction.trace.cookie.keys=" + this.traceCookieKeys);
            }
        }

        try {
            traceSessionEnabled = Boolean.parseBoolean(mprops.getProperty("transaction.trace.session.enabled", "false"));
            LOG.info("transaction.trace.session.enabled=" + traceSessionEnabled);
        } catch (Exception e) {
            LOG.error("Can't parse transaction.trace.session.enabled : " + mprops.getProperty("transaction.trace.session.enabled"));
        }

        if (traceSessionEnabled) {
            if (mprops.getProperty("transaction.trace.session.keys") == null) {
                LOG.info("transaction.trace.session.keys is not defined.");
            } else {
                String keys = mprops.getProperty("transaction.trace.session.keys");
                if (!StringUtils.isEmptyString(keys)) {
                    this.traceSessionKeys.clear();
                    String[] traceSessionKeys = keys.split(",");
                    for (String key : traceSessionKeys) {
                        key = key.trim();
                        // A dotted key must split into exactly two parts. user.id is kept; a.b.c
                        // and user. are skipped with a warning, since split drops the trailing
                        // empty part of user.
                        if (key.indexOf(".") > -1 && key.split("\\.").length != 2) {
                            LOG.warn("skip.(The maximum depth is : 2) transaction.trace.session.key=" + key);
                            continue;
                        }
                        this.traceSessionKeys.add(key);
                    }
                }
                LOG.info("transaction.trace.session.keys=" + this.traceSessionKeys);
            }
        }

        // Parameter keys have no enabled flag and are read whenever the key is present.
        if (mprops.getProperty("transaction.trace.parameter.keys") == null) {
            LOG.info("transaction.trace.parameter.keys is not defined.");
        } else {
            String keys = mprops.getProperty("transaction.trace.parameter.keys");
            if (!StringUtils.isEmptyString(keys)) {
                this.traceParameterKeys.clear();
                String[] traceParameterKeys = keys.split(",");
                for (String key : traceParameterKeys) {
                    this.traceParameterKeys.add(key.trim());
                }
            }
            LOG.info("transaction.trace.parameter.keys=" + this.traceParameterKeys);
        }



        // The pool stat lists are cleared when their key is empty. The exclude and error page
        // pattern loaders keep their previous lists when their keys are empty, and so does the
        // traffic control pattern loader when it finds no numbered values.
        this.loadPoolStatIncludePatterns(mprops.getProperty("database.pool.stat.include.patterns"));

        this.loadPoolStatExcludePatterns(mprops.getProperty("database.pool.stat.exclude.patterns"));

        this.loadTrafficControlOptions(mprops);

        this.loadTrafficControlPatterns(mprops);


        this.loadErrorPageUrlPatterns(mprops);
        this.loadExcludeUrlPatterns(mprops);
        this.loadExcludeUserAgentPatterns(mprops);
        this.loadFetchWarnings(mprops);
        this.loadUbtCheckOptions(mprops);
        this.loadAuditLogOptions(mprops);

    }

    /**
     * Blank values fall back to defaults, and the directory falls back to configDir.
     * AuditLogManager.configure is called only when audit logging is enabled. An exception is
     * logged and leaves the fields as far as they were set.
     */
    private void loadAuditLogOptions(Properties mprops) {
        try {
            if (mprops.getProperty("audit.log.enabled") == null) {
                auditLogEnabled = false;
            } else {
                auditLogEnabled = Boolean.parseBoolean(mprops.getProperty("audit.log.enabled"));
            }
            if (LOG.isInfoEnabled()) LOG.info("audit.log.enabled : " + auditLogEnabled);

            if (StringUtils.isEmptyString(mprops.getProperty("audit.log.userIdKey"))) {
                auditUserIdKey = "USER_ID";
            } else {
                auditUserIdKey = mprops.getProperty("audit.log.userIdKey");
            }

            if (LOG.isInfoEnabled()) LOG.info("audit.log.userIdKey : " + auditUserIdKey);

            if (StringUtils.isEmptyString(mprops.getProperty("audit.log.dir"))) {
                auditLogDir = configDir;
            } else {
                auditLogDir = mprops.getProperty("audit.log.dir");
            }
            if (LOG.isInfoEnabled()) LOG.info("audit.log.dir : " + auditLogDir);

            if (StringUtils.isEmptyString(mprops.getProperty("audit.log.filename"))) {
                auditLogFilename = "audit-{date: yyyy-MM-dd}.log";
            } else {
                auditLogFilename = mprops.getProperty("audit.log.filename");
            }
            if (LOG.isInfoEnabled()) LOG.info("audit.log.filename : " + auditLogFilename);

            if (StringUtils.isEmptyString(mprops.getProperty("audit.log.policies"))) {
                auditLogPolicies = "daily: 00:00";
            } else {
                auditLogPolicies = mprops.getProperty("audit.log.policies");
            }
            if (LOG.isInfoEnabled()) LOG.info("audit.log.policies : " + auditLogPolicies);

            if (StringUtils.isEmptyString(mprops.getProperty("audit.log.backups"))) {
                auditLogBackups = "3";
            } else {
                auditLogBackups = mprops.getProperty("audit.log.backups");
            }
            if (LOG.isInfoEnabled()) LOG.info("audit.log.backups : " + auditLogBackups);

            if (auditLogEnabled) {
                com.bradarex.khan.agent.logging.AuditLogManager.configure(auditLogDir, auditLogFilename, auditLogPolicies, auditLogBackups);
            }

        } catch (Exception e) {
            LOG.error("can't read Audit Log Options :", e);
        }
    }

    /**
     * Absent keys reset to the defaults ip, 200, 3 and 30. A non-numeric number throws at that
     * key, so the keys after it are not read, and the error is logged.
     */
    private void loadUbtCheckOptions(Properties mprops) {
        try {
            if (mprops.getProperty("ubt.check.enabled") == null) {
                ubtCheckEnabled = false;
            } else {
                ubtCheckEnabled = Boolean.parseBoolean(mprops.getProperty("ubt.check.enabled"));
                if (LOG.isInfoEnabled()) LOG.info("ubt.check.enabled : " + ubtCheckEnabled);
            }

            if (mprops.getProperty("ubt.check.type") == null) {
                ubtCheckType = "ip";
            } else {
                ubtCheckType = mprops.getProperty("ubt.check.type");
                if (LOG.isInfoEnabled()) LOG.info("ubt.check.type : " + ubtCheckType);
            }

            if (mprops.getProperty("ubt.check.user.count") == null) {
                ubtCheckUserCount = 200;
            } else {
                ubtCheckUserCount = Integer.parseInt(mprops.getProperty("ubt.check.user.count"));
                if (LOG.isInfoEnabled()) LOG.info("ubt.check.user.count : " + ubtCheckUserCount);
            }

            if (mprops.getProperty("ubt.check.time.interval") == null) {
                ubtCheckTimeInterval = 3;
            } else {
                ubtCheckTimeInterval = Integer.parseInt(mprops.getProperty("ubt.check.time.interval"));
                if (LOG.isInfoEnabled()) LOG.info("ubt.check.time.interval : " + ubtCheckTimeInterval);
            }

            if (mprops.getProperty("ubt.check.alert.dup.prevent") == null) {
                ubtCheckAlertDupPrevent = 30;
            } else {
                ubtCheckAlertDupPrevent = Integer.parseInt(mprops.getProperty("ubt.check.alert.dup.prevent"));
                if (LOG.isInfoEnabled()) LOG.info("ubt.check.alert.dup.prevent : " + ubtCheckAlertDupPrevent);
            }
        } catch (Exception e) {
            LOG.error("can't read User Behavior Tracker Options :", e);
        }
    }

    /**
     * Reads only the on/off flag; the patterns come from loadTrafficControlPatterns.
     */
    private void loadTrafficControlOptions(Properties mprops) {
        try {
            if (mprops.getProperty("traffic.control.enabled") == null) {
                trafficControlEnabled = false;
            } else {
                trafficControlEnabled = Boolean.parseBoolean(mprops.getProperty("traffic.control.enabled"));
                if (LOG.isInfoEnabled()) LOG.info("traffic.control.enabled : " + trafficControlEnabled);
            }
        } catch (Exception e) {
            LOG.error("can't read traffic control config :", e);
        }
    }

    /**
     * Returns the live list. A later reload clears and refills this same object.
     */
    public List getTrafficControlPatterns() {
        return this.trafficControlPatterns;
    }

    private void loadTrafficControlPatterns(Properties mprops) {
        try {
            // SystemProperties.getNumberedValues collects the numbered values. Each must be
            // pattern,maxCount; for example, /api,10 gives pattern /api with a limit of 10.
            List patterns = SystemProperties.getNumberedValues(mprops, "traffic.control.pattern");

            if (patterns != null && patterns.size() > 0) {
                // The list is cleared before parsing. An entry without a comma, or with a
                // non-numeric limit, ends the loop through the catch and leaves only the entries
                // before it.
                this.trafficControlPatterns.clear();

                for (Iterator iter = patterns.iterator(); iter.hasNext(); ) {
                    String pattern = (String) iter.next();
                    LOG.info("traffic.control.pattern=" + pattern);
                    String[] patt = pattern.split(",");
                    TrafficControlConfig config = new TrafficControlConfig(patt[0].trim(), Integer.parseInt(patt[1].trim()));
                    this.trafficControlPatterns.add(config);
                }
                LOG.error("traffic.control.pattern= " + this.trafficControlPatterns);
            }
        } catch (Exception t) {
            LOG.error("Can't parse traffic.control.pattern in properties file", t);
        }
    }

    public boolean isTrafficControlEnabled() {
        return trafficControlEnabled;
    }

    /**
     * An empty include list means every pool is included. Matching uses find, so a pattern matches
     * any part of the id: jdbc matches jdbc/MainDS. When the list is not empty, a null id makes
     * matcher throw, which is caught and reported as false.
     */
    public boolean matchesPoolStatInclude(String poolId) {
        List patterns = poolStatIncludePatterns;

        try {
            if (patterns.size() == 0) {
                return true;
            }

            for (int loop = 0; loop < patterns.size(); ++loop) {
                Pattern p = (Pattern) patterns.get(loop);
                Matcher matcher = p.matcher(poolId);

                if (matcher.find()) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * An empty value clears the compiled list. On a bad regex the catch keeps the patterns
     * compiled before it and drops the rest, while poolStatIncludeStrings keeps every raw piece.
     */
    private void loadPoolStatIncludePatterns(String patternList) {
        try {

            if (StringUtils.isEmptyString(patternList)) {
                poolStatIncludePatterns.clear();
                LOG.info("database.pool.stat.include.patterns is empty");
                return;
            }
            LOG.info("database.pool.stat.include.patterns=" + patternList);

            this.poolStatIncludeStrings = Arrays.asList(patternList.split(","));
            poolStatIncludePatterns.clear();
            for (Iterator iter = poolStatIncludeStrings.iterator(); iter.hasNext(); ) {
                String patternString = (String) iter.next();
                poolStatIncludePatterns.add(Pattern.compile(patternString.trim()));
            }

        } catch (Exception t) {
            LOG.warn("Can't parse database.pool.stat.include.patterns in properties file");
        }
    }

    /**
     * The default is the opposite of the include check: with no exclude patterns, nothing is
     * excluded. A null id also gives false.
     */
    public boolean matchesPoolStatExclude(String poolId) {
        List patterns = poolStatExcludePatterns;

        try {
            if (patterns.size() == 0) {
                return false;
            }

            for (int loop = 0; loop < patterns.size(); ++loop) {
                Pattern p = (Pattern) patterns.get(loop);
                Matcher matcher = p.matcher(poolId);

                if (matcher.find()) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Same rules as loadPoolStatIncludePatterns, applied to the exclude lists.
     */
    private void loadPoolStatExcludePatterns(String patternList) {
        try {

            if (StringUtils.isEmptyString(patternList)) {
                poolStatExcludePatterns.clear();
                LOG.info("database.pool.stat.exclude.patterns is empty");
                return;
            }
            LOG.info("database.pool.stat.exclude.patterns=" + patternList);

            this.poolStatExcludeStrings = Arrays.asList(patternList.split(","));
            poolStatExcludePatterns.clear();
            for (Iterator iter = poolStatExcludeStrings.iterator(); iter.hasNext(); ) {
                String patternString = (String) iter.next();
                poolStatExcludePatterns.add(Pattern.compile(patternString.trim()));
            }

        } catch (Exception t) {
            LOG.warn("Can't parse database.pool.stat.exclude.patterns in properties file");
        }
    }

    public boolean isSpringBatchInterceptorEnabled() {
        return springBatchInterceptorEnabled;
    }


    public boolean isLoggingInterceptorEnabled() {
        return loggingInterceptorEnabled;
    }

    public List getTraceLogLevels() {
        return traceLogLevels;
    }

    /**
     * Exact, case-sensitive comparison against the parsed levels. A null level with a non-empty
     * list throws inside the loop; the exception is logged and false is returned.
     */
    public boolean isTraceLogLevel(String level) {
        try {
            for (Iterator iter = traceLogLevels.iterator(); iter.hasNext(); ) {
                String enabledLevel = (String) iter.next();

                if (level.equals(enabledLevel)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            LOG.error("Can't check trace log level", ex);
            return false;
        }
    }

    public boolean isPushTransactionNoDelay() {
        return pushTransactionNoDelay;
    }

    public boolean isAsyncServletEnabled() {
        return asyncServletEnabled;
    }

    public boolean isSyncClose() {
        return syncClose;
    }

    public boolean isStopServicesAfterExecute() {
        return stopServicesAfterExecute;
    }

    /**
     * transaction.exclude.url.patterns URL Regexp 예외 패턴 추가 기능.
     */
    public void loadExcludeUrlPatterns(Properties mprops) {
        // Read with get rather than getProperty, so only entries stored directly in mprops count
        // and its default Properties are not consulted.
        String patterns = (String) mprops.get("transaction.exclude.url.patterns");

        LOG.info("transaction.exclude.url.patterns");
        // Each piece is trimmed. A piece that fails to compile is skipped in both lists, which
        // keeps the text and compiled lists aligned.
        if (!StringUtils.isEmptyString(patterns)) {
            excludeUrlPatternStrings.clear();
            excludeUrlPatterns.clear();

            String[] lists = patterns.split(",");
            for (int loop = 0; loop < lists.length; ++loop) {
                try {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("  :" + lists[loop].trim());
                    }
                    excludeUrlPatternStrings.add(lists[loop].trim());
                    excludeUrlPatterns.add(Pattern.compile(lists[loop].trim()));

                } catch (PatternSyntaxException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Invalid pattern : " + lists[loop] + " in transaction.exclude.url.patterns.");
                        LOG.warn("Skip this patern");
                    }
                }
            }
            LOG.info("transaction.exclude.url.patterns=" + excludeUrlPatternStrings);
        }

        //
        // KHAN_TRANSACTION_EXCLUDE_URL_PATTERNS replaces the compiled patterns
        //
        try {
            // A value read through SystemProperties replaces only the compiled list, and
            // excludeUrlPatternStrings keeps the file's entries, so the two lists can then differ.
            // A bad regex here ends the loop, leaving the patterns compiled before it.
            String envPatterns = SystemProperties.getProperty("KHAN_TRANSACTION_EXCLUDE_URL_PATTERNS");
            if (!StringUtils.isEmptyString(envPatterns)) {

                excludeUrlPatterns.clear();

                String[] lists = envPatterns.split(",");
                for (int loop = 0; loop < lists.length; ++loop) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("  :" + lists[loop].trim());
                    }
                    excludeUrlPatterns.add(Pattern.compile(lists[loop].trim()));
                }
                LOG.info("KHAN_TRANSACTION_EXCLUDE_URL_PATTERNS=" + excludeUrlPatterns);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("SystemProperty TRANSACTION_EXCLUDE_URL_PATTERNS : " + excludeUrlPatternStrings);
                LOG.warn("Skip this patern, FAIL: append transaction.exclude.url.patterns");
            }
        }
    }

    /**
     * transaction.exclude.user.agent.patterns userAgent Regexp 예외 패턴 추가 기능.
     * 모든 UserAgent를 제외하려는 경우 .* 패턴을 사용하면 됩니다.
     */
    public void loadExcludeUserAgentPatterns(Properties mprops) {
        // An empty key leaves the previous list. Each trimmed piece is compiled on its own, and
        // pieces that fail are skipped.
        String patterns = (String) mprops.get("transaction.exclude.user.agent.patterns");

        LOG.info("transaction.exclude.user.agent.patterns");
        if (!StringUtils.isEmptyString(patterns)) {
            excludeUserAgentPatterns.clear();

            String[] lists = patterns.split(",");
            for (int loop = 0; loop < lists.length; ++loop) {
                try {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("  :" + lists[loop].trim());
                    }
                    excludeUserAgentPatterns.add(Pattern.compile(lists[loop].trim()));

                } catch (PatternSyntaxException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Invalid pattern : " + lists[loop] + " in transaction.exclude.user.agent.patterns.");
                        LOG.warn("Skip this patern");
                    }
                }
            }
            LOG.info("transaction.exclude.user.agent.patterns=" + excludeUserAgentPatterns);
        }
    }

    /**
     * Same rules as the URL exclude patterns, but without a second source.
     */
    public void loadErrorPageUrlPatterns(Properties mprops) {
        String patterns = (String) mprops.get("transaction.errorpage.url.patterns");

        LOG.info("transaction.errorpage.url.patterns");
        if (!StringUtils.isEmptyString(patterns)) {
            errorPageUrlStrings.clear();
            errorPageUrlPatterns.clear();

            String[] lists = patterns.split(",");
            for (int loop = 0; loop < lists.length; ++loop) {
                try {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("  :" + lists[loop].trim());
                    }
                    errorPageUrlStrings.add(lists[loop].trim());
                    errorPageUrlPatterns.add(Pattern.compile(lists[loop].trim()));

                } catch (PatternSyntaxException e) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Invalid pattern : " + lists[loop] + " in transaction.errorpage.url.patterns.");
                        LOG.warn("Skip this patern");
                    }
                }
            }
            LOG.info("transaction.errorpage.url.patterns=" + errorPageUrlStrings);
        }
    }

    /**
     * Pieces that don't parse as integers are dropped silently, so 1000,x,2000 gives 1000 and
     * 2000. An empty key resets the list to the ten defaults.
     */
    public void loadFetchWarnings(Properties mprops) {
        String patterns = (String) mprops.get("database.fetch.warnings");

        if (!StringUtils.isEmptyString(patterns)) {
            String[] lists = patterns.split(",");

            if (lists.length > 0) {
                fetchWarnings.clear();
            }
            for (int loop = 0; loop < lists.length; ++loop) {
                try {
                    fetchWarnings.add(Integer.parseInt(lists[loop].trim()));

                } catch (Exception e) {
                }
            }
        } else {
            // clear previous warning
            fetchWarnings.clear();
            fetchWarnings.add(100000);
            fetchWarnings.add(200000);
            fetchWarnings.add(300000);
            fetchWarnings.add(400000);
            fetchWarnings.add(500000);
            fetchWarnings.add(600000);
            fetchWarnings.add(700000);
            fetchWarnings.add(800000);
            fetchWarnings.add(900000);
            fetchWarnings.add(1000000);
        }
    }

    public List getFetchWarnings() {
        return this.fetchWarnings;
    }

    /**
     * Replaces the list reference; later reads and the snapshot map use the given list.
     */
    public void setFetchWarnings(List warnings) {
        this.fetchWarnings = warnings;
    }

    /**
     * LinkedHashMap keeps keys in insertion order: app, vm, config, configProp, userKey, created.
     * configProp is the loaded Properties object itself, and created is the current time in
     * milliseconds.
     */
    public Map toConfigMap() {
        Map root = new LinkedHashMap();
        root.put("app", appInfoMap());
        root.put("vm", vmInfoMap());
        root.put("config", configSnapshotMap());
        root.put("configProp", config);
        root.put("userKey", getUserKey());
        root.put("created", System.currentTimeMillis());

        return root;
    }

    private Map appInfoMap() {
        Map map = new LinkedHashMap();
        map.put("user.key", getUserKey());
        map.put("agent.type", getAgentType());
        map.put("app.type", getAppType());
        map.put("agent.short.version", VersionInfo.getInstance().getMonitoringVersion());
        map.put("agent.version", VersionInfo.getInstance().getVersion());
        map.put("agent.release.version", VersionInfo.getInstance().getReleaseVersion());
        map.put("app.name", getApplicationName());
        map.put("hostname", HostInfo.getHostName());
        map.put("ip", getAgentIp());
        map.put("port", getAgentPort());
        map.put("instance.id", getInstanceId());
        map.put("compress.type", getCompressType());
        return map;
    }

    /**
     * Builds and collects a new JvmInfo on every call, so the values reflect the moment the map is
     * built.
     */
    private Map vmInfoMap() {
        Map map = new LinkedHashMap();
        map.put("agentPath", configDir);
        map.put("agentVersion", VersionInfo.getInstance().getMonitoringVersion());
        map.put("javaVendor", System.getProperty("java.vendor"));
        map.put("javaVersion", System.getProperty("java.version"));

        JvmInfo jvmInfo = new JvmInfo();
        jvmInfo.collect();
        map.put("javaPid", jvmInfo.getJavaPid());

        map.put("javaBootClassPath", jvmInfo.getBootClassPath());
        map.put("javaClassPath", jvmInfo.getClassPath());
        map.put("javaInputArguments", jvmInfo.getInputArguments());
        map.put("javaLibraryPath", jvmInfo.getLibraryPath());
        map.put("javaSystemProperties", jvmInfo.getSystemProperties());

        map.put("osArch", jvmInfo.getOsArch());
        map.put("osProcessors", jvmInfo.getOsProcessors());
        map.put("osName", jvmInfo.getOsName());
        map.put("osVersion", jvmInfo.getOsVersion());
        map.put("osEnv", jvmInfo.getOsEnvironment());
        return map;
    }

    public String getAgentIp() {
        return agentIp;
    }

    /**
     * Replaces the resolved address with HostInfo's default, which drops any configured
     * khan.agent.ip.
     */
    public String refreshAgentIp() {
        this.agentIp = HostInfo.getDefaultIp();
        return this.agentIp;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Some booleans are reported as 1 or 0 and others as true or false. apdex is turned back into
     * seconds: 0.5 becomes 500 ms and then 0.5 again. reloadConfig compares an incoming map with
     * this one, so key names and value types matter.
     */
    private Map configSnapshotMap() {
        Map result = new LinkedHashMap();

        if (configListener != null) {
            result.put("last.modified", configListener.getLastModified());
        } else {
            result.put("last.modified", -1);
        }
        result.put("apdex.threshold", this.getApdexThresholdMillis() / 1000.0);
        result.put("sql.capture.enabled", (sqlCaptureEnabled) ? 1 : 0);
        result.put("transaction.trace.enabled", (this.isTransactionTraceEnabled()) ? 1 : 0);
        result.put("transaction.trace.threshold", (double) this.getTransactionTraceThreshold());
        result.put("transaction.trace.sql.parameterize", (this.isSqlParameterize()) ? 1 : 0);
        result.put("transaction.trace.sql.stacktrace.threshold", (double) this.getSqlStacktraceThreshold());
        result.put("transaction.trace.sampling.interval", samplingInterval);
        result.put("user.charset.encoding", this.getCharsetEncoding());
        result.put("user.interceptor.file", this.getUserInterceptorFile());
        result.put("user.interceptors", toKeyValueList(this.getEnvInterceptors()));
        result.put("database.fetch.warnings", this.fetchWarnings);
        result.put("database.conn_leak.warning", (connLeakWarning) ? 1 : 0);
        result.put("user.tracking.mode", userTrackingMode);
        result.put("enable.tid.header", tidHeaderEnabled);
        result.put("enable.filter.interceptor", filterInterceptorEnabled);
        result.put("enable.ibatis.interceptor", ibatisInterceptorEnabled);
        result.put("enable.mybatis.interceptor", mybatisInterceptorEnabled);
        result.put("enable.http.interceptor", httpInterceptorEnabled);
        result.put("traffic.control.enabled", (trafficControlEnabled) ? 1 : 0);
        result.put("database.pool.stat.enabled", poolStatEnabled);
        result.put("database.pool.stat.include.patterns", poolStatIncludeStrings);
        result.put("database.pool.stat.exclude.patterns", poolStatExcludeStrings);
        result.put("jndiLookupEnabled", jndiLookupEnabled);
        result.put("khan.session.manager.enabled", sessionManagerEnabled);
        result.put("active.session.count.enabled", activeSessionCountEnabled);
        List patternList = new ArrayList();
        for (Iterator iter = trafficControlPatterns.iterator(); iter.hasNext(); ) {
            TrafficControlConfig config = (TrafficControlConfig) iter.next();
            // Each traffic pattern is rendered as pattern.*,max, so /api with a limit of 10
            // becomes /api.*,10.
            patternList.add(config.getPattern() + ".*," + config.getMaxCount());
        }
        result.put("traffic.control.pattern", patternList);

        return result;
    }

    /**
     * Loads the file named by configDir plus the interceptor file name. An empty file or an
     * IOException leaves envInterceptors untouched, while a non-empty file replaces it as a whole.
     */
    private void loadUserInterceptorFile() {
        String filename = configDir + File.separator + getUserInterceptorFile();
        Properties properties = null;

        try {
            properties = Utils.loadProperties(new File(filename));
            if (properties == null || properties.isEmpty()) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("User Interceptor File: '" + filename + "' is empty. No User interceptor defined.");
                }
                return;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("User Interceptor File: " + filename);
            }
            setEnvInterceptors(properties);

        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("User Interceptor File: " + filename + " not found.");
            }
        }
    }

    /**
     * A non-empty interceptors key in the config file wins over the KHAN_INTERCEPTORS value.
     * Entries are separated by ;, so a=1;b=2 gives a=1 and b=2. Each entry is put into
     * envInterceptors and overrides a file entry with the same name.
     */
    private void loadEnvInterceptors(Properties props) {
        String envInterceptors = SystemProperties.getProperty("KHAN_INTERCEPTORS");
        String interceptors = props.getProperty("interceptors");

        if (!StringUtils.isEmptyString(interceptors)) {
            envInterceptors = interceptors;
        }

        try {
            LOG.info("No user interceptor environment(KHAN_INTERCEPTORS) defined");

            if (StringUtils.isEmptyString(envInterceptors)) {
                return;
            }

            if (this.envInterceptors == null) {
                this.envInterceptors = new Properties();
            }
            LOG.info("Define user interceptor from environment(KHAN_INTERCEPTORS) : " + envInterceptors);

            Properties interceptor = parseDelimitedProperties(envInterceptors, ";");
            Set propNames = interceptor.stringPropertyNames();
            for (Iterator iter = propNames.iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                this.envInterceptors.put(name, interceptor.get(name));
            }
        } catch (Exception ex) {
            LOG.error("Can't add user interceptors from environment", ex);
        }
    }

    /**
     * Turns each delimiter into a newline and lets Properties.load parse the lines. replaceAll
     * treats delim as a regex, which for ; matches the literal character.
     */
    private Properties parseDelimitedProperties(String input, String delim) throws IOException {
        Properties props = new Properties();
        props.load(new StringReader(input.replaceAll(delim, "\n")));

        return props;
    }

    /**
     * Returns null rather than an empty list when nothing is defined. The order follows the
     * Properties hash table and is not fixed.
     */
    private List toKeyValueList(Properties props) {
        if (props == null || props.isEmpty()) {
            return null;
        }

        List result = new ArrayList();
        for (Iterator iter = props.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            result.add(key + "=" + value);
        }

        return result;
    }

    public boolean isFilterInterceptorEnabled() {
        return this.filterInterceptorEnabled;
    }

    public boolean isIbatisInterceptorEnabled() {
        return this.ibatisInterceptorEnabled;
    }

    public boolean isMybatisInterceptorEnabled() {
        return this.mybatisInterceptorEnabled;
    }

    public boolean isHttpInterceptorEnabled() {
        return this.httpInterceptorEnabled;
    }

    /* ############################ */
    // Agent 시작 정보를 저장
    /* ############################ */

    public void saveAgentInfoForHost() {
        // Writes the current agent id together with AgentDefaults.AGENT_ENABLED, not the
        // agentEnabled field that updateAgentInfo writes.
        saveAgentInfo("" + getAgentId(), AgentDefaults.AGENT_ENABLED);
    }

    /**
     * A null enable falls back to the default. Write failures are only logged, so the agent keeps
     * running with the info in memory.
     */
    public void saveAgentInfo(String id, Boolean enable) {
        if (enable == null) {
            enable = AgentDefaults.AGENT_ENABLED;
        }

        Properties prop = new Properties();
        prop.setProperty("agent.id", id);
        prop.setProperty("agent.enabled", enable.toString());

        // Kept next to the config file.
        String filename = configDir + File.separator + "khan-agent.info";
        try {
            Utils.saveProperties(prop, filename);
            if (LOG.isInfoEnabled()) {
                LOG.info("Agent info successfully saved at " + filename);
            }
        } catch (Throwable t) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Unable to write the agent info at " + filename + ". Exception: " + t.getMessage() + "KHAN Agent will continue to work keeping agent info in memory");
            }
        }
    }


    public void updateAgentInfo() {
        saveAgentInfo(this.agentId + "", this.agentEnabled);

        if (LOG.isInfoEnabled()) {
            LOG.info("khan-agent.info updated");
        }
    }

    /**
     * Works only on the info file beside the config file; when that file is absent, a warning is
     * logged.
     */
    public void deleteAgentInfo() {
        File file = new File(configDir + File.separator + "khan-agent.info");

        if (file.exists()) {
            try {
                file.delete();

                if (LOG.isInfoEnabled()) {
                    LOG.info("khan-agent.info deleted successfully.");
                }
            } catch (Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to delete khan-agent.info");
                }
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn("khan-agent.info not exists.");
            }
        }
    }


    /**
     * Any Throwable from the listener is logged here and does not reach the caller.
     */
    public void runConfigListener() {
        if (configListener != null) {
            try {
                configListener.execute();
            } catch (Throwable t) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("Unable to execute configListener. Exception: " + t.getMessage());
                }
            }
        }
    }

    /**
     * Passes reload to the listener only when it differs from the current snapshot and its
     * last.modified is strictly newer. Both maps must hold a Number under last.modified. Example:
     * a current value of 1000 and a reload value of 2000 triggers an update; equal times do not.
     */
    public void reloadConfig(Map reload) {
        Map initMap = configSnapshotMap();

        if (!reload.equals(initMap) && ((Number) initMap.get("last.modified")).longValue() < ((Number) reload.get("last.modified")).longValue()) {
            configListener.updateConfigFile(reload);
        }
    }

    public String getKhanServerUrl() {
        if (!HostValidator.isValid(khanHost) && !khanHost.startsWith("http") && !khanHost.startsWith("ws")) {
            String decodedHost = StringUtils.base64Decode(khanHost);

            if (StringUtils.containsUnassignedChar(decodedHost)) {
                return khanHost;
            } else {
                return decodedHost;
            }

        } else {
            if (khanHost.startsWith("http")) {
                khanHost = khanHost.replaceFirst("http", "ws");
            }
            return khanHost;
        }
    }

    /**
     * Called on every placeholder pass as well as during host loading, so a khan.agent.ip that is
     * not local logs its error each time.
     */
    private String resolveAgentIp(String configAgentIp) {
        String addr = null;
        if (StringUtils.isEmptyString(configAgentIp)) {
            addr = HostInfo.getDefaultIp();
        } else {
            // 설정한 IP가 현재 머신에 바인딩된 실제 IP인지 확인한다.
            if (HostInfo.isLocalAddress(configAgentIp)) {
                addr = configAgentIp;
            } else {
                if (LOG.isErrorEnabled()) {
                    LOG.error("khan.agent.ip(" + configAgentIp + ") is not valid ip address of this machine.");
                }
                // set default address.
                addr = HostInfo.getDefaultIp();
                if (LOG.isErrorEnabled()) {
                    LOG.error("set agent's ip address to default ip : " + addr);
                }
            }
        }
        return addr;
    }

    public int getKhanPort() {
        return this.khanPort;
    }


    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public boolean isWithoutServer() {
        return this.withoutServer;
    }

    public int getAgentId() {
        return agentId;
    }

    public void setAgentId(int agentId) {
        this.agentId = agentId;
    }

    public String getUserInterceptorFile() {
        return userInterceptorFile;
    }

    public void setUserInterceptorFile(String userInterceptorFile) {
        this.userInterceptorFile = userInterceptorFile;
    }

    public String getCharsetEncoding() {
        return charsetEncoding;
    }

    public void setCharsetEncoding(String charsetEncoding) {
        this.charsetEncoding = charsetEncoding;
    }

    public Properties getEnvInterceptors() {
        return envInterceptors;
    }

    public void setEnvInterceptors(Properties envInterceptors) {
        this.envInterceptors = envInterceptors;
    }

    public Map getPatternValues() {
        return patternValues;
    }

    /**
     * Splits on |, which is escaped because split takes a regex: a|b|c gives [a, b, c]. A null
     * value leaves the map unchanged, and a repeated pattern replaces its old list.
     */
    public void putPatternValues(Pattern pattern, String values) {
        if (values != null) {
            patternValues.put(pattern, Arrays.asList(values.split("\\|")));
        }
    }

    public File getHomeDir() {
        return homeDir;
    }

    public String[] getIncludePackages() {
        return includePackages;
    }

    public String[] getExcludeUrlSuffixes() {
        return excludeUrlSuffixes;
    }

    public boolean isExcludeUrlSuffixExclude() {
        return excludeUrlSuffixExclude;
    }

    /**
     * A fixed package name, not read from the config file.
     */
    public String getBasePackage() {
        return "com.bradarex.khan.agent";
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getAgentType() {
        return agentType;
    }

    /**
     * The configured name, which may be a value other than snappy or lzw.
     */
    public String getCompressTypeName() {
        return compressType;
    }

    /**
     * The wire code paired with the name: 1 or 2.
     */
    public byte getCompressType() {
        return compressTypeCode;
    }

    public float getSqlStacktraceThreshold() {
        return sqlStacktraceThreshold;
    }

    /**
     * Example: an apdex.threshold of 0.5 returns 500.
     */
    public float getApdexThresholdMillis() {
        // apdex.threshold의 단위가 초(sec)이므로 밀리초(ms) 단위로 변경한다.
        return apdexThreshold * 1000;
    }

    public int getAgentPort() {
        return agentPort;
    }

    public boolean isTransactionTraceEnabled() {
        return transactionTraceEnabled;
    }

    public float getTransactionTraceThreshold() {
        return transactionTraceThreshold;
    }

    public boolean isTraceUnderDetailEnabled() {
        return traceUnderDetailEnabled;
    }

    public int getMaxTraceLine() {
        return maxTraceLine;
    }

    public boolean isSqlParameterize() {
        return sqlParameterize;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public boolean isConnLeakWarning() {
        return this.connLeakWarning;
    }

    public boolean isJndiLookupEnabled() {
        return this.jndiLookupEnabled;
    }

    public void setConnLeakWarning(boolean isEnabled) {
        connLeakWarning = isEnabled;
    }

    public boolean isPoolStatEnabled() {
        return poolStatEnabled;
    }

    public boolean isActiveUserCountFirstRequest() {
        return activeUserCountFirstRequest;
    }

    public void setActiveUserCountFirstRequest(boolean activeUserCountFirstRequest) {
        this.activeUserCountFirstRequest = activeUserCountFirstRequest;
    }

    /**
     * Returns the pattern texts from the file. The compiled forms come from
     * getExcludeUrlCompiledPatterns, and after the SystemProperties override the two may differ.
     */
    public List getExcludeUrlPatterns() {
        return this.excludeUrlPatternStrings;
    }

    public List getExcludeUrlCompiledPatterns() {
        return this.excludeUrlPatterns;
    }

    public List getExcludeUserAgentPatterns() {
        return this.excludeUserAgentPatterns;
    }

    /**
     * Text forms, index-aligned with getErrorPagePatterns.
     */
    public List getErrorPageUrlPatterns() {
        return this.errorPageUrlStrings;
    }

    /**
     * Compiled forms used for matching.
     */
    public List getErrorPagePatterns() {
        return this.errorPageUrlPatterns;
    }

    public boolean isSessionManagerEnabled() {
        return sessionManagerEnabled;
    }

    public boolean isActiveSessionCountEnabled() {
        return activeSessionCountEnabled;
    }

    public boolean isUbtCheckEnabled() {
        return ubtCheckEnabled;
    }

    public void setUbtCheckEnabled(boolean ubtCheckEnabled) {
        this.ubtCheckEnabled = ubtCheckEnabled;
    }

    public String getUbtCheckType() {
        return ubtCheckType;
    }

    public void setUbtCheckType(String ubtCheckType) {
        this.ubtCheckType = ubtCheckType;
    }

    public int getUbtCheckUserCount() {
        return ubtCheckUserCount;
    }

    public void setUbtCheckUserCount(int ubtCheckUserCount) {
        this.ubtCheckUserCount = ubtCheckUserCount;
    }

    public int getUbtCheckTimeInterval() {
        return ubtCheckTimeInterval;
    }

    public void setUbtCheckTimeInterval(int ubtCheckTimeInterval) {
        this.ubtCheckTimeInterval = ubtCheckTimeInterval;
    }

    public int getUbtCheckAlertDupPrevent() {
        return ubtCheckAlertDupPrevent;
    }

    public void setUbtCheckAlertDupPrevent(int ubtCheckAlertDupPrevent) {
        this.ubtCheckAlertDupPrevent = ubtCheckAlertDupPrevent;
    }

    public boolean isExceptionViewEnabled() {
        return exceptionViewEnabled;
    }

    public boolean isExternalHttpErrorViewEnabled() {
        return externalHttpErrorViewEnabled;
    }

    public List getExternalHttpErrorCodes() {
        return externalHttpErrorCodes;
    }

    public List getTraceHeaderKeys() {
        return traceHeaderKeys;
    }

    public List getTraceCookieKeys() {
        return traceCookieKeys;
    }

    public List getTraceSessionKeys() {
        return traceSessionKeys;
    }

    /**
     * Replaces the list reference; a later loadSettings clears and refills whatever list is held
     * then.
     */
    public void setTraceSessionKeys(List keys) {
        this.traceSessionKeys = keys;
    }

    public boolean isAuditLogEnabled() {
        return auditLogEnabled;
    }

    public String getAuditLogDir() {
        return auditLogDir;
    }

    public String getAuditLogFilename() {
        return auditLogFilename;
    }

    public String getAuditLogPolicies() {
        return auditLogPolicies;
    }

    public String getAuditLogBackups() {
        return auditLogBackups;
    }

    public boolean isTraceHeaderEnabled() {
        return traceHeaderEnabled;
    }

    public boolean isTraceCookieEnabled() {
        return traceCookieEnabled;
    }

    public boolean isTraceSessionEnabled() {
        return traceSessionEnabled;
    }

    public List getTraceParameterKeys() {
        return traceParameterKeys;
    }
}
