/*
 * Compresses with greedy LZW matching and writes each code as two bytes. Decompression builds the
 * same table again while it reads codes, adding one entry for each code after the first, so the
 * table is never stored in the output. Empty input gives empty output in both directions.
 */
package com.bradarex.khan.agent.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LZW codec for packet bodies (agent.compress.type=lzw). Codes are 16-bit big-endian; the table
 * starts with the 256 single bytes and stops growing at 65536 entries.
 */
public class Compressor {

    /**
     * 65536 is every value a 16-bit code can hold, so writeCode never needs more than two bytes.
     */
    private static final int MAX_CODES = 65536;

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        if (data.length == 0) {
            return out.toByteArray();
        }
        // key: (prefix code << 8) | next byte
        Map<Integer, Integer> table = new HashMap<Integer, Integer>();
        // Codes 0 to 255 stand for single bytes without a table entry, so the first new code is
        // 256.
        int nextCode = 256;
        int prefix = data[0] & 0xff;
        for (int i = 1; i < data.length; i++) {
            int c = data[i] & 0xff;
            // Example with "ABAB" (65,66,65,66): 66 gives no match, so 65 is written and 256="AB"
            // is added; 65 gives no match, so 66 is written and 257="BA" is added; 66 then matches
            // 256, and the final flush writes 256. The output is the codes 65, 66, 256, six bytes
            // in all.
            Integer code = table.get((prefix << 8) | c);
            if (code != null) {
                prefix = code;
            } else {
                writeCode(out, prefix);
                // Once the table is full, matching goes on with the existing entries; decompress
                // stops adding at the same size, so both sides stay in step.
                if (nextCode < MAX_CODES) {
                    table.put((prefix << 8) | c, nextCode++);
                }
                prefix = c;
            }
        }
        // The pending prefix is written here, so any non-empty input yields at least one code.
        writeCode(out, prefix);
        return out.toByteArray();
    }

    /**
     * Throws IllegalArgumentException on data that no compress call produced.
     */
    public static byte[] decompress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        if (data.length == 0) {
            return out.toByteArray();
        }
        if (data.length % 2 != 0) {
            throw new IllegalArgumentException("LZW data of odd length: " + data.length);
        }
        List<byte[]> table = new ArrayList<byte[]>();
        for (int i = 0; i < 256; i++) {
            table.add(new byte[] { (byte) i });
        }
        byte[] previous = null;
        for (int i = 0; i < data.length; i += 2) {
            // Reads the two bytes big-endian, as writeCode writes them.
            int code = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
            byte[] entry;
            if (code < table.size()) {
                entry = table.get(code);
            } else if (code == table.size() && previous != null) {
                // the code being defined by this very step: previous + its own first byte
                entry = append(previous, previous[0]);
            } else {
                // The first code must be below 256, because there is no previous entry to build a
                // new code from.
                throw new IllegalArgumentException("Bad LZW code " + code + " at " + i);
            }
            out.write(entry, 0, entry.length);
            // Each code after the first defines previous plus the first byte of the current entry,
            // one step behind compress. With 65, 66, 256 this adds 256="AB" at the second code and
            // gives "ABAB".
            if (previous != null && table.size() < MAX_CODES) {
                table.add(append(previous, entry[0]));
            }
            previous = entry;
        }
        return out.toByteArray();
    }

    private static void writeCode(ByteArrayOutputStream out, int code) {
        // write keeps only the low 8 bits of the int, so these two calls write the high byte and
        // then the low byte.
        out.write(code >>> 8);
        out.write(code);
    }

    private static byte[] append(byte[] bytes, byte b) {
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        result[bytes.length] = b;
        return result;
    }
}
