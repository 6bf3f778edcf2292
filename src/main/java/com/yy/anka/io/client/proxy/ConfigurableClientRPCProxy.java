/*
 * The kind of proxy the registry maps protocols to: sends calls, takes class config, exposes its
 * pool.
 */
package com.yy.anka.io.client.proxy;

import com.yy.anka.io.client.pool.ConnectionPoolAvailable;

public interface ConfigurableClientRPCProxy extends ClientRPCProxy, ClientClassConfigurable, ConnectionPoolAvailable {
}
