/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): what a proxy's conf
 * says about the service it reaches through the s2s daemon.
 */
package com.yy.ent.halbproxy2.daemon;

public class HalbConfig {

    private final String conf;
    private final String serverName;
    private final int groupId;
    private final int s2sType;

    public HalbConfig(String conf, String serverName, int groupId, int s2sType) {
        this.conf = conf;
        this.serverName = serverName;
        this.groupId = groupId;
        this.s2sType = s2sType;
    }

    public String getConf() {
        return conf;
    }

    public String getServerName() {
        return serverName;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getS2sType() {
        return s2sType;
    }
}
