/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): no server could be
 * used for a call.
 */
package com.yy.ent.halbproxy2.exception;

public class HALBException extends Exception {

    public HALBException(String msg) {
        super(msg);
    }
}
