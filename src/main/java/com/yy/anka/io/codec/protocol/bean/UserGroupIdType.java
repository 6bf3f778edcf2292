package com.yy.anka.io.codec.protocol.bean;

/**
 * A user group a broadcast is sent to.
 */
public class UserGroupIdType {

    public long ugtype;
    public long ugid;

    /**
     * For unmarshalling.
     */
    private UserGroupIdType() {
    }

    public UserGroupIdType(long ugtype, long ugid) {
        this.ugtype = ugtype;
        this.ugid = ugid;
    }
}
