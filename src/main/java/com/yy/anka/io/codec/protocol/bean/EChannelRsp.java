package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.util.Uint;

import java.util.List;

/**
 * Body of an entsrv channel cast. Fields are marshalled in this order.
 */
public class EChannelRsp<T> {

    public Uint appId;
    public long topSid;
    public long subSid;
    public long uid;
    public Uint castType;
    public Uint maxType;
    public Uint minType;
    public Uint moduleId;
    public int maxType2;
    public int minType2;
    public T payload;
    public List<Long> uids;
}
