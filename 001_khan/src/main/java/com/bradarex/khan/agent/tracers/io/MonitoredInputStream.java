/*
 * Wraps a socket's input stream and passes every call through to it, while the three read methods
 * add the bytes returned and the time spent to the socket's shared IoStats.
 */
package com.bradarex.khan.agent.tracers.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class MonitoredInputStream extends InputStream {

    private IoStats stats;
    private InputStream inputStream;

    public MonitoredInputStream(Socket socket, InputStream inputStream) {
        this.inputStream = inputStream;
        // The IoStats is looked up once here, and created if the socket has none, so all reads
        // update the same object.
        this.stats = IoMonitor.getInstance().getSocketStats(socket);
    }

    public int available() throws IOException {
        return inputStream.available();
    }

    public void close() throws IOException {
        inputStream.close();
    }

    public boolean equals(Object obj) {
        return inputStream.equals(obj);
    }

    public int hashCode() {
        return inputStream.hashCode();
    }

    public void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    public boolean markSupported() {
        return inputStream.markSupported();
    }

    public int read() throws IOException {
        // Elapsed time comes from millisecond clock readings, so a read that finishes within the
        // same millisecond adds 0 ms.
        long s = System.currentTimeMillis();
        int r = inputStream.read();
        long e = System.currentTimeMillis();

        // -1 at end of stream adds no byte.
        stats.addRead(r < 0 ? 0 : 1, e - s);

        return r;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        long s = System.currentTimeMillis();
        int r = inputStream.read(b, off, len);
        long e = System.currentTimeMillis();

        // A call that returns 300 adds 300 bytes; end of stream (-1) adds no bytes but still adds
        // the time spent waiting.
        stats.addRead(r < 0 ? 0 : r, e - s);

        return r;

    }

    public int read(byte[] b) throws IOException {
        long s = System.currentTimeMillis();
        // Calls the wrapped stream's read(byte[]) directly; InputStream's default would route
        // through read(b, off, len) here and count the bytes twice.
        int r = inputStream.read(b);
        long e = System.currentTimeMillis();

        stats.addRead(r < 0 ? 0 : r, e - s);

        return r;
    }

    public void reset() throws IOException {
        inputStream.reset();
    }

    /**
     * Skipped bytes are not counted.
     */
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    public String toString() {
        return inputStream.toString();
    }
}
