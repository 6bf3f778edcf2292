/*
 * Matches methods annotated with YypUri and reads its request and response uris.
 */
package com.yy.anka.io.rpc.parse;

import java.lang.reflect.Method;

/**
 * Methods that carry YypUri are yyp calls with its uris.
 */
public class YypAnnotationRPCInfoParser implements MethodRPCInfoParser {

    @Override
    public boolean rpcMethodMatch(Method method) {
        return method.isAnnotationPresent(YypUri.class);
    }

    @Override
    public RPCInfo parseRequestURIInfo(Method method) {
        // getAnnotation gives null on a method without YypUri, so call this only after
        // rpcMethodMatch returned true.
        return new RPCInfo(method.getAnnotation(YypUri.class).req());
    }

    @Override
    public RPCInfo parseResponseURIInfo(Method method) {
        return new RPCInfo(method.getAnnotation(YypUri.class).res());
    }
}
