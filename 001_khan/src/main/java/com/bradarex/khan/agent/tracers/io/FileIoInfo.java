/*
 * Holds one opened file's resolved path, label and read/write mode, as IoMonitor stores them
 * against each monitored file stream.
 */
package com.bradarex.khan.agent.tracers.io;

import java.io.File;
import java.io.IOException;

public class FileIoInfo {

    public static int READ = 1;
    public static int WRITE = 2;

    private String filename;
    private String label;
    private int mode = READ;

    /**
     * Prefers the canonical path, which resolves links and "..", and falls back to the absolute
     * path when resolving fails with an IOException.
     */
    public FileIoInfo(File file) {
        try {
            filename = file.getCanonicalPath();
        } catch (IOException e) {
            filename = file.getAbsolutePath();
        }
    }

    public FileIoInfo(File file, int mode) {
        this(file);
        this.mode = mode;
    }

    @Override
    public String toString() {
        // Any mode other than READ prints as WRITE, so mode 2 and mode 7 both give "WRITE".
        String m = ((mode == READ) ? "READ" : "WRITE");

        StringBuilder b = new StringBuilder();
        b.append(filename).append(", mode = ").append(m);
        return b.toString();
    }


    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


}
