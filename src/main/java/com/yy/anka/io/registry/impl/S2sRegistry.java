package com.yy.anka.io.registry.impl;

import com.yy.anka.io.registry.ListenableProvider;
import com.yy.anka.io.registry.Provider;
import com.yy.anka.io.registry.ProviderListener;
import com.yy.anka.io.registry.ProviderMeta;
import com.yy.anka.io.registry.Registry;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.halbproxy2.ServerInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Serves the servers the s2s daemon reports for the meta's dst; direct addresses, when set, are
 * served as they are.
 */
public class S2sRegistry implements Registry {

    private final DaemonClientService daemonClientService;

    public S2sRegistry(DaemonClientService daemonClientService) {
        this.daemonClientService = daemonClientService;
    }

    @Override
    public Provider getProvider(ProviderMeta providerMeta) {
        S2sProviderMeta meta = (S2sProviderMeta) providerMeta;
        if (meta.getDirectAddress() != null && meta.getDirectAddress().length > 0) {
            return new LocalRegistry.LocalProvider(meta.getDirectAddress());
        }
        S2sProvider provider = new S2sProvider(DaemonClientService.getServers(meta.getDst()));
        daemonClientService.subscribe(meta.getDst(), provider);
        return provider;
    }

    /**
     * The daemon's latest report for one service. A listener gets the current list when it is
     * added, so that it has something to compare the next report with.
     */
    public static class S2sProvider implements ListenableProvider<ServerInfo>, Consumer<List<ServerInfo>> {

        private volatile List<ServerInfo> servers;

        private final List<ProviderListener<ServerInfo>> listeners = new CopyOnWriteArrayList<ProviderListener<ServerInfo>>() {
            @Override
            public boolean add(ProviderListener<ServerInfo> listener) {
                listener.onRefresh(servers);
                return super.add(listener);
            }
        };

        public S2sProvider(List<ServerInfo> servers) {
            this.servers = servers;
        }

        @Override
        public List<ServerInfo> getProvideInfos() {
            return servers;
        }

        @Override
        public List<ProviderListener<ServerInfo>> getListeners() {
            return listeners;
        }

        /**
         * A new report from the daemon.
         */
        @Override
        public void accept(List<ServerInfo> servers) {
            this.servers = servers;
            for (ProviderListener<ServerInfo> listener : listeners) {
                listener.onRefresh(servers);
            }
        }
    }
}
