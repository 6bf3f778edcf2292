/*
 * Cycles through the nodes with one shared atomic counter; masking the sign bit keeps the index
 * non-negative after the counter overflows.
 */
package com.yy.anka.io.halb.select;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RoundRobinNodeSelector implements NodeSelector {

    private final AtomicInteger next = new AtomicInteger();

    @Override
    public <N> N select(List<N> nodes) {
        return nodes.get((next.getAndIncrement() & Integer.MAX_VALUE) % nodes.size());
    }
}
