/*
 * Wraps a socket's output stream and passes calls through, adding the bytes written and the
 * milliseconds spent on each write to the socket's shared IoStats from IoMonitor.
 */
package com.bradarex.khan.agent.tracers.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class MonitoredOutputStream extends OutputStream {

    private IoStats stats;
    private OutputStream outputStream;

    public MonitoredOutputStream(Socket socket, OutputStream outputStream) {
        this.outputStream = outputStream;
        this.stats = IoMonitor.getInstance().getSocketStats(socket);
    }

    public void close() throws IOException {
        outputStream.close();
    }

    public boolean equals(Object obj) {
        return outputStream.equals(obj);
    }

    public void flush() throws IOException {
        outputStream.flush();
    }

    public int hashCode() {
        return outputStream.hashCode();
    }

    public String toString() {
        return outputStream.toString();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        long s = System.currentTimeMillis();
        outputStream.write(b, off, len);
        long e = System.currentTimeMillis();

        // Counts len, the requested length; if the write throws, this line is not reached and
        // nothing is recorded.
        stats.addWrite(len, e - s);
    }

    public void write(byte[] b) throws IOException {
        long s = System.currentTimeMillis();
        // Calls the wrapped stream directly, because OutputStream's default write(byte[]) would
        // route through write(b, off, len) here and record the bytes twice.
        outputStream.write(b);
        long e = System.currentTimeMillis();

        stats.addWrite(b.length, e - s);
    }

    public void write(int b) throws IOException {
        long s = System.currentTimeMillis();
        outputStream.write(b);
        long e = System.currentTimeMillis();

        stats.addWrite(1, e - s);
    }
}
