/*
 * Wraps a commons-pool2 keyed pool whose keys are node addresses and whose values are connections
 * made by the given factory. Callers borrow a connection for a node, then either return it for
 * reuse or return it as broken so it is destroyed. clear drops idle connections for one node, and
 * close shuts the whole pool.
 */
package com.yy.anka.io.client.pool;

import com.yy.anka.io.halb.node.AddressAvailable;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * connection pool.
 * 
 */
public final class DefaultConnectionPool<T> {
	private static final Logger logger = LoggerFactory.getLogger(DefaultConnectionPool.class);
	private final GenericKeyedObjectPool<AddressAvailable, T> connections;

	public DefaultConnectionPool(KeyedPooledObjectFactory<AddressAvailable, T> factory,
			GenericKeyedObjectPoolConfig config) {
		connections = new GenericKeyedObjectPool<AddressAvailable, T>(factory, config);
	}

	/**
	 * Borrowing may block or throw according to the pool config, such as when a node's connection
	 * limit is reached.
	 */
	public T getConnection(AddressAvailable node) throws Exception {
		return connections.borrowObject(node);
	}

	/**
	 * Null is ignored and failures are logged rather than thrown, so a caller's cleanup path never
	 * fails here.
	 */
	public void returnConnection(AddressAvailable node, T client) {
		try {
			if (client != null) {
				connections.returnObject(node, client);
			}
		} catch (Exception e) {
			logger.warn("fail to return connection for {}", node, e);
		}
	}

	/**
	 * Invalidating destroys the connection through the factory instead of putting it back, so a
	 * broken socket is not lent out again.
	 */
	public void returnBrokenConnection(AddressAvailable node, T client) {
		try {
			if (client != null) {
				connections.invalidateObject(node, client);
			}
		} catch (Exception e) {
			logger.warn("fail to invalid object:{},{}", node, client, e);
		}
	}

	public void close() {
		connections.close();
	}

	/**
	 * Removes the idle connections pooled under this node; it is called when a node leaves the
	 * provider list.
	 */
	public void clear(AddressAvailable node) {
		connections.clear(node);
	}
}
