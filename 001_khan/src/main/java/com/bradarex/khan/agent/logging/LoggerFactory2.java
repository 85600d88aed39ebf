package com.bradarex.khan.agent.logging;

import com.bradarex.khan.agent.org.pmw.tinylog.Configurator;
import com.bradarex.khan.agent.org.pmw.tinylog.Level;
import com.bradarex.khan.agent.org.pmw.tinylog.policies.SizePolicy;
import com.bradarex.khan.agent.org.pmw.tinylog.writers.RollingFileWriter;

import java.io.File;

/**
 * Hands out the agent logger. Until configure is called, tinylog's own default (console, INFO)
 * applies.
 */
public class LoggerFactory2 {

    private static final Logger2 LOGGER = new Logger2();

    static final String PATTERN = "{date:yyyy-MM-dd HH:mm:ss.SSS} [{thread}] {level} {class}.{method}() - {message}";

    private static AuditFilterWriter agentWriter;
    private static Level agentLevel = Level.INFO;
    private static AuditFilterWriter auditWriter;

    public static Logger2 getLogger() {
        return LOGGER;
    }

    /**
     * The agent log rolls to a new file once it passes rotateBytes, keeping backups old files.
     */
    public static synchronized void configure(String dir, String file, Level level, int backups, long rotateBytes) {
        RollingFileWriter writer = new RollingFileWriter(new File(dir, file).getPath(), backups, new SizePolicy(rotateBytes));
        agentWriter = new AuditFilterWriter(writer, false);
        agentLevel = level;
        activate();
    }

    static synchronized void setAuditWriter(RollingFileWriter writer) {
        auditWriter = new AuditFilterWriter(writer, true);
        activate();
    }

    /**
     * tinylog 1 keeps one configuration for the JVM, so both files are its writers. Each one
     * drops the other's entries, and audit entries pass at INFO whatever the agent level.
     */
    private static void activate() {
        Configurator configurator = Configurator.defaultConfig().level(agentLevel);
        if (agentWriter != null) {
            configurator.writer(agentWriter, agentLevel, PATTERN);
        }
        if (auditWriter != null) {
            configurator.addWriter(auditWriter, Level.INFO, "{message}");
            configurator.level(AuditLogManager.class.getName(), Level.INFO);
        }
        configurator.activate();
    }
}
