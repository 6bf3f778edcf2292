/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): what a proxy's conf
 * says about the service it reaches through the s2s daemon.
 */
package com.yy.ent.halbproxy2.daemon;

public class HalbConfig {

    private final String serverName;

    /**
     * Only the server name is used: the stand-in daemon keys its reports by name alone, so conf,
     * groupId and s2sType are not kept.
     */
    public HalbConfig(String conf, String serverName, int groupId, int s2sType) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }
}
