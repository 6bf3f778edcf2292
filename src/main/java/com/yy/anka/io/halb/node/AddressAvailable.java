package com.yy.anka.io.halb.node;

/**
 * A node that can be connected to. Connection pools are keyed by it, so implementations define
 * equals and hashCode on ip and port.
 */
public interface AddressAvailable {

    String getIp();

    int getPort();
}
