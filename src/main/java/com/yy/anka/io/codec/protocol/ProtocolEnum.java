package com.yy.anka.io.codec.protocol;

/**
 * The protocols a server can speak. Names are used as the keys of ports and client proxies.
 */
public enum ProtocolEnum {
    yyp, thrift, protobuf
}
