package com.yy.anka.io.codec.protocol.bean;

/**
 * A user on one client instance, the target of an instance-addressed unicast.
 */
public class UserInstIdType {

    public long uid;
    public int instid;

    /**
     * For unmarshalling.
     */
    private UserInstIdType() {
    }

    public UserInstIdType(long uid, int instid) {
        this.uid = uid;
        this.instid = instid;
    }
}
