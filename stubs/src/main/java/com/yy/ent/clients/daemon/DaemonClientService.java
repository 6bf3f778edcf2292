/*
 * Stand-in for the maker's client of the machine's s2s daemon (not served by any registry): holds,
 * per service name, the servers the daemon reports, in one table for the process (one daemon
 * serves a machine), and hands each report to the subscribers of that name. The example and tests
 * play the daemon's reports through publish.
 */
package com.yy.ent.clients.daemon;

import com.yy.ent.halbproxy2.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DaemonClientService {

    /**
     * Guards SERVERS and LISTENERS, so that every subscriber gets the reports in order.
     */
    private static final Object LOCK = new Object();
    private static final Map<String, List<ServerInfo>> SERVERS = new HashMap<>();
    private static final Map<String, List<Consumer<List<ServerInfo>>>> LISTENERS = new HashMap<>();

    private final DaemonClient client;

    public DaemonClientService(String accessAccount, String accessKey) {
        this.client = new DaemonClient(new DaemonConfig(accessAccount, accessKey));
    }

    public DaemonClient getClient() {
        return client;
    }

    /**
     * A copy of the servers last reported for the name; empty when none or the name is null.
     */
    public static List<ServerInfo> getServers(String serverName) {
        if (serverName == null) {
            return new ArrayList<>();
        }
        synchronized (LOCK) {
            List<ServerInfo> servers = SERVERS.get(serverName);
            return servers == null ? new ArrayList<ServerInfo>() : new ArrayList<>(servers);
        }
    }

    /**
     * Hands the listener the current list at once when it is non-empty, then every later report
     * for the name.
     */
    public void subscribe(String serverName, Consumer<List<ServerInfo>> listener) {
        synchronized (LOCK) {
            List<Consumer<List<ServerInfo>>> listeners = LISTENERS.get(serverName);
            if (listeners == null) {
                listeners = new ArrayList<>();
                LISTENERS.put(serverName, listeners);
            }
            listeners.add(listener);
            List<ServerInfo> servers = SERVERS.get(serverName);
            if (servers != null && !servers.isEmpty()) {
                listener.accept(new ArrayList<>(servers));
            }
        }
    }

    /**
     * A report of the daemon: replaces the name's list and hands it to every subscriber of the
     * name.
     */
    public static void publish(String serverName, List<ServerInfo> servers) {
        synchronized (LOCK) {
            SERVERS.put(serverName, new ArrayList<>(servers));
            List<Consumer<List<ServerInfo>>> listeners = LISTENERS.get(serverName);
            if (listeners == null) {
                return;
            }
            for (Consumer<List<ServerInfo>> listener : listeners) {
                listener.accept(new ArrayList<>(servers));
            }
        }
    }

    public static class DaemonClient {

        private final DaemonConfig config;

        private DaemonClient(DaemonConfig config) {
            this.config = config;
        }

        public DaemonConfig getConfig() {
            return config;
        }
    }

    public static class DaemonConfig {

        private final String accessAccount;
        private final String accessKey;

        private DaemonConfig(String accessAccount, String accessKey) {
            this.accessAccount = accessAccount;
            this.accessKey = accessKey;
        }

        public String getAccessAccount() {
            return accessAccount;
        }

        public String getAccessKey() {
            return accessKey;
        }
    }
}
