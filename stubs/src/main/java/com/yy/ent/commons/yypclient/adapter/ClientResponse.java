/*
 * Stand-in for the maker's yypclient library (not served by any registry): the reply YYPClient
 * read, holding the whole reply frame.
 */
package com.yy.ent.commons.yypclient.adapter;

import java.nio.ByteBuffer;

public class ClientResponse {

    private final Unpack unpack;

    /**
     * @param frame a heap buffer holding exactly the whole reply frame, header included
     */
    public ClientResponse(ByteBuffer frame) {
        this.unpack = new Unpack(frame);
    }

    public Unpack getUnpack() {
        return unpack;
    }

    public static class Unpack {

        private final ByteBuffer oriBuffer;

        private Unpack(ByteBuffer oriBuffer) {
            this.oriBuffer = oriBuffer;
        }

        /**
         * The whole reply frame; its array() is the frame's bytes.
         */
        public ByteBuffer getOriBuffer() {
            return oriBuffer;
        }
    }
}
