package com.yy.anka.io.rpc.parse;

/**
 * Another name under which yyp methods are parsed; not listed in ParserExtensions.
 */
public class ServiceAnnotationRPCInfoParser extends YypAnnotationRPCInfoParser {
}
