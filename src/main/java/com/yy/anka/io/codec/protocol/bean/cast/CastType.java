package com.yy.anka.io.codec.protocol.bean.cast;

import com.yy.ent.commons.protopack.util.Uint;

/**
 * How a channel cast is delivered; the value travels in the cast's castType field.
 */
public enum CastType {
    BCTOPCH(1),
    BCSUBCH(2),
    MUlTIUSERS(3),
    CAST(4),
    ENTSRV_DIRECTIONAL_UNICAST(5),
    MOBSRV_DIRECTIONAL_UNICAST(6);

    private final Uint value;

    CastType(int value) {
        this.value = new Uint(value);
    }

    public Uint getValue() {
        return value;
    }
}
