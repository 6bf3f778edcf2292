package com.yy.anka.io.codec.protocol.bean;

import com.yy.ent.commons.protopack.util.Uint;

import java.util.List;

/**
 * Body of a mobsrv channel cast. Fields are marshalled in this order, contentType last.
 */
public class MChannelRsp<T> {

    public short maxType;
    public short minType;
    public long uid;
    public long topSid;
    public long subSid;
    public T payload;
    public Uint castType;
    public List<Long> uids;
    public Uint appId;

    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
