package com.yy.anka.io.registry;

import java.util.List;

/**
 * A provider whose servers change; each refresh calls onRefresh on every listener.
 */
public interface ListenableProvider<P> extends Provider<P> {

    List<ProviderListener<P>> getListeners();
}
