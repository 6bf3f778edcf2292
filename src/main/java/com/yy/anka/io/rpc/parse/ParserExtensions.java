package com.yy.anka.io.rpc.parse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The parsers SendRouter asks about every method of a client interface.
 */
public class ParserExtensions {

    private static final List<MethodRPCInfoParser> parsers = Collections.unmodifiableList(Arrays.<MethodRPCInfoParser>asList(
            new YypAnnotationRPCInfoParser(), new ThriftMethodRPCInfoParser()));

    public static List<MethodRPCInfoParser> getSupportParsers() {
        return parsers;
    }
}
