package com.bradarex.khan.agent.logging;

import com.bradarex.khan.agent.org.pmw.tinylog.Logger;
import com.bradarex.khan.agent.org.pmw.tinylog.labelers.CountLabeler;
import com.bradarex.khan.agent.org.pmw.tinylog.labelers.Labeler;
import com.bradarex.khan.agent.org.pmw.tinylog.labelers.TimestampLabeler;
import com.bradarex.khan.agent.org.pmw.tinylog.policies.DailyPolicy;
import com.bradarex.khan.agent.org.pmw.tinylog.policies.Policy;
import com.bradarex.khan.agent.org.pmw.tinylog.policies.SizePolicy;
import com.bradarex.khan.agent.org.pmw.tinylog.policies.StartupPolicy;
import com.bradarex.khan.agent.org.pmw.tinylog.writers.RollingFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The audit log (audit.log.* settings): one JSON text per line in its own file, apart from the
 * agent log.
 */
public class AuditLogManager {

    private static final Pattern DATE = Pattern.compile("[-_.]?\\{date:\\s*([^}]*)\\}");

    /**
     * fileName may hold "{date: pattern}", e.g. "audit-{date: yyyy-MM-dd}.log": the date then goes
     * into the name by tinylog's timestamp labeler ("audit.2024-01-31.log"). policies is a comma
     * list of "daily: HH:mm", "size: bytes" and "startup". A non-numeric backups keeps 3.
     */
    public static void configure(String dir, String fileName, String policies, String backups) {
        Labeler labeler = new CountLabeler();
        Matcher m = DATE.matcher(fileName);
        if (m.find()) {
            labeler = new TimestampLabeler(m.group(1).trim());
            fileName = m.replaceFirst("");
        }
        int count = 3;
        try {
            count = Integer.parseInt(backups.trim());
        } catch (NumberFormatException e) {
        }
        RollingFileWriter writer = new RollingFileWriter(new File(dir, fileName).getPath(), count, labeler, parsePolicies(policies));
        LoggerFactory2.setAuditWriter(writer);
    }

    private static Policy[] parsePolicies(String policies) {
        List<Policy> list = new ArrayList<Policy>();
        for (String part : policies.split(",")) {
            String[] kv = part.split(":", 2);
            String name = kv[0].trim();
            String arg = kv.length > 1 ? kv[1].trim() : "";
            if (name.equals("daily")) {
                String[] hm = (arg.length() == 0 ? "00:00" : arg).split(":");
                list.add(new DailyPolicy(Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim())));
            } else if (name.equals("size")) {
                list.add(new SizePolicy(Long.parseLong(arg)));
            } else if (name.equals("startup")) {
                list.add(new StartupPolicy());
            }
        }
        return list.toArray(new Policy[list.size()]);
    }

    public static void info(String json) {
        // Written from this class, so only the audit writer takes it. Braces in the JSON stay as
        // they are.
        Logger.info((Object) json);
    }
}
