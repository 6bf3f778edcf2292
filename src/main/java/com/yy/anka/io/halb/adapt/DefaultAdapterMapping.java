/*
 * Maps each provider class to the adapter that turns its provide infos into nodes; lookup is by
 * exact class, so a subclass of a listed provider finds no adapter.
 */
package com.yy.anka.io.halb.adapt;

import com.yy.anka.io.halb.node.MultiProtoNode;
import com.yy.anka.io.halb.node.Node;
import com.yy.anka.io.registry.impl.LocalRegistry;
import com.yy.anka.io.registry.impl.S2sRegistry;
import com.yy.ent.halbproxy2.ServerInfo;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The node adapter for each provider class: local addresses become Nodes, the daemon's servers
 * MultiProtoNodes.
 */
public class DefaultAdapterMapping {

    private static final Map<Class, NodeListAdapter> map = new HashMap<>();

    static {
        map.put(LocalRegistry.LocalProvider.class, new NodeListAdapter<InetSocketAddress, Node>() {
            @Override
            public void adapt(InetSocketAddress address, List<Node> nodes) {
                // Local addresses carry a null group, so the group preference of DefaultNodeFilter
                // never keeps them.
                nodes.add(new Node(address.getHostString(), address.getPort(), null));
            }
        });
        map.put(S2sRegistry.S2sProvider.class, new NodeListAdapter<ServerInfo, MultiProtoNode>() {
            @Override
            public void adapt(ServerInfo server, List<MultiProtoNode> nodes) {
                // The numeric group id becomes a string so it can equal the group string
                // DefaultNodeFilter is configured with.
                nodes.add(new MultiProtoNode(server.getIp(), server.getPort(),
                        String.valueOf(server.getGroupId()), server.getProtocolPorts()));
            }
        });
    }

    /**
     * Null for a provider class without an adapter.
     */
    public static NodeListAdapter getDefaultNodeListAdapter(Class providerClass) {
        return map.get(providerClass);
    }
}
