/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): one server as the XML
 * conf or the s2s daemon reports it.
 */
package com.yy.ent.halbproxy2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServerInfo {

    private final String ip;
    private final int port;
    private final int groupId;
    /**
     * Port per protocol name, in the server's order of preference.
     */
    private final Map<String, Integer> protocolPorts;

    public ServerInfo(String ip, int port) {
        this(ip, port, 0, Collections.<String, Integer>emptyMap());
    }

    public ServerInfo(String ip, int port, int groupId, Map<String, Integer> protocolPorts) {
        this.ip = ip;
        this.port = port;
        this.groupId = groupId;
        this.protocolPorts = new LinkedHashMap<>(protocolPorts);
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getGroupId() {
        return groupId;
    }

    public Map<String, Integer> getProtocolPorts() {
        return protocolPorts;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerInfo)) {
            return false;
        }
        ServerInfo other = (ServerInfo) o;
        return port == other.port && ip.equals(other.ip);
    }

    @Override
    public int hashCode() {
        return ip.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return ip + ":" + port;
    }
}
