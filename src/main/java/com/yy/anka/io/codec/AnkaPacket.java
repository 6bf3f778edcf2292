package com.yy.anka.io.codec;

import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.ent.commons.protopack.base.Packet;

import java.lang.reflect.Type;

/**
 * A YYP packet: the header and the marshalled body.
 */
public class AnkaPacket extends Packet {

    private YYPHeader header;

    private byte[] contents = new byte[0];

    public YYPHeader getHeader() {
        return header;
    }

    public void setHeader(YYPHeader header) {
        this.header = header;
    }

    /**
     * The body bytes, without the frame header.
     */
    public byte[] getContents() {
        return contents;
    }

    public void setContents(byte[] contents) {
        this.contents = contents;
    }

    /**
     * Marshals obj into the body.
     */
    public void convertFromObj(Object obj) {
        contents = PacketUtils.marshal(obj);
    }

    /**
     * Unmarshals the body into type (a class or a parameterized type).
     */
    public Object convertToObj(Type type) {
        return PacketUtils.unmarshal(contents, type);
    }
}
