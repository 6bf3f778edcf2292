package com.yy.anka.io.rpc.parse;

/**
 * What a parser found for one direction (request or response) of a remote method: the yyp uri.
 */
public class RPCInfo {

    private final int uri;

    public RPCInfo(int uri) {
        this.uri = uri;
    }

    public int getUri() {
        return uri;
    }
}
