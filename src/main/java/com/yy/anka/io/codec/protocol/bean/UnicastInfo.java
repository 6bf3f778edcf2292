package com.yy.anka.io.codec.protocol.bean;

import java.util.List;

/**
 * Body of a unicast request: credentials, the addressed users and the payload. Fields are
 * marshalled in this order.
 */
public class UnicastInfo<T> {

    public String s2sName;
    public String s2sKey;
    public String secret;
    public String hashKey;
    public String context;
    public int appId;
    public List<UserInstIdType> uidInstids;
    public List<Long> uids;
    public String serviceName;
    public String functionName;
    public String protoType;
    public String traceId;
    public T data;
}
