package com.yy.anka.io.halb.node;

import com.yy.anka.io.codec.protocol.ProtocolEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node with a port per protocol, in the server's order of preference.
 */
public class MultiProtoNode extends Node implements MultiProtoAddressAvailable {

    private final Map<String, Integer> protocolPorts;

    public MultiProtoNode(String ip, int port, String group, Map<String, Integer> protocolPorts) {
        super(ip, port, group);
        this.protocolPorts = new LinkedHashMap<>(protocolPorts);
    }

    @Override
    public int getPortFromProtocol(String protocol) {
        Integer port = protocolPorts.get(protocol);
        return port != null ? port : getPort();
    }

    /**
     * The first protocol the server lists; null when it lists none.
     */
    @Override
    public String getAdaptProtocol() {
        return protocolPorts.isEmpty() ? null : protocolPorts.keySet().iterator().next();
    }

    @Override
    public String getDefaultProtocol() {
        return ProtocolEnum.yyp.name();
    }
}
