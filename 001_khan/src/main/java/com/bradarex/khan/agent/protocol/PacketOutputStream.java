/*
 * Serialises packets into an in-memory byte stream in the layout Packet reads. Call writeShort
 * with the type first, then writeData for the flag, length and body.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.snappy.Snappy;
import com.bradarex.khan.agent.util.Compressor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketOutputStream extends ByteArrayOutputStream {
    public PacketOutputStream() {
    }

    public void writeShort(short type) throws IOException {
        super.write(ByteCodec.shortToBytes(type));
    }

    public void writeData(byte[] data) throws IOException {
        int dataLength = data.length;
        byte flag = 0;
        // Payloads under COMPRESS_THRESHOLD (512) are written raw with flag 0. From 512 bytes up,
        // the flag is the configured compress type, so a compress type of 0 also leaves them raw.
        if (dataLength >= PacketConstants.COMPRESS_THRESHOLD) {
            flag = KhanAgent.agentConfig.getCompressType();
        }
        super.write(ByteCodec.byteToBytes(flag));
        if (flag > 0) {
            byte[] compressed = null;
            if (KhanAgent.agentConfig.getCompressType() == 2) {
                compressed = Compressor.compress(data);
            } else if (KhanAgent.agentConfig.getCompressType() == 1) {
                compressed = Snappy.compress(data);
            }
            // The length field counts the compressed bytes, not the original size.
            super.write(ByteCodec.intToBytes(compressed.length));
            super.write(compressed);
        } else {
            super.write(ByteCodec.intToBytes(data.length));
            super.write(data);
        }
    }
}
