package com.yy.anka.io.halb.select;

import java.util.List;

/**
 * Picks one node of a non-empty list.
 */
public interface NodeSelector {

    <N> N select(List<N> nodes);
}
