package com.yy.anka.io.halb.select;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Load-balance names to selector classes.
 */
public class NodeSelectorMapping {

    private static final Map<String, Class<? extends NodeSelector>> map = new HashMap<>();

    static {
        map.put("random", RandomNodeSelector.class);
        map.put("roundrobin", RoundRobinNodeSelector.class);
    }

    /**
     * A blank name gives the random selector, an unknown one null.
     */
    public static Class<? extends NodeSelector> getNodeSelectorClazz(String name) {
        if (StringUtils.isBlank(name)) {
            return RandomNodeSelector.class;
        }
        return map.get(name);
    }
}
