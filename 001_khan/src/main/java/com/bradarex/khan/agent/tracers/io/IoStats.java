/*
 * Accumulates byte counts and elapsed milliseconds for reads and writes on one socket, filled in
 * by the monitored stream wrappers.
 */
package com.bradarex.khan.agent.tracers.io;

public class IoStats {

    private long readBytes;
    private long readTime;
    private long writeBytes;
    private long writeTime;
    /**
     * Set by IoMonitor when the record is created.
     */
    private String label;

    /**
     * bytes and millis are added as given, with no range check.
     */
    public void addRead(long bytes, long millis) {
        readBytes += bytes;
        readTime += millis;
    }

    /**
     * Adds the written byte count and elapsed milliseconds as given, like addRead; the totals only
     * grow unless a setter overwrites them.
     */
    public void addWrite(long bytes, long millis) {
        writeBytes += bytes;
        writeTime += millis;
    }

    /**
     * Formats as "[INPUT: readBytes, readTime] [OUTPUT: writeBytes, writeTime]"; for example, 300
     * bytes read in 4 ms with nothing written gives "[INPUT: 300, 4] [OUTPUT: 0, 0]".
     */
    public String toString() {
        StringBuffer b = new StringBuffer();

        b.append("[INPUT: ").append(readBytes).append(", ").append(readTime).append("] ");
        b.append("[OUTPUT: ").append(writeBytes).append(", ").append(writeTime).append("]");

        return b.toString();

    }

    public long getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    public long getWriteTime() {
        return writeTime;
    }

    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
