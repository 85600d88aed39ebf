/*
 * Holds the open and maximum file-descriptor counts and writes them as a JSON array [open, max],
 * or [] when the open count is zero.
 */
package com.bradarex.khan.agent.jvm;

import com.bradarex.khan.agent.org.json.simple.JSONArray;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileDescriptorStats implements JSONStreamAware {
    public final static List EMPTY_LIST = new ArrayList(0);

    private long maxFileDescriptorCount = 0l;
    private long openFileDescriptorCount = 0l;

    public FileDescriptorStats() {
    }

    /**
     * The arguments come as max then open, the reverse of the JSON output order.
     */
    public FileDescriptorStats(long max, long open) {
        this.maxFileDescriptorCount = max;
        this.openFileDescriptorCount = open;
    }

    public long getMaxFileDescriptorCount() {
        return maxFileDescriptorCount;
    }

    public void setMaxFileDescriptorCount(long maxFileDescriptorCount) {
        this.maxFileDescriptorCount = maxFileDescriptorCount;
    }

    public long getOpenFileDescriptorCount() {
        return openFileDescriptorCount;
    }

    public void setOpenFileDescriptorCount(long openFileDescriptorCount) {
        this.openFileDescriptorCount = openFileDescriptorCount;
    }

    @Override
    public void writeJSONString(Writer writer) throws IOException {
        List list = null;
        // Only the open count is tested, so a set maximum with a zero open count still gives [].
        if (openFileDescriptorCount == 0l) {
            list = EMPTY_LIST;
        } else {
            list = Arrays.asList(new Number[]{openFileDescriptorCount, maxFileDescriptorCount});
        }
        JSONArray.writeJSONString(list, writer);
    }

}
