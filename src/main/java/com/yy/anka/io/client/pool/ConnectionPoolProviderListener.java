/*
 * Keeps a connection pool in step with registry updates. Each refresh turns provider records into
 * nodes through the adapter, then clears pooled connections for any node that was in the previous
 * list but not the new one. The pool and the adapter must be set before the first refresh.
 */
package com.yy.anka.io.client.pool;

import com.yy.anka.io.halb.adapt.NodeListAdapter;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.registry.ProviderListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ConnectionPoolProviderListener 
 * 用于更新连接池资源
 * </pre>
 * 
 */
public class ConnectionPoolProviderListener<P, N extends AddressAvailable> implements ProviderListener<P> {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolProviderListener.class);

    private DefaultConnectionPool connectionPool;

    private NodeListAdapter<P, N> nodeListAdapter;

    /**
     * Node list from the latest refresh; null until the first refresh, and replaced as a whole
     * each time.
     */
    private List<N> nodeList;

    /**
     * @return connectionPool
     */
    public DefaultConnectionPool getConnectionPool() {
        return connectionPool;
    }

    /**
     * @param connectionPool
     *            the connectionPool to set
     */
    public void setConnectionPool(DefaultConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * @return nodeListAdapter
     */
    public NodeListAdapter<P, N> getNodeListAdapter() {
        return nodeListAdapter;
    }

    /**
     * @param nodeListAdapter
     *            the nodeListAdapter to set
     */
    public void setNodeListAdapter(NodeListAdapter<P, N> nodeListAdapter) {
        this.nodeListAdapter = nodeListAdapter;
    }

    /**
     * A null or empty update yields an empty node list, so every node from the previous refresh is
     * cleared from the pool.
     */
    public void onRefresh(List<P> provideInfos) {
        List<N> nodeList = new ArrayList<N>();
        if (provideInfos != null && provideInfos.size() > 0) {
            for (P provideInfo : provideInfos) {
                nodeListAdapter.adapt(provideInfo, nodeList);
            }
            clearPool(nodeList);
        } else {
            clearPool(nodeList);
        }

    }

    /**
     * <pre>
     * 找到list中丢失的node,
     * 清理connectionpool
     * </pre>
     * 
     * @param newNodeList
     *            newList
     */
    private synchronized void clearPool(List<N> newNodeList) {
        // The first refresh only records the list, since nothing could have been pooled for nodes
        // not yet known.
        if (this.nodeList == null) {
            this.nodeList = newNodeList;
            return;
        }
        for (N node : this.nodeList) {
            // Membership uses the node type's equals, e.g. old [A, B] against new [B, C] clears
            // only A.
            if (!newNodeList.contains(node)) {
                logger.info("clear pool with key: {}", node);
                connectionPool.clear(node);
            }
        }
        // Synchronized with the loop above, so concurrent refreshes cannot interleave the
        // comparison and the swap.
        this.nodeList = newNodeList;
    }

}
