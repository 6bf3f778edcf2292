package com.yy.anka.io.codec.protocol.bean;

/**
 * Body of a broadcast request: credentials, the addressed user group and the payload. Fields are
 * marshalled in this order.
 */
public class BroadcastInfo<T> {

    public String s2sName;
    public String s2sKey;
    public String secret;
    public String hashKey;
    public String context;
    public int appId;
    public UserGroupIdType ugid;
    public String serviceName;
    public String functionName;
    public String protoType;
    public String traceId;
    public T data;
}
