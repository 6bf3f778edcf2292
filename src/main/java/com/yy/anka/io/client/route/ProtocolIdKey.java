/*
 * Immutable pair of protocol and id that can key a hash map, since equals and hashCode both use
 * the two strings.
 */
package com.yy.anka.io.client.route;

/**
 * Key of the per-bean proxies: a protocol and a bean id.
 */
public class ProtocolIdKey {

    private final String protocol;

    private final String id;

    public ProtocolIdKey(String protocol, String id) {
        this.protocol = protocol;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProtocolIdKey)) {
            return false;
        }
        ProtocolIdKey other = (ProtocolIdKey) o;
        // Neither field may be null, because both methods dereference them.
        return protocol.equals(other.protocol) && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return protocol.hashCode() * 31 + id.hashCode();
    }
}
