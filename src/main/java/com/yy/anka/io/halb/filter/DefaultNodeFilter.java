package com.yy.anka.io.halb.filter;

import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.node.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Failover and group rule. A node reported through onFail is left out for FAIL_SILENCE_MILLIS
 * unless that would leave none. With optimal path "group", the nodes of the configured group are
 * kept when any of them is listed.
 */
public class DefaultNodeFilter implements ListenableNodeFilter<AddressAvailable> {

    public static final long FAIL_SILENCE_MILLIS = 30_000L;

    private static final String OPTIMAL_PATH_GROUP = "group";

    private String optimalPath;

    private String group;

    private boolean groupFirst;

    /**
     * Failed node to the time its silence ends.
     */
    private final Map<AddressAvailable, Long> failedUntil = new ConcurrentHashMap<>();

    public void setOptimalPath(String optimalPath) {
        this.optimalPath = optimalPath;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void init() {
        groupFirst = OPTIMAL_PATH_GROUP.equals(optimalPath) && StringUtils.isNotBlank(group);
    }

    @Override
    public List<AddressAvailable> filter(List<AddressAvailable> nodes) {
        List<AddressAvailable> result = nodes;
        if (groupFirst) {
            List<AddressAvailable> sameGroup = new ArrayList<>();
            for (AddressAvailable node : nodes) {
                if (node instanceof Node && group.equals(((Node) node).getGroup())) {
                    sameGroup.add(node);
                }
            }
            if (!sameGroup.isEmpty()) {
                result = sameGroup;
            }
        }
        long now = System.currentTimeMillis();
        List<AddressAvailable> alive = new ArrayList<>();
        for (AddressAvailable node : result) {
            Long until = failedUntil.get(node);
            if (until == null || until <= now) {
                alive.add(node);
            }
        }
        return alive.isEmpty() ? result : alive;
    }

    @Override
    public void onFail(AddressAvailable node) {
        failedUntil.put(node, System.currentTimeMillis() + FAIL_SILENCE_MILLIS);
    }
}
