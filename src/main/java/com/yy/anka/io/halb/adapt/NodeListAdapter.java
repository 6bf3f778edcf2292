package com.yy.anka.io.halb.adapt;

import java.util.List;

/**
 * Turns one provide info of a registry into nodes, appended to the list.
 */
public interface NodeListAdapter<P, N> {

    void adapt(P provideInfo, List<N> nodes);
}
