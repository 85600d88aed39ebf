/*
 * Keeps an AgentConfig in step with its properties file on disk. The constructor records the
 * file's modification time. Each execute call compares the file's current time stamp against it
 * and, when the file is newer, reloads the properties into the config and stores the new stamp.
 * updateConfigFile rewrites chosen keys in the file, reloads, and also advances the stored stamp,
 * so the next execute does not load the same change twice.
 */
package com.bradarex.khan.agent.config;

import com.bradarex.khan.agent.logging.LoggerFactory2;
import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class AgentConfigListener {
    private Logger2 LOG = LoggerFactory2.getLogger();
    private static String CLZ_NAME = "[AgentConfigListener]";


    private AgentConfig agentConfig;
    private File configFile;
    private long lastModified;

    public AgentConfigListener(AgentConfig config) {
        this.agentConfig = config;

        String configDir = this.agentConfig.getConfigDir();
        String configPath = configDir + File.separator + agentConfig.getConfigFileName();
        configFile = new File(configPath);

        // Taking the stamp here means the file as it stands now is not reloaded by the first
        // execute, only a later change. A missing file gives 0, so a file created afterwards
        // counts as changed.
        this.lastModified = configFile.lastModified();

        if (LOG.isInfoEnabled()) {
            LOG.info(CLZ_NAME + " Configuration listener initialized successfully.");
        }
    }

    public void execute() throws IOException {
        // The test is strictly greater, so a rewrite that keeps the same time stamp is not seen as
        // a change.
        if (this.configFile.lastModified() > lastModified) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(this.configFile.getAbsolutePath() + " last modified at " + lastModified + " " + "ms");
            }
            reload();
            this.lastModified = configFile.lastModified();

            if(LOG.isInfoEnabled()) LOG.info("Updated agent config will be send to server.");

        }
    }

    private void reload() throws IOException {
        Properties properties = Utils.loadProperties(this.configFile);
        // A null or empty property set leaves the config as it was and only logs a warning.
        if (properties != null && !properties.isEmpty()) {
            // update local config object.
            this.agentConfig.loadHostAndPort(properties);
            this.agentConfig.loadSettings(properties);

            if (LOG.isInfoEnabled()) {
                LOG.info(CLZ_NAME + " config file updated successfully. file=" + this.configFile.getAbsolutePath());
                LOG.info(CLZ_NAME + " property=", properties);
            }
        } else {
            if (LOG.isWarnEnabled()) {
                LOG.warn(CLZ_NAME + " config file not found =" + this.configFile.getAbsolutePath());
            }
        }
    }

    /**
     * Copies the file line by line and replaces the value of each key found in map. Comments,
     * lines without '=' and keys not in map are kept as they were. Example: with map {port=9000},
     * "port=8080" becomes "port=9000", while "# port=1" stays. Keys are compared exactly as
     * written before the first '=', with no trimming, so "port =8080" is not matched. Any error,
     * including a missing file, is logged and swallowed.
     */
    public void updateConfigFile(Map map) {
        try {
            BufferedReader br = new BufferedReader(new FileReader(this.configFile));
            StringBuffer sb = new StringBuffer();

            String line;
            try {
                while ((line = br.readLine()) != null) {
                    // Only the text before the first '=' is the key, so for "a=b=c" the whole
                    // "b=c" is replaced by the new value.
                    String key = line.split("=")[0];
                    if (line.startsWith("#") || !line.contains("=") || !map.containsKey(key)) {
                        sb.append(line);
                    } else {
                        sb.append(key + "=" + map.get(key).toString());
                    }
                    // Each line is written back with "\n", so the file ends with a newline and any
                    // "\r\n" endings become "\n".
                    sb.append("\n");
                }
            } finally {
                br.close();
            }

            // FileWriter empties the file before writing. This is why the whole content is built
            // in sb first and the reader is closed before this point.
            BufferedWriter bw = new BufferedWriter(new FileWriter(this.configFile));
            try {
                bw.write(sb.toString());
            } finally {
                bw.close();
            }

            reload();

            // The stamp is advanced after this object's own write, so execute does not treat the
            // write as an outside change.
            this.lastModified = this.configFile.lastModified();
        } catch (Throwable e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Exception : ", e);
            }
        }
    }

    public long getLastModified() {
        return lastModified;
    }
}
