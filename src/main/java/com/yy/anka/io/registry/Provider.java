package com.yy.anka.io.registry;

import java.util.List;

/**
 * The servers of one service, in the registry's own form.
 */
public interface Provider<P> {

    List<P> getProvideInfos();
}
