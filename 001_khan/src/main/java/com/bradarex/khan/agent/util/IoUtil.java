package com.bradarex.khan.agent.util;

import java.io.File;
import java.io.IOException;

public class IoUtil {

    /**
     * The directory named by -Dkhan-agent.home, or null when it is not set or not a directory.
     */
    public static File findAgentHomeDir() {
        String home = System.getProperty("khan-agent.home");
        if (StringUtils.isEmptyString(home)) {
            return null;
        }
        File dir = new File(home);
        return dir.isDirectory() ? dir : null;
    }

    /**
     * For messages written before the logger is set up.
     */
    public static void println(String message) {
        System.out.println(message);
    }

    /**
     * Creates an empty file, and its missing parent directories.
     */
    public static void createFile(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Can't create directory " + parent);
        }
        file.createNewFile();
    }
}
