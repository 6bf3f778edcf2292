/*
 * Stand-in for the maker's HALB proxy library (not served by any registry): ties a proxy to the
 * servers the s2s daemon reports.
 */
package com.yy.ent.halbproxy2.daemon.util;

import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.halbproxy2.HALBProxy;
import com.yy.ent.halbproxy2.ServerInfo;
import com.yy.ent.halbproxy2.daemon.HalbConfig;

import java.util.List;

public class DaemonUtil {

    /**
     * The daemon's current list for the conf's srvName.
     */
    public static List<ServerInfo> getDaemonConfig(XmlConfig xmlConfig) {
        return DaemonClientService.getServers(xmlConfig.getKeyValue("srvName"));
    }

    /**
     * Hands the daemon's reports for the conf's server name to the proxy's updateServers.
     */
    public static void initDaemonConfig(DaemonClientService service, HALBProxy<?> proxy,
            HalbConfig halbConfig) {
        service.subscribe(halbConfig.getServerName(), proxy::updateServers);
    }
}
