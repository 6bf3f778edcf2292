/*
 * Sends channel casts of the older API through the load-balanced NIO client it extends. The
 * constructors read appId and moduleId from the parent's xmlConfig. Every public broadcast,
 * multicast and unicast method maps its arguments to the full cast with a CastType value, filling
 * unused ids with 0 and the uid list with a new empty list. That cast adds the stored moduleId and
 * fills an EChannelRsp. send then converts it to an EPacketRsp with a YYP header and passes it to
 * the inherited send(Packet).
 */
package com.yy.anka.io.client.svc;

import com.yy.anka.io.client.halb.NioClientHALBProxy;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.codec.protocol.EPacketRsp;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.halbproxy2.HALBProxy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntCastHALBService extends NioClientHALBProxy implements CastService {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntCastHALBService.class);

    /**
     * Both are read once at construction from the entsrv.* keys and wrapped in a new Uint for each
     * packet.
     */
    private int appId;
    private int moduleId;

    public EntCastHALBService(HALBProxy.Strategy strategy, long flushInterval, String fileName, NioClientBootstrap nioClientBootstrap) throws Exception {
        // The config file must be on the context class loader's classpath; otherwise getResource
        // returns null and construction fails with a NullPointerException.
        super(strategy, flushInterval, Thread.currentThread().getContextClassLoader().getResource(fileName).getPath(), nioClientBootstrap);
        appId = xmlConfig.getKeyIntValue("entsrv.appId");
        moduleId = xmlConfig.getKeyIntValue("entsrv.moduleId");
    }

    public EntCastHALBService(HALBProxy.Strategy strategy, long flushInterval, String fileName, NioClientBootstrap nioClientBootstrap, DaemonClientService daemonClientService) throws Exception {
        super(strategy, flushInterval, Thread.currentThread().getContextClassLoader().getResource(fileName).getPath(), nioClientBootstrap, daemonClientService);
        appId = xmlConfig.getKeyIntValue("entsrv.appId");
        moduleId = xmlConfig.getKeyIntValue("entsrv.moduleId");
    }

    @Deprecated
    @Override
    public <T> void broadcastTopSid(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        cast(uid, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.BCTOPCH.getValue(), content);
    }

    @Deprecated
    @Override
    public <T> void broadcastSubSid(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        cast(uid, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.BCSUBCH.getValue(), content);
    }

    @Override
    public <T> void broadcastTopSid(long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        // The uid-less forms send uid 0, while the deprecated forms above forward the caller's uid
        // with the same CastType.
        cast(0L, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.BCTOPCH.getValue(), content);
    }

    @Override
    public <T> void broadcastSubSid(long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        cast(0L, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.BCSUBCH.getValue(), content);
    }

    @Override
    public <T> void multicast(long uid, long topSid, long subSid, int maxType, int minType, List<Long> uids, T content) throws Exception {
        // The caller's uid list is passed on as is, with no size check here.
        cast(uid, topSid, subSid, maxType, minType, uids, CastType.MUlTIUSERS.getValue(), content);
    }

    @Override
    public <T> void unicast(long uid, int maxType, int minType, T content) throws Exception {
        // Plain unicast sends topSid and subSid as 0, unlike the deprecated overload, which
        // forwards channel ids with the same CastType.
        cast(uid, 0, 0, maxType, minType, new ArrayList<Long>(), CastType.CAST.getValue(), content);
    }

    @Deprecated
    @Override
    public <T> void unicast(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        cast(uid, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.CAST.getValue(), content);
    }

    @Override
    public <T> void directionalUnicast(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception {
        cast(uid, topSid, subSid, maxType, minType, new ArrayList<Long>(), CastType.ENTSRV_DIRECTIONAL_UNICAST.getValue(), content);
    }

    @Override
    public <T> void cast(long uid, long topSid, long subSid, int maxType, int minType, List<Long> uids, Uint castType, T content) throws Exception {
        // Supplies the configured moduleId; call the nine-argument form to send with a different
        // one.
        cast(uid, topSid, subSid, maxType, minType, uids, castType, new Uint(moduleId), content);
    }

    public <T> void cast(long uid, long topSid, long subSid, int maxType, int minType, List<Long> uids, Uint castType, Uint moduleId, T content) throws Exception {
        EChannelRsp<T> eChannelRsp = new EChannelRsp<>();
        eChannelRsp.appId = new Uint(appId);
        eChannelRsp.topSid = topSid;
        eChannelRsp.subSid = subSid;
        eChannelRsp.uid = uid;
        eChannelRsp.castType = castType;
        // The envelope's own maxType and minType are fixed constants; the caller's pair travels
        // separately in maxType2 and minType2.
        eChannelRsp.maxType = new Uint(300);
        eChannelRsp.minType = new Uint(123);
        // The moduleId parameter shadows the field, so this is the caller's value, not necessarily
        // the configured one.
        eChannelRsp.moduleId = moduleId;
        eChannelRsp.maxType2 = maxType;
        eChannelRsp.minType2 = minType;
        eChannelRsp.payload = content;
        eChannelRsp.uids = uids;

        // Every cast goes out with this same uri; castType, not the uri, carries the delivery
        // mode.
        send(682, eChannelRsp);
    }

    @Deprecated
    public <T> void send(int uri, EChannelRsp<T> eChannelRsp) throws Exception {
        // Logs each outgoing cast at info level before conversion, one line per message.
        LOGGER.info("cast entsrv info:{}, castType:{}", eChannelRsp, eChannelRsp.castType);
        EPacketRsp ePacketRsp = new EPacketRsp();
        // The bean is converted to the packet body first, then the header is set from uri, and the
        // packet goes to the inherited send(Packet).
        ePacketRsp.convertFromObj(eChannelRsp);
        ePacketRsp.setHeader(new YYPHeader(uri));
        send(ePacketRsp);
    }
}
