package com.yy.anka.io.halb.filter;

/**
 * A filter that is told when a call to a node failed.
 */
public interface ListenableNodeFilter<N> extends NodeFilter<N> {

    void onFail(N node);
}
