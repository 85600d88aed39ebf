/*
 * Tracks open file streams and sockets in one weak map from each stream or socket to its record: a
 * FileIoInfo for file streams and an IoStats for sockets. The static hooks hand their arguments to
 * the shared instance. MonitoredInputStream and MonitoredOutputStream fetch a socket's IoStats
 * through getSocketStats and add byte counts and times to it. When started as a thread, it logs
 * every entry at debug level every ten seconds. Entries leave the map when their key is garbage
 * collected or when closeSocket removes them.
 */
package com.bradarex.khan.agent.tracers.io;

import com.bradarex.khan.agent.logging.Logger2;
import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IoMonitor extends Thread {

    private static Logger2 LOG = LoggerFactory2.getLogger();

    /**
     * Keys are held weakly, so an entry disappears once its stream or socket is no longer
     * reachable elsewhere; the synchronized wrapper serializes single calls on the map.
     */
    private Map resources;
    private static IoMonitor instance = new IoMonitor();

    public static IoMonitor getInstance() {
        if (instance == null) instance = new IoMonitor();
        return instance;
    }

    public static void openInputFile(FileInputStream inputStream, File file) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>> open file=" + file);
        }

        IoMonitor.getInstance().recordFileInput(inputStream, file);
    }

    public static void openOutputFile(FileOutputStream outputStream, File file) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>> open file=" + file);
        }

        IoMonitor.getInstance().recordFileOutput(outputStream, file);
    }

    /**
     * Logs the target address at debug level and always returns null.
     */
    public static Object startConnect(Object socket, Object socketAddress) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>> start connect=" + socketAddress);
        }

        return null;
    }

    public static void endConnect(Object socket, Throwable th) {

        if (LOG.isDebugEnabled()) {
            LOG.debug(">>>>> end connect=" + socket);
        }
    }

    public static void openSocket(Socket socket) {
        IoMonitor.getInstance().recordSocket(socket);
    }

    public IoMonitor() {
        resources = Collections.synchronizedMap(new WeakHashMap());
    }

    public void recordFileInput(FileInputStream inputStream, File file) {

        FileIoInfo info = new FileIoInfo(file, FileIoInfo.READ);
        info.setLabel(currentLabel());

        resources.put(inputStream, info);
    }

    public void recordFileOutput(FileOutputStream outputStream, File file) {

        FileIoInfo info = new FileIoInfo(file, FileIoInfo.WRITE);
        info.setLabel(currentLabel());

        resources.put(outputStream, info);

    }

    /**
     * Keeps an existing entry, so a socket that getSocketStats has already given an IoStats is not
     * reset.
     */
    public void recordSocket(Socket socket) {
        if (resources.containsKey(socket)) return;

        IoStats stats = new IoStats();
        stats.setLabel(currentLabel());

        resources.put(socket, stats);
    }

    public void closeSocket(Socket socket) {
        if (socket == null) return;

        resources.remove(socket);
    }

    /**
     * Creates and stores an empty IoStats on the first request, so every stream wrapping the same
     * socket adds to one shared record.
     */
    public synchronized IoStats getSocketStats(Socket socket) {
        IoStats stats = (IoStats) resources.get(socket);
        if (stats == null) {
            stats = new IoStats();
            resources.put(socket, stats);
        }

        return stats;
    }

    /**
     * Always returns null, so the labels set by the record methods are null.
     */
    private String currentLabel() {
        return null;
    }

    public Map getResources() {
        // Copies while holding the map's own lock, because iterating a synchronized map requires
        // it; the caller can then read the copy without locking.
        synchronized (resources) {
            return new HashMap(resources);
        }
    }

    @Override
    public void run() {
        for (; ; ) {
            try {
                // An interrupt is logged and the loop carries on with the dump.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("IOMonitor Error", e);
                }
            }

            try {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("########################################");
                }

                Set set = resources.entrySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    // Streams and sockets share the map.
                    Object key = entry.getKey();
                    Object value = entry.getValue();

                    if (LOG.isDebugEnabled()) {
                        LOG.debug(key.toString()
                                + ", "
                                + value.toString());
                    }
                }
            } catch (Throwable th) {
                // ignore any errors
            }
        }
    }

}
