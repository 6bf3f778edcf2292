package com.yy.anka.io.codec;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.rpc.parse.RPCInfo;
import com.yy.ent.commons.protopack.util.Uint;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds, writes and reads YYP frames, and marshals their bodies.
 * <p>
 * Frame, little-endian: uint32 length of the whole frame (header included), uint32 uri, uint16
 * result code, then the body.
 * <p>
 * Body, little-endian: byte 1, boolean 1, short 2, int 4, long 8, {@link Uint} 4; String is a
 * uint16 byte length and the UTF-8 bytes (null as empty); List is a uint32 count and the elements
 * (null as empty); any other object is a bean, its non-static, non-transient fields in declaration
 * order, superclass fields first.
 */
public final class PacketUtils {

    /**
     * uint32 length, uint32 uri, uint16 result code.
     */
    private static final int FRAME_HEADER_SIZE = 10;

    private static final short RES_CODE_OK = 200;

    private static final TypeVariable<?> LIST_ELEMENT = List.class.getTypeParameters()[0];

    private PacketUtils() {
    }

    /**
     * The packet carrying obj, or null for a null obj. A null header is built from the uri of
     * rpcInfo.
     */
    public static AnkaPacket parsePacket(YYPHeader header, Object obj, RPCInfo rpcInfo) {
        if (obj == null) {
            return null;
        }
        AnkaPacket packet = new AnkaPacket();
        packet.setHeader(header != null ? header : new YYPHeader(rpcInfo.getUri()));
        packet.convertFromObj(obj);
        return packet;
    }

    /**
     * The packet of one whole frame. The result code is not kept.
     */
    public static AnkaPacket decode(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int length = buf.getInt();
        int uri = buf.getInt();
        AnkaPacket packet = new AnkaPacket();
        packet.setHeader(new YYPHeader(uri));
        packet.setContents(Arrays.copyOfRange(frame, FRAME_HEADER_SIZE, length));
        return packet;
    }

    /**
     * The frame of packet, with result code 200.
     */
    public static byte[] encode(AnkaPacket packet) {
        byte[] body = packet.getContents();
        ByteBuffer buf = ByteBuffer.allocate(FRAME_HEADER_SIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(FRAME_HEADER_SIZE + body.length);
        buf.putInt(Integer.parseInt(packet.getHeader().uri()));
        buf.putShort(RES_CODE_OK);
        buf.put(body);
        return buf.array();
    }

    /**
     * The body bytes of obj. Each value is written by its runtime class.
     *
     * @throws IllegalArgumentException for a null bean or a type the body format has no form for
     */
    public static byte[] marshal(Object obj) {
        ByteBuf buf = Unpooled.buffer();
        write(buf, obj == null ? Object.class : obj.getClass(), obj);
        return ByteBufUtil.getBytes(buf);
    }

    /**
     * Reads a value of type from body. Type variables of a bean's fields are resolved against
     * type, so a generic bean needs its parameterized type (e.g. {@code EChannelRsp<Foo>}).
     *
     * @throws IllegalArgumentException for an unresolved type variable, a raw List, or a type the
     *                                  body format has no form for
     */
    public static Object unmarshal(byte[] body, Type type) {
        return read(Unpooled.wrappedBuffer(body), type);
    }

    /**
     * declared is used only when value is null.
     */
    private static void write(ByteBuf buf, Class<?> declared, Object value) {
        Class<?> clazz = value == null ? declared : value.getClass();
        if (clazz == String.class) {
            byte[] bytes = value == null ? new byte[0] : ((String) value).getBytes(StandardCharsets.UTF_8);
            buf.writeShortLE(bytes.length);
            buf.writeBytes(bytes);
        } else if (List.class.isAssignableFrom(clazz)) {
            List<?> list = value == null ? Collections.emptyList() : (List<?>) value;
            buf.writeIntLE(list.size());
            for (Object element : list) {
                write(buf, Object.class, element);
            }
        } else if (value == null) {
            throw new IllegalArgumentException("cannot marshal null of " + declared.getName());
        } else if (clazz == Byte.class) {
            buf.writeByte((Byte) value);
        } else if (clazz == Boolean.class) {
            buf.writeBoolean((Boolean) value);
        } else if (clazz == Short.class) {
            buf.writeShortLE((Short) value);
        } else if (clazz == Integer.class) {
            buf.writeIntLE((Integer) value);
        } else if (clazz == Long.class) {
            buf.writeLongLE((Long) value);
        } else if (clazz == Uint.class) {
            buf.writeIntLE(((Uint) value).intValue());
        } else {
            checkBean(clazz);
            try {
                for (Field field : beanFields(clazz)) {
                    write(buf, field.getType(), field.get(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("cannot marshal " + clazz.getName(), e);
            }
        }
    }

    private static Object read(ByteBuf buf, Type type) {
        checkReadable(type);
        TypeToken<?> token = TypeToken.of(type);
        Class<?> clazz = token.getRawType();
        if (clazz == byte.class || clazz == Byte.class) {
            return buf.readByte();
        } else if (clazz == boolean.class || clazz == Boolean.class) {
            return buf.readBoolean();
        } else if (clazz == short.class || clazz == Short.class) {
            return buf.readShortLE();
        } else if (clazz == int.class || clazz == Integer.class) {
            return buf.readIntLE();
        } else if (clazz == long.class || clazz == Long.class) {
            return buf.readLongLE();
        } else if (clazz == Uint.class) {
            return new Uint(buf.readIntLE());
        } else if (clazz == String.class) {
            byte[] bytes = new byte[buf.readUnsignedShortLE()];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } else if (List.class.isAssignableFrom(clazz)) {
            Type elementType = token.resolveType(LIST_ELEMENT).getType();
            // checked before the count, so a raw List fails even when empty
            checkReadable(elementType);
            long count = buf.readUnsignedIntLE();
            List<Object> list = new ArrayList<>();
            for (long i = 0; i < count; i++) {
                list.add(read(buf, elementType));
            }
            return list;
        }
        checkBean(clazz);
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Field field : beanFields(clazz)) {
                field.set(bean, read(buf, token.resolveType(field.getGenericType()).getType()));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot unmarshal into " + type, e);
        }
    }

    /**
     * Rejects an unresolved type variable, a wildcard or a generic array.
     */
    private static void checkReadable(Type type) {
        if (!(type instanceof Class) && !(type instanceof ParameterizedType)) {
            throw new IllegalArgumentException("cannot unmarshal into " + type);
        }
    }

    /**
     * Rejects what cannot be a bean: primitives, arrays, interfaces and JDK classes.
     */
    private static void checkBean(Class<?> clazz) {
        if (clazz.isPrimitive() || clazz.isArray() || clazz.isInterface() || clazz.getName().startsWith("java.")) {
            throw new IllegalArgumentException("no body format for " + clazz.getName());
        }
    }

    /**
     * The non-static, non-transient fields, superclass fields first, each in declaration order,
     * made accessible.
     */
    private static List<Field> beanFields(Class<?> clazz) {
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
