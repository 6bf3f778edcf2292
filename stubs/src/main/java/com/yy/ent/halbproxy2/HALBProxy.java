/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): keeps the list of
 * servers a subclass reads from its conf, and hands out one client per server, picked by strategy.
 */
package com.yy.ent.halbproxy2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class HALBProxy<C> {

    public enum Strategy {
        ROUND_ROBIN, RANDOM
    }

    private final Strategy strategy;
    /**
     * Set at the declaration so that it is already non-null while initServerInfo runs.
     */
    private volatile List<ServerInfo> availServers = Collections.emptyList();
    private final AtomicInteger next = new AtomicInteger();
    private final ConcurrentHashMap<ServerInfo, C> clients = new ConcurrentHashMap<>();

    /**
     * period is not used: the stand-in gets server changes pushed through updateServers instead of
     * re-checking them every period.
     */
    public HALBProxy(Strategy strategy, long period, String conf) throws Exception {
        this.strategy = strategy;
        List<ServerInfo> servers = initServerInfo(conf);
        if (servers != null) {
            availServers = new ArrayList<>(servers);
        }
    }

    /**
     * The servers to start with; null for none.
     */
    protected abstract List<ServerInfo> initServerInfo(String conf) throws Exception;

    /**
     * Called by getClient the first time a server is picked, after construction.
     */
    protected abstract C createClient(ServerInfo serverInfo) throws Exception;

    public List<ServerInfo> getAvailServers() {
        return availServers;
    }

    /**
     * The client of the server the strategy picks; null when there is no server.
     */
    public C getClient() throws Exception {
        List<ServerInfo> servers = availServers;
        if (servers.isEmpty()) {
            return null;
        }
        ServerInfo server;
        if (strategy == Strategy.RANDOM) {
            server = servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
        } else {
            server = servers.get((next.getAndIncrement() & Integer.MAX_VALUE) % servers.size());
        }
        C client = clients.get(server);
        if (client == null) {
            C created = createClient(server);
            client = clients.putIfAbsent(server, created);
            if (client == null) {
                client = created;
            }
        }
        return client;
    }

    /**
     * Replaces the server list (the daemon's reports); kept clients of servers no longer listed
     * are forgotten.
     */
    public void updateServers(List<ServerInfo> servers) {
        List<ServerInfo> copy = new ArrayList<>(servers);
        availServers = copy;
        clients.keySet().retainAll(copy);
    }
}
