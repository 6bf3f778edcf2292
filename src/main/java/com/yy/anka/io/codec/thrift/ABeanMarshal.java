/*
 * Serialises a bean as a thrift struct through a MarshalCore's protocol, and reads one back into
 * an existing instance. Field ids come from each field's position in beanFields, so writer and
 * reader must see the same fields in the same order. Each value is handed to MarshalCore, which
 * calls back here for nested structs, making the two classes mutually recursive.
 */
package com.yy.anka.io.codec.thrift;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Writes and reads a bean as a thrift struct: its non-static, non-transient fields in declaration
 * order carry ids 1..n. Null fields are left out; unknown ids and fields of another wire type are
 * skipped.
 */
public class ABeanMarshal {

    public static void marshal(MarshalCore core, Object bean) throws TException {
        TProtocol protocol = core.getProtocol();
        // Only fields declared on the bean's own class are included; superclass fields are never
        // written.
        List<Field> fields = beanFields(bean.getClass());
        protocol.writeStructBegin(new TStruct(bean.getClass().getSimpleName()));
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Object value = get(field, bean);
            // A null field writes nothing, so the reader leaves that field at whatever the new
            // instance holds.
            if (value == null) {
                continue;
            }
            // The wire type follows the declared field type, not the value's runtime class.
            byte tType = BeanFieldTTypeMarshal.getTType(field.getType());
            // Ids are 1-based: the third listed field is written with id 3.
            protocol.writeFieldBegin(new TField(field.getName(), tType, (short) (i + 1)));
            core.doMarshal(value, field.getType(), field.getGenericType());
            protocol.writeFieldEnd();
        }
        // The STOP marker is what ends the reader's loop.
        protocol.writeFieldStop();
        protocol.writeStructEnd();
    }

    public static void unMarshal(MarshalCore core, Object bean) throws TException {
        TProtocol protocol = core.getProtocol();
        List<Field> fields = beanFields(bean.getClass());
        protocol.readStructBegin();
        while (true) {
            TField tField = protocol.readFieldBegin();
            if (tField.type == TType.STOP) {
                break;
            }
            Field field = null;
            // An id of 0, or one above the field count such as 5 with four fields, finds no field
            // and is skipped.
            if (tField.id >= 1 && tField.id <= fields.size()) {
                field = fields.get(tField.id - 1);
            }
            // Skipping consumes the whole value, keeping the stream aligned for the next field.
            if (field == null || BeanFieldTTypeMarshal.getTType(field.getType()) != tField.type) {
                TProtocolUtil.skip(protocol, tField.type);
            }
            else {
                Object value = core.doUnMarshal(tField.type, field.getType(), field.getGenericType());
                set(field, bean, value);
            }
            protocol.readFieldEnd();
        }
        protocol.readStructEnd();
    }

    /**
     * The struct's fields, made accessible.
     */
    private static List<Field> beanFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                continue;
            }
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static Object get(Field field, Object bean) throws TException {
        try {
            return field.get(bean);
        }
        catch (IllegalAccessException e) {
            throw new TException("cannot read field " + field.getName(), e);
        }
    }

    private static void set(Field field, Object bean, Object value) throws TException {
        try {
            field.set(bean, value);
        }
        catch (IllegalAccessException e) {
            throw new TException("cannot set field " + field.getName(), e);
        }
    }
}
