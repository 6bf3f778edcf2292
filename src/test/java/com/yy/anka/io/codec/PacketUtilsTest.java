/*
 * Checks PacketUtils encoding in two ways. A generic bean with inherited, nested and null fields
 * must round-trip through encode, decode and convertToObj, with its type given as a Guava
 * TypeToken. Fixed inputs must encode to exact little-endian bytes, both for a full frame and for
 * a marshalled body.
 */
package com.yy.anka.io.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.bean.UserGroupIdType;
import com.yy.anka.io.codec.protocol.bean.UserInstIdType;
import com.yy.ent.commons.protopack.util.Uint;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The YYP frame and body formats.
 */
public class PacketUtilsTest {

    public static class Base {
        public short version;
    }

    /**
     * It inherits version from Base and has a type parameter, so the round trip covers superclass
     * fields and a generic field; empty and nothing are left null on purpose.
     */
    public static class Envelope<T> extends Base {
        public byte flag;
        public boolean urgent;
        public Uint castType;
        public String title;
        public String empty;
        public List<UserInstIdType> targets;
        public List<Long> nothing;
        public UserGroupIdType group;
        public T data;
    }

    @Test
    public void aBeanRoundTripsThroughItsBody() {
        Envelope<List<String>> sent = new Envelope<>();
        sent.version = -2;
        sent.flag = 7;
        sent.urgent = true;
        sent.castType = new Uint(-1);
        sent.title = "标题";
        sent.targets = Arrays.asList(new UserInstIdType(1L, 2), new UserInstIdType(3L, 4));
        sent.group = new UserGroupIdType(5L, 6L);
        sent.data = Arrays.asList("a", "b");
        AnkaPacket packet = PacketUtils.parsePacket(new YYPHeader(9), sent, null);

        // The anonymous TypeToken subclass keeps the List<String> type argument, which a Class
        // alone would lose.
        Envelope<List<String>> read = (Envelope<List<String>>) PacketUtils.decode(PacketUtils.encode(packet))
                .convertToObj(new TypeToken<Envelope<List<String>>>() {}.getType());

        assertEquals(-2, read.version);
        assertEquals(7, read.flag);
        assertEquals(true, read.urgent);
        // Uint(-1) has all 32 bits set and reads back unsigned as 4294967295, which is 2^32 − 1.
        assertEquals(4294967295L, read.castType.longValue());
        assertEquals("标题", read.title);
        // Null fields come back as an empty String and an empty list, not as null.
        assertEquals("", read.empty);
        assertEquals(4, read.targets.get(1).instid);
        assertEquals(Collections.emptyList(), read.nothing);
        assertEquals(6L, read.group.ugid);
        assertEquals(Arrays.asList("a", "b"), read.data);
    }

    @Test
    public void framesAndBodiesAreLittleEndian() {
        AnkaPacket packet = PacketUtils.parsePacket(new YYPHeader(0x01020304), new UserInstIdType(0x0A0BL, 0x0C), null);

        // The frame is 22 bytes long, matching its first byte; the uri 0x01020304 appears as 4, 3,
        // 2, 1 and the ugid 0x0A0B as 0x0B, 0x0A.
        assertArrayEquals(new byte[] {22, 0, 0, 0, 4, 3, 2, 1, (byte) 200, 0,
            0x0B, 0x0A, 0, 0, 0, 0, 0, 0, 0x0C, 0, 0, 0}, PacketUtils.encode(packet));
        // The bytes are the outer list's count 2, the inner list's count 1, the string's two-byte
        // length 2 and its bytes, then the Uint 1, each with the low byte first.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 1, 0, 0, 0, 2, 0, 'h', 'i', 1, 0, 0, 0},
                PacketUtils.marshal(Arrays.asList(Arrays.asList("hi"), new Uint(1))));
    }
}
