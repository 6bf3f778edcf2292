/*
 * Load-balancing proxy that hands out NioClient connections for a server list read from an XML
 * config file. initServerInfo parses the config, records a HalbConfig and takes the
 * daemon-supplied server list, falling back to the local config when that list is empty.
 * createClient builds one NioClient per server on a shared bootstrap. When a DaemonClientService
 * is passed in, the constructor wires daemon updates through initDaemonConfig. send picks a client
 * through the superclass and fails when none is available.
 */
package com.yy.anka.io.client.halb;

import com.yy.anka.io.client.netty.NioClient;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.halbproxy2.HALBProxy;
import com.yy.ent.halbproxy2.ServerInfo;
import com.yy.ent.halbproxy2.daemon.HalbConfig;
import com.yy.ent.halbproxy2.daemon.util.DaemonUtil;
import com.yy.ent.halbproxy2.daemon.util.HalbUtil;
import com.yy.ent.halbproxy2.daemon.util.XmlConfig;
import com.yy.ent.halbproxy2.exception.HALBException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NioClientHALBProxy
 * 
 */
public class NioClientHALBProxy extends HALBProxy<NioClient> {
    private final static Logger logger = LoggerFactory.getLogger(NioClientHALBProxy.class);
    private DaemonClientService daemonClientService;
    private NioClientBootstrap nioClientBootstrap;
    /**
     * Filled by initServerInfo; null until that method has run with a non-blank path.
     */
    protected XmlConfig xmlConfig;
    /**
     * Built in initServerInfo from the config's srvName, groupId and s2sType keys;
     * initDaemonConfig passes it on, so it must be set before daemon wiring.
     */
    private HalbConfig halbConfig;

    public NioClientHALBProxy(final Strategy strategy, final long period, final String conf,
            final NioClientBootstrap nioClientBootstrap) throws Exception {
        this(strategy, period, conf, nioClientBootstrap, null);
    }

    /**
     * Daemon wiring runs only after the superclass constructor and only when a client service is
     * supplied; with the four-argument constructor it is skipped.
     */
    public NioClientHALBProxy(final Strategy strategy, final long period, final String conf,
            final NioClientBootstrap nioClientBootstrap,
            final DaemonClientService clientService) throws Exception {
        super(strategy, period, conf);
        this.daemonClientService = clientService;
        this.nioClientBootstrap = nioClientBootstrap;
        if (daemonClientService != null) {
            initDaemonConfig();
        }
    }

    /**
     * Returns null for a blank path instead of throwing, so no servers are configured in that
     * case.
     */
    protected List<ServerInfo> initServerInfo(final String conf) throws Exception {
        if (StringUtils.isBlank(conf)) {
            logger.error("conf path is null/empty");
            return null;
        }
        xmlConfig = new XmlConfig();
        xmlConfig.init(conf);
        final String serverName = xmlConfig.getKeyValue("srvName");
        final int groupId = xmlConfig.getKeyIntValue("groupId");
        final int s2sType = xmlConfig.getKeyIntValue("s2sType");
        halbConfig = new HalbConfig(conf, serverName, groupId, s2sType);
        final List<ServerInfo> serverList = DaemonUtil.getDaemonConfig(xmlConfig);
        // Falls back to the local server list when the daemon gives nothing or the superclass
        // reports no available servers, e.g. an empty daemon list.
        if (serverList == null || serverList.size() == 0 || getAvailServers().size() == 0) {
            return HalbUtil.initLocalConfig(xmlConfig);
        }
        logger.info("init clients proxy has finished...");
        return serverList;
    }

    @Override
    protected NioClient createClient(final ServerInfo serverInfo) throws Exception {
        // Every client shares the one bootstrap, so its pipeline, codec and event loop apply to
        // all servers.
        return new NioClient(serverInfo.getIp(), serverInfo.getPort(), nioClientBootstrap);
    }

    public void initDaemonConfig() throws Exception {
        DaemonUtil.initDaemonConfig(daemonClientService, this, halbConfig);
    }

    /**
     * getClient picks the server by the proxy's strategy; a null result means no server is usable
     * and becomes a HALBException.
     */
    public void send(Packet packet) throws Exception {
        final NioClient nioClient = getClient();
        if (nioClient == null) {
            throw new HALBException("No available server for NioClientHALBProxy");
        }
        nioClient.send(packet);
    }

}
