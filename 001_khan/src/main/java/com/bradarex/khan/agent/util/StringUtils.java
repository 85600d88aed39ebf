/*
 * Static string helpers used across the agent's utilities: an emptiness test that treats null,
 * blank and the text "null" alike, parsing with -1 for empty text, comma joining and splitting,
 * re-encoding to UTF-8 bytes, truncation, Base64 and character checks. PlaceholderResolver and
 * SystemProperties rely on isEmptyString for their fallbacks.
 */
package com.bradarex.khan.agent.util;

import com.bradarex.khan.agent.org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * (어빨수있겠냐 마는)유틸리티 성격의 메소드들을 모아놨다.
 *
 */
public class StringUtils {

    public static final String EMPTY_STRING = "";

    /**
     * Parameter전체가 empty 여부를 결정
     *
     * @param args 검사할 문자열들
     * @return true - 하나라도 empty 면 true
     */
    public static boolean anyEmpty(String[] args) {
        for (String arg : args) {
            // Each argument is trimmed and compared, so " NULL " counts as empty. An empty array
            // gives false.
            if (arg == null || arg.trim().equals(EMPTY_STRING) || arg.trim().equalsIgnoreCase("null")) return true;
        }
        return false;
    }

    /**
     * 단순한 문자열이지만 doubleQuoted가 종종 되고 있어서 확인하기 위해서<br>
     * 다른 상태들과 마찬가지로 인터페이스를 주는 방식으로 처리
     *
     * @param str 검사할 문자열
     * @return true - str is null or "" or "null" false - else
     */
    public static boolean isEmptyString(String str) {
        if(str == null || str.trim().equals("") || str.trim().equalsIgnoreCase("null")) return true;

        return false;
    }

    public static String stripQuotes(String str) {
        // Trims first and then removes every double quote, inner ones included: ' "a"b" ' becomes
        // 'ab'.
        return str.trim().replaceAll("\"", "");
    }

    /**
     * Replaces every match of the pattern with "{n}", where n is the number captured by its first group.
     * The params are not used.
     */
    public static String normalizePlaceholders(String query, Pattern pattern, Object[] params) {
        StringBuffer buf = new StringBuffer();
        Matcher m = pattern.matcher(query);

        while(m.find()) {
            // Group 1 must hold digits, or NumberFormatException is thrown. Parsing drops leading
            // zeros, so a captured "007" becomes "{7}".
            int num = Integer.parseInt(m.group(1));

            m.appendReplacement(buf, "{" + num + "}");
        }
        m.appendTail(buf);

        return buf.toString();
    }

    public static String trim(String text) {
        if (null == text) {
            return "";
        }

        return text.trim();
    }

    public static long toLong(String str) {
        // Empty text gives -1, the same result as parsing "-1". Other non-numeric text throws
        // NumberFormatException.
        return isEmptyString(str) ? -1 : Long.parseLong(str);
    }

    public static int toInt(String str) {
        return isEmptyString(str) ? -1 : Integer.parseInt(str);
    }

    public static float toFloat(String str) {
        return isEmptyString(str) ? -1 : Float.parseFloat(str);
    }

    public static String join(Object[] array, boolean quoted) {
        if ((array == null) || (array.length == 0)) return EMPTY_STRING;

        StringBuilder builder = new StringBuilder();

        for (Object obj : array) {
            if (obj != null) {
                if (quoted) {
                    appendQuoted(builder, obj.toString());
                } else {
                    builder.append(obj.toString());
                }
                // A comma follows each non-null element and the last comma is removed. So ["a",
                // null, "b"] with quoting gives "'a','b'", and an all-null array gives an empty
                // string.
                builder.append(',');
            }
        }
        removeTrailingChar(builder, ',');
        return builder.toString();
    }

    public static void appendQuoted(StringBuilder builder, String string) {
        builder.append('\'').append(string).append('\'');
    }

    public static void removeTrailingChar(StringBuilder builder, char chr) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == chr) {
            builder.deleteCharAt(builder.length() - 1);
        }
    }

    public static Long[] splitToLongArray(String key) {
        return parseLongArray(split(key));
    }

    public static Long[] parseLongArray(String[] strArray) {
        Long[] longs = new Long[strArray.length];

        int i = 0;
        for (String str : strArray) {
            // Elements are not trimmed, so "1, 2" from split fails on " 2" with
            // NumberFormatException.
            longs[i++] = Long.parseLong(str);
        }

        return longs;
    }

    public static String[] split(String key) {
        // String.split drops trailing empty pieces, so "1,2," gives two elements.
        return key.split(",");
    }

    public static String[] toStringArray(Long[] longs) {
        String[] strings = new String[longs.length];

        int i = 0;
        for (Long num : longs) {
            strings[i++] = String.valueOf(num);
        }

        return strings;
    }

    public static byte[] toUtf8Bytes(String text, String encoding) {
        try {
            byte[] original = text.getBytes(encoding);
            // The text is encoded in the given charset and decoded back before UTF-8 encoding. An
            // unknown charset name falls back to the platform default bytes.
            return reencodeUtf8(original, encoding);
        }
        catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static byte[] reencodeUtf8(byte[] original, String encoding) {
        CharBuffer cbuf;
        try {
            cbuf = CharBuffer.wrap((new String(original, encoding)).toCharArray());
            ByteBuffer bytebuf = Charset.forName("UTF-8").encode(cbuf);
            // The encoder's backing array can be longer than the bytes written, so only limit
            // bytes are copied.
            return truncateBytes(bytebuf.array(), bytebuf.limit());
        }
        catch (Exception e) {
            return original;
        }
    }

    public static byte[] truncateBytes(byte[] bytes, int limit) {
        // The result always has limit bytes, and if limit exceeds the input length the tail stays
        // zero.
        byte[] truncated = new byte[limit];

        for (int i=0; i < Math.min(limit, bytes.length); i++) {
            truncated[i] = bytes[i];
        }

        return truncated;
    }

    public static String truncate(String str, int length) {
        if (str != null && str.length() > length) {
            // The result is longer than length: ("abcdef", 3) gives "abc..". A string starting
            // with "[" also gets a closing bracket, so "[1, 2, 3]" with 4 gives "[1, ..]".
            String returnString = str.substring(0, length) + "..";
            if(returnString.startsWith("[")) {
                returnString += "]";
            }
            return returnString;
        } else {
            return str;
        }
    }

    public static String base64Encode(String text) {
        // Uses the platform default charset, as base64Decode does.
        return Base64.encodeBase64String(text.getBytes());
    }

    public static String base64Decode(String base64Text) {
        return new String(Base64.decodeBase64(base64Text));
    }

    public static boolean containsUnassignedChar(String targetString) {
        char[] charArray = targetString.toCharArray();

        for(char target : charArray) {
            int type = Character.getType(target);

            // Each UTF-16 unit is checked on its own, so surrogate halves have type SURROGATE and
            // do not match. OTHER_SYMBOL covers signs such as ©.
            if(type == Character.UNASSIGNED
                    || type == Character.OTHER_SYMBOL) {
                return true;
            }
        }

        return false;
    }

    public static int countOccurrences(String haystack, String needle){
        int count = 0;

        if(!isEmptyString(haystack)) {
            int index=-1;

            // The search restarts one character past each match, so overlapping matches count:
            // "aaa" holds "aa" twice.
            while((index=haystack.indexOf(needle, index+1))>=0){
                count++;
            }
        }

        return count;
    }

    public static void main(String[] arg) {
        String decoded = base64Decode("sample-dev.service.example");
        System.out.println("ss: " + decoded);
        System.out.println(containsUnassignedChar(decoded));

        String text = "sdfasdf-${asdf}-asdf-${asdf}";
        System.out.println(countOccurrences(text, "${"));

        if(text.contains("${")) {
            // replaceAll takes a regular expression, so $, { and } are escaped. For this sample,
            // countOccurrences prints 2.
            text = text.replaceAll("\\$\\{", "");
        }
        if(text.contains("}")) {
            text = text.replaceAll("\\}", "");
        }
        System.out.println("s1: " + text);
    }

}
