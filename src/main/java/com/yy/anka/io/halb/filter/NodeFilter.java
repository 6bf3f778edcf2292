package com.yy.anka.io.halb.filter;

import java.util.List;

/**
 * Narrows the nodes a selector may pick from.
 */
public interface NodeFilter<N> {

    List<N> filter(List<N> nodes);
}
