/*
 * Stand-in for the maker's yypclient library (not served by any registry): the header of a YYP
 * request frame; the length and result code are filled in when the frame is written.
 */
package com.yy.ent.commons.yypclient.protocol;

public class YYProtoHeader {

    private final int uri;

    public YYProtoHeader(int uri) {
        this.uri = uri;
    }

    public int getUri() {
        return uri;
    }
}
