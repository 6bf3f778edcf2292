/*
 * Picks the metadata builder for a registry class from a fixed table of two entries, filled once
 * when the class loads.
 */
package com.yy.anka.io.client.registry;

import com.yy.anka.io.client.registry.impl.LocalClassProviderMetaBuilder;
import com.yy.anka.io.client.registry.impl.S2sClassProviderMetaBuilder;
import com.yy.anka.io.registry.Registry;
import com.yy.anka.io.registry.impl.LocalRegistry;
import com.yy.anka.io.registry.impl.S2sRegistry;

import java.util.HashMap;
import java.util.Map;

public class ClassProviderMetaMapper {

    private static final Map<Class<? extends Registry>, ClassProviderMetaBuilder> map = new HashMap<>();

    static {
        map.put(LocalRegistry.class, new LocalClassProviderMetaBuilder());
        map.put(S2sRegistry.class, new S2sClassProviderMetaBuilder());
    }

    public static ClassProviderMetaBuilder getBuilder(Class<? extends Registry> clazz) {
        // The lookup matches the exact class, so a subclass or any other registry type gets null.
        return map.get(clazz);
    }
}
