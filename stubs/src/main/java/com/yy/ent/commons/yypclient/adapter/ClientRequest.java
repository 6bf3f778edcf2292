/*
 * Stand-in for the maker's yypclient library (not served by any registry): one request for
 * YYPClient, a header and the marshalled body.
 */
package com.yy.ent.commons.yypclient.adapter;

import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

public class ClientRequest {

    private final YYProtoHeader header;
    private final byte[] body;

    public ClientRequest(YYProtoHeader header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public YYProtoHeader getHeader() {
        return header;
    }

    public byte[] getBody() {
        return body;
    }
}
