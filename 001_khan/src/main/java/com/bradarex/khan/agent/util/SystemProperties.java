/*
 * Reads settings by name from JVM system properties. When the property is null, blank or the text
 * "null", it falls back to the environment variable of the same name. Typed getters return null
 * for values that are missing or fail to parse. getNumberedValues collects the values of numbered
 * keys from a Properties object.
 */
package com.bradarex.khan.agent.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

public class SystemProperties {
    public static String getProperty(String key) {
        String value = null;
        String text = System.getProperty(key);
        if (StringUtils.isEmptyString(text)) {
            text = System.getenv(key);
        }
        // A blank or "null" environment value also yields null.
        if (!StringUtils.isEmptyString(text)) {
            value = text;
        }
        return value;
    }

    public static Integer getInteger(String key) {
        Integer integer = null;
        String value = System.getProperty(key);
        if (StringUtils.isEmptyString(value)) {
            value = System.getenv(key);
        }
        if (!StringUtils.isEmptyString(value)) {
            try {
                // parseInt does not trim, so "12 " yields null.
                integer = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // null
            }
        }
        return integer;
    }

    public static Float getFloat(String key) {
        Float floatValue = null;
        String value = System.getProperty(key);
        if (StringUtils.isEmptyString(value)) {
            value = System.getenv(key);
        }
        if (!StringUtils.isEmptyString(value)) {
            try {
                // parseFloat trims whitespace, so " 1.5 " gives 1.5.
                floatValue = Float.parseFloat(value);
            } catch (NumberFormatException e) {
                // null
            }
        }
        return floatValue;
    }

    public static Boolean getBoolean(String key) {
        Boolean booleanValue = null;
        String value = System.getProperty(key);
        if (StringUtils.isEmptyString(value)) {
            value = System.getenv(key);
        }
        if (!StringUtils.isEmptyString(value)) {
            try {
                // parseBoolean does not throw: any text other than "true", ignoring case, gives
                // FALSE, so "yes" gives false rather than null.
                booleanValue = Boolean.parseBoolean(value);
            } catch (NumberFormatException e) {
                // null
            }
        }
        return booleanValue;
    }

    /**
     * Returns all values of properties whose key is the specified prefix
     * followed by a dot and a number. E.g. for property prefix
     * "message.tcp.host" it will return values for "message.tcp.host.1" and
     * "message.tcp.host.2" but not for "message.tcp.host.a" or "x".
     */
    public static List getNumberedValues(Properties properties, String prefix) {
        List list = new ArrayList();
        final Iterator iterator = properties.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            // Pattern.quote makes dots in the prefix literal. Values come in Hashtable iteration
            // order, not numeric order, so ".2" may come before ".1".
            if (key.matches("^" + Pattern.quote(prefix) + "\\.\\d+$")) {
                list.add((String) entry.getValue());
            }
        }
        return list;
    }

}
