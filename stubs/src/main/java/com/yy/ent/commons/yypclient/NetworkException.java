/*
 * Stand-in for the maker's yypclient library (not served by any registry): the failure of one
 * YYPClient call; the cause tells what went wrong on the connection.
 */
package com.yy.ent.commons.yypclient;

public class NetworkException extends Exception {

    public NetworkException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
