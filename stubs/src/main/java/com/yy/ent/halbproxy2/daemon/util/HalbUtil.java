/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): the servers a conf
 * lists itself.
 */
package com.yy.ent.halbproxy2.daemon.util;

import com.yy.ent.halbproxy2.ServerInfo;

import java.util.ArrayList;
import java.util.List;

public class HalbUtil {

    /**
     * Servers from key "servers" ("ip:port,ip:port"); an empty list when absent.
     */
    public static List<ServerInfo> initLocalConfig(XmlConfig xmlConfig) {
        List<ServerInfo> servers = new ArrayList<>();
        String value = xmlConfig.getKeyValue("servers");
        if (value == null) {
            return servers;
        }
        for (String address : value.split(",")) {
            address = address.trim();
            if (address.isEmpty()) {
                continue;
            }
            int colon = address.lastIndexOf(':');
            servers.add(new ServerInfo(address.substring(0, colon).trim(),
                    Integer.parseInt(address.substring(colon + 1).trim())));
        }
        return servers;
    }
}
