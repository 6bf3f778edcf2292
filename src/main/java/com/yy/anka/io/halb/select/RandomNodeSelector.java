/*
 * Picks a uniformly random node with the calling thread's own generator.
 */
package com.yy.anka.io.halb.select;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class RandomNodeSelector implements NodeSelector {

    @Override
    public <N> N select(List<N> nodes) {
        return nodes.get(ThreadLocalRandom.current().nextInt(nodes.size()));
    }
}
