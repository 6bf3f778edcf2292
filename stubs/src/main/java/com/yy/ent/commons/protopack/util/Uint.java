/*
 * Stand-in for the maker's protopack library (not served by any registry): an unsigned 32-bit
 * value, marshalled as 4 bytes.
 */
package com.yy.ent.commons.protopack.util;

public class Uint {

    private final int value;

    public Uint(int value) {
        this.value = value;
    }

    /**
     * The raw 32 bits, as written on the wire.
     */
    public int intValue() {
        return value;
    }

    public long longValue() {
        return value & 0xFFFFFFFFL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uint && ((Uint) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(longValue());
    }
}
