/*
 * Wraps one received packet as a byte array laid out as a two-byte type, a one-byte flag, a
 * four-byte length and the payload from offset 7. Accessors read the fields straight from the
 * array on each call.
 */
package com.bradarex.khan.agent.protocol;

import com.bradarex.khan.agent.KhanAgent;
import com.bradarex.khan.agent.snappy.Snappy;
import com.bradarex.khan.agent.util.Compressor;

import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Packet implements Serializable {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private byte[] data;

    public Packet(byte[] data) {
        this.data = data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public short getType() throws Exception {
        // Types above 1000 are rejected as malformed.
        short type = ByteCodec.bytesToShort(Arrays.copyOfRange(data, 0, 2));
        if (type > 1000) {
            throw new Exception("Type error");
        }
        return type;
    }

    public byte getFlag() {
        return data[2];
    }

    public int getLength() {
        return ByteCodec.bytesToInt(Arrays.copyOfRange(data, 3, 7));
    }

    public byte[] getData() {
        // The payload runs to the end of the array; the length field is not used to bound it.
        byte[] d = Arrays.copyOfRange(data, 7, data.length);
        // A positive flag means compressed, but the codec is picked from the agent's configured
        // compress type, not from the flag's value.
        if (getFlag() > 0) {
            if (KhanAgent.agentConfig.getCompressType() == 2) {
                return Compressor.decompress(d);
            } else if (KhanAgent.agentConfig.getCompressType() == 1) {
                return Snappy.uncompress(d, 0, d.length);
            } else {
                return d;
            }
        } else {
            return d;
        }
    }

    public String getText() {
        return new String(getData());
    }
}
