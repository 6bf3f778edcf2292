/*
 * Immutable pair of protocol and Method that can key a hash map; equals and hashCode combine both
 * parts.
 */
package com.yy.anka.io.client.route;

import java.lang.reflect.Method;

/**
 * Key of the per-method configs and interceptor lists: a protocol and a method.
 */
public class ProtocolMethodKey {

    private final String protocol;

    private final Method method;

    public ProtocolMethodKey(String protocol, Method method) {
        this.protocol = protocol;
        this.method = method;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProtocolMethodKey)) {
            return false;
        }
        ProtocolMethodKey other = (ProtocolMethodKey) o;
        // Method equality covers declaring class, name, parameter types and return type, so the
        // same method name declared in another class gives a different key.
        return protocol.equals(other.protocol) && method.equals(other.method);
    }

    @Override
    public int hashCode() {
        return protocol.hashCode() * 31 + method.hashCode();
    }
}
