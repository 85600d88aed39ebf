/*
 * Wraps a tinylog writer and forwards each entry only if its source class matches the chosen side,
 * audit or non-audit. init, flush and close delegate to the wrapped writer unchanged.
 */
package com.bradarex.khan.agent.logging;

import com.bradarex.khan.agent.org.pmw.tinylog.Configuration;
import com.bradarex.khan.agent.org.pmw.tinylog.LogEntry;
import com.bradarex.khan.agent.org.pmw.tinylog.writers.LogEntryValue;
import com.bradarex.khan.agent.org.pmw.tinylog.writers.Writer;

import java.util.EnumSet;
import java.util.Set;

/**
 * Passes to its file only the entries written by AuditLogManager (audit) or only the others.
 */
class AuditFilterWriter implements Writer {

    private final Writer target;
    private final boolean audit;

    AuditFilterWriter(Writer target, boolean audit) {
        this.target = target;
        this.audit = audit;
    }

    public Set<LogEntryValue> getRequiredLogEntryValues() {
        // Adds CLASS to what the wrapped writer needs, because write decides by
        // logEntry.getClassName().
        Set<LogEntryValue> values = EnumSet.copyOf(target.getRequiredLogEntryValues());
        values.add(LogEntryValue.CLASS);
        return values;
    }

    public void init(Configuration configuration) throws Exception {
        target.init(configuration);
    }

    public void write(LogEntry logEntry) throws Exception {
        // With audit true, only entries from AuditLogManager pass. With audit false, all other
        // entries pass. For example, a KhanAgent log line compares false, so it reaches only the
        // writer created with audit false.
        if (AuditLogManager.class.getName().equals(logEntry.getClassName()) == audit) {
            target.write(logEntry);
        }
    }

    public void flush() throws Exception {
        target.flush();
    }

    public void close() throws Exception {
        target.close();
    }
}
