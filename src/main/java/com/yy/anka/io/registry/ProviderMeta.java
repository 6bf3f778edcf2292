package com.yy.anka.io.registry;

/**
 * What a registry needs to find one service's provider.
 */
public interface ProviderMeta {
}
