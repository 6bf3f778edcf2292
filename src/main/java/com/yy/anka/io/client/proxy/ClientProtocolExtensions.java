/*
 * Static registry that maps protocol names to RPC proxy classes and RPC info parser classes to the
 * protocol they imply. Both maps are filled once in the static initializer and afterwards only
 * read. yyp and thrift are the two registered protocols. Seven parser classes map to yyp and one
 * to thrift.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.client.proxy.impl.ThriftClientRPCProxy;
import com.yy.anka.io.client.proxy.impl.YypClientRPCProxy;
import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.rpc.parse.MethodRPCInfoParser;
import com.yy.anka.io.rpc.parse.ServiceAnnotationRPCInfoParser;
import com.yy.anka.io.rpc.parse.ServiceUriRPCInfoParser;
import com.yy.anka.io.rpc.parse.SrvAnnotationRPCInfoParser;
import com.yy.anka.io.rpc.parse.SrvMethodRPCInfoParser;
import com.yy.anka.io.rpc.parse.ThriftMethodRPCInfoParser;
import com.yy.anka.io.rpc.parse.UriRPCInfoParser;
import com.yy.anka.io.rpc.parse.YypAnnotationRPCInfoParser;
import com.yy.anka.io.rpc.parse.YypMethodRPCInfoParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClientProtocolExtensions {
    /**
     * Keys are ProtocolEnum names, so callers must look up with the same spelling, e.g. the name
     * of ProtocolEnum.thrift.
     */
    private static final Map<String, Class<? extends ConfigurableClientRPCProxy>> clientRPCProxyMap = new HashMap<>();
    private static final Map<Class<? extends MethodRPCInfoParser>, ProtocolEnum> parserClientProtocolMap = new HashMap<>();

    static {
        // init Client Proxy
        clientRPCProxyMap.put(ProtocolEnum.yyp.name(), YypClientRPCProxy.class);
        clientRPCProxyMap.put(ProtocolEnum.thrift.name(), ThriftClientRPCProxy.class);

        // init client query rpc proxy protocol info parser
        // yyp
        parserClientProtocolMap.put(YypMethodRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(YypAnnotationRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(SrvMethodRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(SrvAnnotationRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(ServiceAnnotationRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(ServiceUriRPCInfoParser.class, ProtocolEnum.yyp);
        parserClientProtocolMap.put(UriRPCInfoParser.class, ProtocolEnum.yyp);

        // thrift
        parserClientProtocolMap.put(ThriftMethodRPCInfoParser.class, ProtocolEnum.thrift);
    }

    /**
     * Returns the map's live key set, not a copy, so removing from it would unregister a protocol.
     */
    public static Set<String> supportProtocol() {
        return clientRPCProxyMap.keySet();
    }

    /**
     * Returns null for a protocol name that was not registered.
     */
    public static Class<? extends ConfigurableClientRPCProxy> findProxyClass(String protocol) {
        return clientRPCProxyMap.get(protocol);
    }

    /**
     * Only the eight registered parser classes resolve; for any other class get returns null, and
     * calling name() on it throws NullPointerException.
     */
    public static String findProtocolFromParser(Class<? extends MethodRPCInfoParser> parserClazz) {
        return parserClientProtocolMap.get(parserClazz).name();
    }
}
