/*
 * Converts ints, shorts, booleans and single bytes to and from big-endian byte arrays, the byte
 * order used by the packet header.
 */
package com.bradarex.khan.agent.protocol;

public class ByteCodec {
    public static int bytesToInt(byte[] buf) {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            // Most significant byte comes first: bytes 0x00 0x00 0x01 0x02 give (1 << 8) + 2 =
            // 258.
            n += (buf[i] & 0xFF) << (8 * (3 - i));
        }
        return n;
    }

    public static short bytesToShort(byte[] buf) {
        int n = ((buf[0] & 0xFF) << 8) + (buf[1] & 0xFF);
        // Only the first two bytes are read; 0xFF 0xFE gives 65534, which the short cast turns
        // into -2.
        return (short) n;
    }

    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        b[3] = (byte) (n & 0xFF);
        b[2] = (byte) (n >> 8 & 0xFF);
        b[1] = (byte) (n >> 16 & 0xFF);
        b[0] = (byte) (n >> 24 & 0xFF);
        return b;
    }

    public static byte[] shortToBytes(short n) {
        byte[] b = new byte[2];
        b[1] = (byte) (n & 0xFF);
        b[0] = (byte) (n >> 8 & 0xFF);
        return b;
    }

    public static byte[] booleanToBytes(boolean b) {
        byte[] ab = new byte[1];
        ab[0] = (byte) (b ? 1 : 0);
        return ab;
    }

    public static byte[] byteToBytes(byte b) {
        byte[] ab = new byte[1];
        ab[0] = b;
        return ab;
    }

    public static boolean bytesToBoolean(byte b) {
        // Only 1 is true; 2 or any other nonzero byte is false.
        if (b == 1) {
            return true;
        }
        return false;
    }
}
