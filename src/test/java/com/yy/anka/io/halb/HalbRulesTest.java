/*
 * Checks DefaultNodeFilter's group and failover rules and NodeSelectorMapping's names. The filter
 * helper sets the path and group, then calls init; one test first reports a failure with onFail.
 */
package com.yy.anka.io.halb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yy.anka.io.halb.filter.DefaultNodeFilter;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.node.Node;
import com.yy.anka.io.halb.select.NodeSelectorMapping;
import com.yy.anka.io.halb.select.RandomNodeSelector;
import com.yy.anka.io.halb.select.RoundRobinNodeSelector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The node filter's group and failover rules, and the selector names.
 */
public class HalbRulesTest {

    /**
     * The third argument is the group: B2 and C2 share group 2, so a group-2 filter keeps both.
     */
    private static final Node A1 = new Node("10.0.0.1", 1, "1");
    private static final Node B2 = new Node("10.0.0.2", 1, "2");
    private static final Node C2 = new Node("10.0.0.3", 1, "2");

    private static DefaultNodeFilter filter(String optimalPath, String group) {
        DefaultNodeFilter filter = new DefaultNodeFilter();
        filter.setOptimalPath(optimalPath);
        filter.setGroup(group);
        filter.init();
        return filter;
    }

    @Test
    public void groupPathKeepsTheConfiguredGroupWhenItIsListed() {
        List<AddressAvailable> nodes = Arrays.<AddressAvailable>asList(A1, B2, C2);

        assertEquals(Arrays.asList(B2, C2), filter("group", "2").filter(nodes));
        // An unmatched group returns the whole list, not an empty one, and a null path ignores the
        // group.
        assertEquals(nodes, filter("group", "3").filter(nodes));
        assertEquals(nodes, filter(null, "2").filter(nodes));
    }

    @Test
    public void aFailedNodeIsLeftOutUnlessNoneWouldRemain() {
        DefaultNodeFilter filter = filter("group", "2");
        filter.onFail(B2);

        assertEquals(Collections.singletonList(C2), filter.filter(Arrays.<AddressAvailable>asList(A1, B2, C2)));
        // Leaving out the only node would leave nothing, so the failed B2 is kept.
        assertEquals(Collections.singletonList(B2), filter.filter(Collections.<AddressAvailable>singletonList(B2)));
    }

    @Test
    public void selectorNames() {
        // A blank name maps to the random selector, like "random"; an unknown name yields null.
        assertEquals(RandomNodeSelector.class, NodeSelectorMapping.getNodeSelectorClazz(" "));
        assertEquals(RandomNodeSelector.class, NodeSelectorMapping.getNodeSelectorClazz("random"));
        assertEquals(RoundRobinNodeSelector.class, NodeSelectorMapping.getNodeSelectorClazz("roundrobin"));
        assertNull(NodeSelectorMapping.getNodeSelectorClazz("weighted"));
    }
}
