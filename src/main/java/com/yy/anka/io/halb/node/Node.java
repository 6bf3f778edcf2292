/*
 * Immutable server address whose equality and hash use only ip and port, so the same server from
 * two refreshes, or a Node and a MultiProtoNode at one address, are one key.
 */
package com.yy.anka.io.halb.node;

/**
 * One server address. group is the group the registry reports for it; local nodes have none.
 */
public class Node implements AddressAvailable {

    private final String ip;
    private final int port;
    private final String group;

    public Node(String ip, int port, String group) {
        this.ip = ip;
        this.port = port;
        this.group = group;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public int getPort() {
        return port;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Node)) {
            return false;
        }
        Node other = (Node) o;
        return port == other.port && ip.equals(other.ip);
    }

    @Override
    public int hashCode() {
        // For an ip whose hash is h and port 80 this gives h*31+80; group is left out to match
        // equals.
        return ip.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
