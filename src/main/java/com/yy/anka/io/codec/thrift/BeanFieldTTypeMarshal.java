package com.yy.anka.io.codec.thrift;

import java.util.List;

import org.apache.thrift.protocol.TType;

/**
 * Maps a Java type to the thrift type it is written as.
 */
public class BeanFieldTTypeMarshal {

    /**
     * Primitives and their boxes map to the matching thrift type, String to STRING, any List to
     * LIST, void to STOP (a void result has no field), and every other class to STRUCT.
     */
    public static byte getTType(Class<?> clazz) {
        if (clazz == boolean.class || clazz == Boolean.class) {
            return TType.BOOL;
        }
        if (clazz == byte.class || clazz == Byte.class) {
            return TType.BYTE;
        }
        if (clazz == short.class || clazz == Short.class) {
            return TType.I16;
        }
        if (clazz == int.class || clazz == Integer.class) {
            return TType.I32;
        }
        if (clazz == long.class || clazz == Long.class) {
            return TType.I64;
        }
        if (clazz == double.class || clazz == Double.class) {
            return TType.DOUBLE;
        }
        if (clazz == String.class) {
            return TType.STRING;
        }
        if (List.class.isAssignableFrom(clazz)) {
            return TType.LIST;
        }
        if (clazz == void.class || clazz == Void.class) {
            return TType.STOP;
        }
        return TType.STRUCT;
    }
}
