package com.yy.anka.io.halb.node;

/**
 * A node that serves several protocols, each on its own port.
 */
public interface MultiProtoAddressAvailable extends AddressAvailable {

    /**
     * The port for the protocol, or the node's port when it lists none for it.
     */
    int getPortFromProtocol(String protocol);

    /**
     * The protocol the server prefers.
     */
    String getAdaptProtocol();

    /**
     * The protocol tried when the adapted one has no proxy or method config.
     */
    String getDefaultProtocol();
}
