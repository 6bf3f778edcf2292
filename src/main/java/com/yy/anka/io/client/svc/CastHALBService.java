/*
 * Sends unicast and broadcast messages through the load-balanced NIO client it extends, filling in
 * credentials and an application id read from configuration. The constructors read appId and
 * protoType from the parent's xmlConfig. They also read the s2s name, key and token, falling back
 * to a daemon configuration when a key is absent. Every short overload forwards to one of two full
 * methods with those stored values, so all validation, request building and sending happen in
 * those two places. Unicast checks protoType and caps each id list at CAST_MAX_SIZE; broadcast
 * checks only protoType.
 */
package com.yy.anka.io.client.svc;

import com.google.common.collect.Lists;
import com.yy.anka.io.client.halb.NioClientHALBProxy;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.codec.protocol.BroadcastReq;
import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.codec.protocol.UnicastReq;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.bean.BroadcastInfo;
import com.yy.anka.io.codec.protocol.bean.UnicastInfo;
import com.yy.anka.io.codec.protocol.bean.UserGroupIdType;
import com.yy.anka.io.codec.protocol.bean.UserInstIdType;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.halbproxy2.HALBProxy;
import com.yy.ent.halbproxy2.daemon.util.XmlConfig;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CastHALBService extends NioClientHALBProxy implements CastServiceV2{
    private static final Logger LOGGER = LoggerFactory.getLogger(CastHALBService.class);

    /**
     * Inclusive upper bound on the entries in each of uidInstIds and uids for one unicast: a list
     * of 50 ids is accepted and 51 raises an exception. Broadcasts are not limited by it.
     */
    private static final int CAST_MAX_SIZE = 50;

    private int appId;

    /**
     * Default protocol name for the overloads that take no protoType; it must match the yyp or
     * protobuf name in ProtocolEnum, or those calls fail in the full methods.
     */
    private String protoType;

    /**
     * Only hashKey gets an initializer here; the other three stay null until a constructor assigns
     * them.
     */
    private String s2sName, s2sKey, secret, hashKey = "";

    public CastHALBService(HALBProxy.Strategy strategy, long flushInterval, String fileName, String deamonConf, NioClientBootstrap nioClientBootstrap) throws Exception {
        // fileName is resolved on the context class loader's classpath; if no such resource
        // exists, getResource returns null and construction fails with a NullPointerException
        // before the super constructor runs.
        super(strategy, flushInterval, Thread.currentThread().getContextClassLoader().getResource(fileName).getPath(), nioClientBootstrap);
        // xmlConfig is inherited and is read only after the super call, which receives the
        // resolved config path.
        appId = xmlConfig.getKeyIntValue("cast.appId");
        protoType = xmlConfig.getKeyValue("cast.protoType");
        XmlConfig deamonXmlConfig = new XmlConfig();
        deamonXmlConfig.init(Thread.currentThread().getContextClassLoader().getResource(deamonConf).getPath());
        // Each credential prefers the cast.* key from the service config and falls back to the
        // daemon config when getKeyValue returns null; for example, with no cast.s2sKey entry,
        // s2sKey takes the daemon's accessKey.
        s2sName = (xmlConfig.getKeyValue("cast.s2sName") == null ? deamonXmlConfig.getKeyValue("accessAccount") : xmlConfig.getKeyValue("cast.s2sName"));
        s2sKey = (xmlConfig.getKeyValue("cast.s2sKey") == null ? deamonXmlConfig.getKeyValue("accessKey") : xmlConfig.getKeyValue("cast.s2sKey"));
        secret = (xmlConfig.getKeyValue("cast.s2sToken") == null ? deamonXmlConfig.getKeyValue("accessAccount") : xmlConfig.getKeyValue("cast.s2sToken"));
    }

    /**
     * Same setup as the other constructor, but fallback credentials come from the daemon client's
     * loaded configuration instead of a second XML file.
     */
    public CastHALBService(HALBProxy.Strategy strategy, long flushInterval, String fileName, NioClientBootstrap nioClientBootstrap, DaemonClientService daemonClientService) throws Exception {
        super(strategy, flushInterval, Thread.currentThread().getContextClassLoader().getResource(fileName).getPath(), nioClientBootstrap, daemonClientService);
        appId = xmlConfig.getKeyIntValue("cast.appId");
        protoType = xmlConfig.getKeyValue("cast.protoType");
        s2sName = (xmlConfig.getKeyValue("cast.s2sName") == null ? daemonClientService.getClient().getConfig().getAccessAccount() : xmlConfig.getKeyValue("cast.s2sName"));
        s2sKey = (xmlConfig.getKeyValue("cast.s2sKey") == null ? daemonClientService.getClient().getConfig().getAccessKey() : xmlConfig.getKeyValue("cast.s2sKey"));
        secret = (xmlConfig.getKeyValue("cast.s2sToken") == null ? daemonClientService.getClient().getConfig().getAccessAccount() : xmlConfig.getKeyValue("cast.s2sToken"));
    }

    @Override
    public <T> void broadcast(long ugtype, long ugid, String serviceName, String functionName, T content) throws Exception {
        // Uses the configured protoType; the overload below differs only in taking the caller's
        // protoType instead.
        broadcast(s2sName, s2sKey, secret, hashKey, getContext(), appId, ugtype, ugid, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void broadcast(long ugtype, long ugid, String serviceName, String functionName, String protoType, T content) throws Exception {
        broadcast(s2sName, s2sKey, secret, hashKey, getContext(), appId, ugtype, ugid, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(long uid, String serviceName, String functionName, T content) throws Exception {
        // A single uid becomes a one-element list and uidInstIds is passed as null, so only the
        // uids size check applies.
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, null, Lists.newArrayList(uid), serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(long uid, String serviceName, String functionName, String protoType, T content) throws Exception {
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, null, Lists.newArrayList(uid), serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(List<Long> uids, String serviceName, String functionName, T content) throws Exception {
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, null, uids, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(List<Long> uids, String serviceName, String functionName, String protoType, T content) throws Exception {
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, null, uids, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(long uid, int instid, String serviceName, String functionName, T content) throws Exception {
        // Builds a one-element uid/instance list and passes uids as null, the reverse of the
        // uid-only overloads.
        List<UserInstIdType> uidInstIds = Lists.newArrayList();
        uidInstIds.add(new UserInstIdType(uid, instid));
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, uidInstIds, null, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(long uid, int instid, String serviceName, String functionName, String protoType, T content) throws Exception {
        List<UserInstIdType> uidInstIds = Lists.newArrayList();
        uidInstIds.add(new UserInstIdType(uid, instid));
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, uidInstIds, null, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, T content) throws Exception {
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, uidInstIds, uids, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, String protoType, T content) throws Exception {
        unicast(s2sName, s2sKey, secret, hashKey, getContext(), appId, uidInstIds, uids, serviceName, functionName, protoType, getTraceId(), content);
    }

    @Override
    public <T> void unicast(String s2sName, String s2sKey, String secret, String hashKey, String context, int appId, List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, String protoType, String traceId, T content) throws Exception {
        // Accepts only the exact names of the yyp and protobuf constants; a null protoType also
        // fails because equals(null) is false. All checks run before the request is built, so a
        // rejected call sends nothing.
        if (!ProtocolEnum.yyp.name().equals(protoType) && !ProtocolEnum.protobuf.name().equals(protoType)) {
            throw new Exception("unsupported protoType");
        }

        // A null list skips its check, so either list may be null; when both are given, each is
        // capped separately.
        if (uidInstIds != null && uidInstIds.size() > CAST_MAX_SIZE) {
            throw new Exception("exceed max size of uidInstIds:" + CAST_MAX_SIZE);
        }

        if (uids != null && uids.size() > CAST_MAX_SIZE) {
            throw new Exception("exceed max size of uids:" + CAST_MAX_SIZE);
        }

        // The parameters shadow the fields with the same names, so every value here comes from the
        // caller, not from configuration.
        UnicastInfo<T> req = new UnicastInfo<>();
        req.s2sName = s2sName;
        req.s2sKey = s2sKey;
        req.secret = secret;
        req.hashKey = hashKey;
        req.context = context;
        req.appId = appId;
        req.uidInstids = uidInstIds;
        req.uids = uids;
        req.serviceName = serviceName;
        req.functionName = functionName;
        req.protoType = protoType;
        req.traceId = traceId;
        req.data = content;

        UnicastReq castReq = new UnicastReq();
        // The bean is converted into the wire packet before the header is set; the header uses a
        // fixed constant distinct from the one broadcast uses.
        castReq.convertFromObj(req);
        castReq.setHeader(new YYPHeader(1460056));

        send(castReq);
    }

    @Override
    public <T> void broadcast(String s2sName, String s2sKey, String secret, String hashKey, String context, int appId, long ugtype, long ugid, String serviceName, String functionName, String protoType, String traceId, T content) throws Exception {
        if (!ProtocolEnum.yyp.name().equals(protoType) && !ProtocolEnum.protobuf.name().equals(protoType)) {
            throw new Exception("unsupported protoType");
        }

        BroadcastInfo<T> req = new BroadcastInfo<>();
        req.s2sName = s2sName;
        req.s2sKey = s2sKey;
        req.secret = secret;
        req.hashKey = hashKey;
        req.context = context;
        req.appId = appId;
        // Group type and id are combined into one UserGroupIdType; unlike unicast there is no
        // target count limit.
        req.ugid = new UserGroupIdType(ugtype, ugid);
        req.serviceName = serviceName;
        req.functionName = functionName;
        req.protoType = protoType;
        req.traceId = traceId;
        req.data = content;

        BroadcastReq castReq = new BroadcastReq();
        castReq.convertFromObj(req);
        castReq.setHeader(new YYPHeader(1460568));

        send(castReq);
    }

    /**
     * Single source of the context value for every short overload; a different context can only be
     * sent through the full methods.
     */
    private String getContext() {
        return "";
    }

    /**
     * Single source of the trace id for every short overload, as with getContext.
     */
    private String getTraceId() {
        return "";
    }
}
