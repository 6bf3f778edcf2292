package com.yy.anka.io.rpc.parse;

import java.lang.reflect.Method;

/**
 * Finds out whether a method can be called remotely by one kind of protocol, and with what.
 */
public interface MethodRPCInfoParser {

    boolean rpcMethodMatch(Method method);

    RPCInfo parseRequestURIInfo(Method method);

    RPCInfo parseResponseURIInfo(Method method);
}
