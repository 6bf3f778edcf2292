/*
 * Keeps the current node list of one service and picks a node for each call. init asks the
 * registry for the provider and adapts its provide infos into nodes, using the adapter registered
 * for the provider's class. For a listenable provider, init also swaps in a freshly adapted list
 * on every refresh. select reads that list, narrows it through the optional filter and lets the
 * selector pick. The registry and provider meta must be set before init, and the selector before
 * select.
 */
package com.yy.anka.io.halb;

import com.yy.anka.io.halb.adapt.DefaultAdapterMapping;
import com.yy.anka.io.halb.adapt.NodeListAdapter;
import com.yy.anka.io.halb.filter.NodeFilter;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.select.NodeSelector;
import com.yy.anka.io.halb.util.HalbConfigContext;
import com.yy.anka.io.registry.ListenableProvider;
import com.yy.anka.io.registry.Provider;
import com.yy.anka.io.registry.ProviderListener;
import com.yy.anka.io.registry.ProviderMeta;
import com.yy.anka.io.registry.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Node choice for one service: the registry's provider gives the nodes, the filter narrows them,
 * the selector picks one.
 */
public class HalbSelector {

    private Registry registry;

    private ProviderMeta providerMeta;

    private NodeSelector nodeSelector;

    private NodeFilter<AddressAvailable> nodeFilter;

    private Provider provider;

    /**
     * Always replaced as a whole and never changed in place, so a reader keeps a consistent
     * snapshot; volatile makes a list assigned in onRefresh visible to callers of select.
     */
    private volatile List<AddressAvailable> nodes = new ArrayList<>();

    public void setRegistry(Registry registry) {
        this.registry = registry;
    }

    public void setProviderMeta(ProviderMeta providerMeta) {
        this.providerMeta = providerMeta;
    }

    public void setNodeSelector(NodeSelector nodeSelector) {
        this.nodeSelector = nodeSelector;
    }

    public NodeFilter<AddressAvailable> getNodeFilter() {
        return nodeFilter;
    }

    public void setNodeFilter(NodeFilter<AddressAvailable> nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    public Provider getProvider() {
        return provider;
    }

    /**
     * Asks the registry for the provider and adapts its infos into nodes; a listenable provider's
     * refreshes replace them.
     */
    public void init() {
        provider = registry.getProvider(providerMeta);
        final NodeListAdapter adapter = DefaultAdapterMapping.getDefaultNodeListAdapter(provider.getClass());
        // For an S2sProvider, adding the listener below calls onRefresh at once, so the list is
        // adapted a second time from the same servers.
        nodes = adapt(adapter, provider.getProvideInfos());
        if (provider instanceof ListenableProvider) {
            ((ListenableProvider) provider).getListeners().add(new ProviderListener() {
                @Override
                public void onRefresh(List provideInfos) {
                    // Each refresh builds new node objects; because nodes compare by ip and port,
                    // filter state such as failure marks still matches them.
                    nodes = adapt(adapter, provideInfos);
                }
            });
        }
    }

    private List<AddressAvailable> adapt(NodeListAdapter adapter, List provideInfos) {
        List<AddressAvailable> result = new ArrayList<>();
        // Null infos give an empty list, which select turns into an IllegalStateException.
        if (provideInfos != null) {
            for (Object provideInfo : provideInfos) {
                adapter.adapt(provideInfo, result);
            }
        }
        return result;
    }

    /**
     * @throws IllegalStateException when no node is left after filtering
     */
    public AddressAvailable select(HalbConfigContext halbConfigContext) {
        // Read once, so a refresh during this call cannot swap the list between filtering and
        // picking.
        List<AddressAvailable> candidates = nodes;
        if (nodeFilter != null) {
            // The filter may hand back its input unchanged, as DefaultNodeFilter does when every
            // node is silenced.
            candidates = nodeFilter.filter(candidates);
        }
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalStateException("no node available from " + provider);
        }
        return nodeSelector.select(candidates);
    }
}
