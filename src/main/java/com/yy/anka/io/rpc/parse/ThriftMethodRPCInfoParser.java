package com.yy.anka.io.rpc.parse;

import java.lang.reflect.Method;

/**
 * Every method with one parameter is a thrift call named after the method.
 */
public class ThriftMethodRPCInfoParser implements MethodRPCInfoParser {

    @Override
    public boolean rpcMethodMatch(Method method) {
        return method.getParameterTypes().length == 1;
    }

    @Override
    public RPCInfo parseRequestURIInfo(Method method) {
        return new ThriftRPCInfo(method.getName());
    }

    @Override
    public RPCInfo parseResponseURIInfo(Method method) {
        return new ThriftRPCInfo(method.getName());
    }
}
