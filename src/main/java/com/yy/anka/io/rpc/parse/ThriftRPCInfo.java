package com.yy.anka.io.rpc.parse;

/**
 * Thrift calls are named after the method, so the info holds the method name instead of a uri.
 */
public class ThriftRPCInfo extends RPCInfo {

    private final String methodName;

    public ThriftRPCInfo(String methodName) {
        super(0);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
