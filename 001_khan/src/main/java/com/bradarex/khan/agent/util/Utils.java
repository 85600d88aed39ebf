package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.logging.LoggerFactory2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Utils {
    public Utils() {
    }

    public static String indent(int indent) {
        return INDENTS[indent];
    }

    public static String getContentAsString(String path) throws IOException {
        StringBuffer result = new StringBuffer();
        String line;
        BufferedReader in = null;
        try {

            in = new BufferedReader(new FileReader(path));

            while ((line = in.readLine()) != null)
                if (!line.startsWith("#"))
                    result.append(line);

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    LoggerFactory2.getLogger().error("getContentAsString", ex);
                }
            }
        }
        return result.toString();

    }

    public static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        InputStream is = null;

        try {
            is = new BufferedInputStream(new FileInputStream(file));
            props.load(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    LoggerFactory2.getLogger().error("getContentAsProps", ex);

                }
            }
        }

        if (props != null && props.getProperty("khan.host") != null) {
            applyEnvOverrides(props);
        }

        return props;
    }

    private static void applyEnvOverrides(Properties props) {
        String val = SystemProperties.getProperty("KHAN_INSTANCE_ID");
        if (val != null) {
            props.put("instance.id", val);
        }

        val = SystemProperties.getProperty("KHAN_APPLICATION_NAME");
        if (val != null) {
            props.put("application.name", val);
        }

        val = SystemProperties.getProperty("KHAN_HOST");
        if (val != null) {
            props.put("khan.host", val);
        }

        val = SystemProperties.getProperty("KHAN_PORT");
        if (val != null) {
            props.put("khan.port", val);
        }

        val = SystemProperties.getProperty("KHAN_APDEX_THRESHOLD");
        if (val != null) {
            props.put("apdex.threshold", val);
        }

        val = SystemProperties.getProperty("KHAN_TRANSACTION_TRACE_ENABLED");
        if (val != null) {
            props.put("transaction.trace.enabled", val);
        }

        val = SystemProperties.getProperty("KHAN_TRANSACTION_TRACE_THRESHOLD");
        if (val != null) {
            props.put("transaction.trace.threshold", val);
        }

        val = SystemProperties.getProperty("KHAN_SQL_CAPTURE_ENABLED");
        if (val != null) {
            props.put("sql.capture.enabled", val);
        }

        val = SystemProperties.getProperty("KHAN_TRANSACTION_SAMPLING_INTERVAL");
        if (val != null) {
            props.put("transaction.trace.sampling.interval", val);
        }

        val = SystemProperties.getProperty("KHAN_DB_CONN_LEAK_WARNING");
        if (val != null) {
            props.put("database.conn_leak.warning", val);
        }

        val = SystemProperties.getProperty("KHAN_TRANSACTION_EXCLUDE_URL_PATTERNS");
        if (val != null) {
            props.put("transaction.exclude.url.patterns", val);
        }

        Properties rawEnvProps = new Properties();

        Map<String, String> envs = System.getenv();
        if (envs != null) {
            Iterator<String> iter = envs.keySet().iterator();
            if (iter != null) {
                while (iter.hasNext()) {
                    String key = iter.next();

                    if (key != null && key.startsWith("OMAPM_")) {
                        rawEnvProps.put(key, System.getenv(key));
                    }
                }
            }
        }

        applyOmapmSettings(props, rawEnvProps, "OS ENV");
        applyOmapmSettings(props, System.getProperties(), "JVM OPT");
    }

    private static void applyOmapmSettings(Properties props, Properties rawProps, String propType) {

        if (rawProps != null) {
            Iterator<Object> iter = rawProps.keySet().iterator();
            if (iter != null) {
                while (iter.hasNext()) {
                    String key = null;
                    String val = null;

                    try {
                        key = (String) iter.next();

                        if (key != null && key.startsWith("OMAPM_")) {
                            val = (String) rawProps.get(key);
                            // OMAPM_SOME_NAME -> some.name
                            String propKey = key.substring(6).toLowerCase().replaceAll("_", "\\.");

                            if ("host".equals(propKey)) {
                                propKey = "khan.host";
                            }

                            if ("port".equals(propKey)) {
                                propKey = "khan.port";
                            }

                            if ("tls".equals(propKey)) {
                                propKey = "khan.tls";
                            }


                            if ("agent.ip".equals(propKey)) {
                                propKey = "khan.agent.ip";
                            }


                            if ("session.manager.enabled".equals(propKey)) {
                                propKey = "khan.session.manager.enabled";
                            }


                            if ("database.conn.leak.warning".equals(propKey)) {
                                propKey = "database.conn_leak.warning";
                            }

                            if (val != null)
                                props.put(propKey, val);

                        }
                    } catch (Exception ex) {
                        System.err.println(
                                " => " + propType + " OVERWRITE SETTINGS : " + (key + "=" + val)
                                        + ", error: "
                                        + ex.getMessage());
                    }
                }
            }
        }

    }


    public static void saveProperties(Properties props, String filename) throws IOException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filename);
            props.store(os, "Agent info get from the server. !! Do not edit or delete this file. !!");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    LoggerFactory2.getLogger().error("writePropsAsFile", ex);
                }
            }
        }
    }


    public static final Object[] EMPTY_OBJECTS = new Object[0];


    public static Object[] cloneArray(Object[] array) {
        Object[] newArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length);
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }


    public static int[] cloneIntArray(int[] array) {
        int[] newArray = new int[array.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }


    public static boolean[] cloneBooleanArray(boolean[] array) {
        boolean[] newArray = new boolean[array.length];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    public static Object[] concatArrays(Object[] array1, Object[] array2) {
        if (array1 == null) {
            array1 = EMPTY_OBJECTS;
        }
        if (array2 == null) {
            array2 = EMPTY_OBJECTS;
        }
        Object[] result = new Object[array1.length + array2.length];
        System.arraycopy(array1, 0, result, 0, array1.length);
        System.arraycopy(array2, 0, result, array1.length, array2.length);
        return result;
    }


    // "to" is the number of elements copied starting at "from"
    public static Object[] copyOfRange(Object[] original, int from, int to) {
        Object[] result = new Object[to];
        System.arraycopy(original, from, result, 0, to);
        return result;
    }


    public static void writeCollection(ObjectOutput oos, Collection c) throws IOException {
        oos.writeInt(c.size());
        for (Iterator iter = c.iterator(); iter.hasNext(); oos.writeObject(iter.next())) {
            ;
        }
    }

    // Returns null when search does not occur in content.
    public static String extractValueAfter(String content, String search) {
        int start = content.indexOf(search);
        if (start == -1) {
            return null;
        }
        start += search.length();
        int end = content.indexOf('?', start);
        if (end == -1) {
            end = content.length();
        }
        return content.substring(start, end);
    }

    public static boolean isAllNull(Object[] objects, int nullMeans) {
        int nullCount = 0;

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null)
                nullCount++;
        }

        if (nullCount == objects.length)
            return true;

        return false;
    }

    public static final float JAVA_1_6 = 1.6f;
    public static final float JAVA_1_7 = 1.7f;
    public static final float JAVA_1_8 = 1.8f;


    public static float getJavaVersion() {
        float ver = 0.0f;
        try {
            String jverStr = System.getProperty("java.version");
            if (jverStr != null) {
                String[] splitArray = jverStr.split("\\.");
                // "1.8.0_292" gives 1.8, "17.0.2" gives 17.0 and a plain "17" gives 17.0.
                if (splitArray != null && splitArray.length > 0) {
                    ver = Float.parseFloat(splitArray[0] + "." + (splitArray.length > 1 ? splitArray[1] : "0"));
                }
            }
        } catch (NumberFormatException ex) {
            System.err.println("Utils getJavaversion java.version: " + System.getProperty("java.version") + ", e: "
                    + ex);
        }

        return ver;
    }

    private static final String[] INDENTS = new String[]{
            "",
            "\t",
            "\t\t",
            "\t\t\t",
            "\t\t\t\t",
            "\t\t\t\t\t"
    };
}
