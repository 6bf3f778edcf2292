package com.yy.anka.io.codec.thrift;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransport;

/**
 * A binary protocol over one transport, and the reading and writing of single values on it.
 */
public class MarshalCore {

    private final TProtocol protocol;

    public MarshalCore(TTransport transport, boolean strictRead, boolean strictWrite) {
        this.protocol = new TBinaryProtocol(transport, strictRead, strictWrite);
    }

    public TProtocol getProtocol() {
        return protocol;
    }

    public void writeMesBegin(TMessage message) throws TException {
        protocol.writeMessageBegin(message);
    }

    public TMessage readMesBegin() throws TException {
        return protocol.readMessageBegin();
    }

    public void readMesEnd() throws TException {
        protocol.readMessageEnd();
    }

    /**
     * Reads one value of the thrift type into the Java type. A list takes its element type from
     * the generic type's argument; a struct is a new instance of the class filled by
     * {@link ABeanMarshal#unMarshal}. STOP (a void result) reads nothing and gives null.
     */
    public Object doUnMarshal(byte tType, Class<?> clazz, Type genericType) throws TException {
        switch (tType) {
            case TType.BOOL:
                return protocol.readBool();
            case TType.BYTE:
                return protocol.readByte();
            case TType.I16:
                return protocol.readI16();
            case TType.I32:
                return protocol.readI32();
            case TType.I64:
                return protocol.readI64();
            case TType.DOUBLE:
                return protocol.readDouble();
            case TType.STRING:
                return protocol.readString();
            case TType.LIST:
                Type elemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                Class<?> elemClass = rawClass(elemType);
                TList tList = protocol.readListBegin();
                List<Object> list = new ArrayList<Object>(tList.size);
                for (int i = 0; i < tList.size; i++) {
                    list.add(doUnMarshal(tList.elemType, elemClass, elemType));
                }
                protocol.readListEnd();
                return list;
            case TType.STRUCT:
                Object bean;
                try {
                    bean = clazz.newInstance();
                }
                catch (ReflectiveOperationException e) {
                    throw new TException("cannot create " + clazz.getName(), e);
                }
                ABeanMarshal.unMarshal(this, bean);
                return bean;
            case TType.STOP:
                return null;
            default:
                throw new TException("unsupported thrift type " + tType);
        }
    }

    /**
     * Writes one value as the thrift type of its declared class; list elements are written as the
     * generic type's argument, structs through {@link ABeanMarshal#marshal}.
     */
    public void doMarshal(Object value, Class<?> clazz, Type genericType) throws TException {
        byte tType = BeanFieldTTypeMarshal.getTType(clazz);
        switch (tType) {
            case TType.BOOL:
                protocol.writeBool((Boolean) value);
                break;
            case TType.BYTE:
                protocol.writeByte((Byte) value);
                break;
            case TType.I16:
                protocol.writeI16((Short) value);
                break;
            case TType.I32:
                protocol.writeI32((Integer) value);
                break;
            case TType.I64:
                protocol.writeI64((Long) value);
                break;
            case TType.DOUBLE:
                protocol.writeDouble((Double) value);
                break;
            case TType.STRING:
                protocol.writeString((String) value);
                break;
            case TType.LIST:
                Type elemType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
                Class<?> elemClass = rawClass(elemType);
                List<?> list = (List<?>) value;
                byte elemTType = BeanFieldTTypeMarshal.getTType(elemClass);
                protocol.writeListBegin(new TList(elemTType, list.size()));
                for (Object elem : list) {
                    doMarshal(elem, elemClass, elemType);
                }
                protocol.writeListEnd();
                break;
            case TType.STRUCT:
                ABeanMarshal.marshal(this, value);
                break;
        }
    }

    /**
     * The class of a list's element type: the type itself, or the raw type of a parameterized one
     * (a list of lists).
     */
    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return (Class<?>) type;
    }
}
