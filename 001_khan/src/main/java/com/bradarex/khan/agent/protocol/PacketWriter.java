/*
 * Builds a packet in a pooled ByteBuf in the same layout as PacketOutputStream. writeShort writes
 * the type, then writeData writes the flag byte, four-byte length and body, and getByteBuf hands
 * the buffer out.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.io.netty.buffer.ByteBuf;
import com.bradarex.khan.agent.io.netty.buffer.PooledByteBufAllocator;
import com.bradarex.khan.agent.snappy.Snappy;
import com.bradarex.khan.agent.util.Compressor;

public class PacketWriter {
    private ByteBuf buffer;

    public PacketWriter() {
        this.buffer = PooledByteBufAllocator.DEFAULT.buffer();
    }

    public void writeShort(short value) {
        buffer.writeShort(value);
    }

    public void writeData(byte[] data) {
        int dataLength = data.length;
        byte[] flag = new byte[1];
        // Below 512 bytes the flag stays 0 and the data is written uncompressed.
        if (dataLength >= PacketConstants.COMPRESS_THRESHOLD) {
            flag[0] = KhanAgent.agentConfig.getCompressType();
        }
        buffer.writeBytes(flag);

        if (flag[0] > 0) {
            byte[] compressed = null;
            if (KhanAgent.agentConfig.getCompressType() == 2) {
                compressed = Compressor.compress(data);
            } else if (KhanAgent.agentConfig.getCompressType() == 1) {
                compressed = Snappy.compress(data);
            }
            buffer.writeInt(compressed.length);
            buffer.writeBytes(compressed);
        } else {
            buffer.writeInt(data.length);
            buffer.writeBytes(data);
        }
    }

    /**
     * Nothing in this class releases the pooled buffer; the caller that takes it holds it.
     */
    public ByteBuf getByteBuf() {
        return this.buffer;
    }
}
