/*
 * Callback a provider calls with its whole current server list on each refresh.
 */
package com.yy.anka.io.registry;

import java.util.List;

public interface ProviderListener<P> {

    void onRefresh(List<P> provideInfos);
}
