/*
 * Reads the header fields and payload of a packet held in a ByteBuf by absolute offsets, so the
 * buffer's reader index is left where it is. The payload is decompressed when the flag is set.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.io.netty.buffer.ByteBuf;
import com.bradarex.khan.agent.snappy.Snappy;
import com.bradarex.khan.agent.util.Compressor;

public class PacketReader {
    private ByteBuf buffer;

    public PacketReader(ByteBuf buffer) {
        this.buffer = buffer;
    }

    public short getType() {
        return buffer.getShort(0);
    }

    public byte getFlag() {
        return buffer.getByte(2);
    }

    public int getLength() {
        return buffer.getInt(3);
    }

    public byte[] getContent() {
        byte flag = getFlag();
        int length = getLength();
        // Rejects negative lengths and lengths that run past the 7-byte header: with capacity 50,
        // at most 43 bytes can be read.
        if (length < 0 || length > buffer.capacity() - 7) {
            throw new IndexOutOfBoundsException("length: " + length + ", capacity: " + buffer.capacity());
        }
        byte[] data = new byte[length];
        buffer.getBytes(7, data);
        if (flag > 0) {
            // As in Packet, the codec follows the agent's compress type rather than the flag.
            if (KhanAgent.agentConfig.getCompressType() == 2) {
                return Compressor.decompress(data);
            } else if (KhanAgent.agentConfig.getCompressType() == 1) {
                return Snappy.uncompress(data, 0, data.length);
            } else {
                return data;
            }
        } else {
            return data;
        }
    }

    public String getText() {
        return new String(getContent());
    }
}
