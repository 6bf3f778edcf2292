/*
 * Builds mobile-service cast messages and passes them to the inherited NIO client proxy for
 * sending. Each broadcast, multicast, unicast and directional-unicast overload picks a CastType
 * and fills in defaults before calling the nine-argument cast. Those defaults are uid 0 for the
 * uid-less broadcasts, zero channel ids for the short unicast, and an empty uid list everywhere
 * except multicast. That cast method packs the fields and the configured app id into an
 * MChannelRsp. send then wraps it in an MPacketRsp with a header for the given uri and hands it to
 * the superclass.
 */
package com.yy.anka.io.client.svc;

import com.yy.anka.io.client.halb.NioClientHALBProxy;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.codec.protocol.MPacketRsp;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.halbproxy2.HALBProxy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileCastHALBService extends NioClientHALBProxy implements
		CastService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(MobileCastHALBService.class);
	/**
	 * Field initializers run only after the superclass constructor returns, so this read depends
	 * on xmlConfig already being populated by then; the value is fixed for the life of the
	 * instance.
	 */
	private int appId = xmlConfig.getKeyIntValue("mobsrv.appId");

	public MobileCastHALBService(HALBProxy.Strategy strategy, long timeout,
			String xmlPath, NioClientBootstrap nioClientBootstrap)
			throws Exception {
		// The path is resolved as a classpath resource through the context class loader; if no
		// such resource exists, getResource returns null and construction fails with a
		// NullPointerException.
		super(strategy, timeout, Thread.currentThread()
				.getContextClassLoader().getResource(xmlPath).getPath(),
				nioClientBootstrap);
	}

	public MobileCastHALBService(HALBProxy.Strategy strategy, long timeout,
			String xmlPath, NioClientBootstrap nioClientBootstrap,
			DaemonClientService daemonService) throws Exception {
		// Same resolution as the other constructor, with the daemon service passed through
		// unchanged.
		super(strategy, timeout, Thread.currentThread()
				.getContextClassLoader().getResource(xmlPath).getPath(),
				nioClientBootstrap, daemonService);
	}

	@Deprecated
	@Override
	public <T> void broadcastTopSid(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj) throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCTOPCH.getValue(), channelObj);
	}

	@Deprecated
	public <T> void broadcastTopSid(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj, String contentType)
			throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCTOPCH.getValue(), channelObj, contentType);
	}

	@Override
	public <T> void broadcastTopSid(long tSid, long sSid, int maxType,
			int minType, T channelObj) throws Exception {
		// The uid-less broadcast form always sends uid 0.
		cast(0, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCTOPCH.getValue(), channelObj);
	}

	public <T> void broadcastTopSid(long tSid, long sSid, int maxType,
			int minType, T channelObj, String contentType) throws Exception {
		cast(0, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCTOPCH.getValue(), channelObj, contentType);
	}

	@Deprecated
	@Override
	public <T> void broadcastSubSid(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj) throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCSUBCH.getValue(), channelObj);
	}

	@Deprecated
	public <T> void broadcastSubSid(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj, String contentType)
			throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCSUBCH.getValue(), channelObj, contentType);
	}

	@Override
	public <T> void broadcastSubSid(long tSid, long sSid, int maxType,
			int minType, T channelObj) throws Exception {
		// Same as the top-channel form but tagged BCSUBCH.
		cast(0, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCSUBCH.getValue(), channelObj);
	}

	public <T> void broadcastSubSid(long tSid, long sSid, int maxType,
			int minType, T channelObj, String contentType) throws Exception {
		cast(0, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.BCSUBCH.getValue(), channelObj, contentType);
	}

	@Override
	public <T> void multicast(long uid, long tSid, long sSid, int maxType,
			int minType, List<Long> uids, T channelObj) throws Exception {
		// The caller's list is passed along by reference and becomes the recipient list of the
		// message.
		cast(uid, tSid, sSid, maxType, minType, uids,
				CastType.MUlTIUSERS.getValue(), channelObj);
	}

	public <T> void multicast(long uid, long tSid, long sSid, int maxType,
			int minType, List<Long> uids, T channelObj, String contentType)
			throws Exception {
		cast(uid, tSid, sSid, maxType, minType, uids,
				CastType.MUlTIUSERS.getValue(), channelObj, contentType);
	}

	@Override
	public <T> void unicast(long uid, int maxType, int minType, T channelObj)
			throws Exception {
		// This short form carries no channel, so both channel ids are sent as 0.
		cast(uid, 0L, 0L, maxType, minType, new ArrayList<Long>(),
				CastType.CAST.getValue(), channelObj);
	}

	@Deprecated
	@Override
	public <T> void unicast(long uid, long tSid, long sSid, int maxType,
			int minType, T channelObj) throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.CAST.getValue(), channelObj);
	}

	public <T> void unicast(long uid, int maxType, int minType, T channelObj,
			String contentType) throws Exception {
		cast(uid, 0L, 0L, maxType, minType, new ArrayList<Long>(),
				CastType.CAST.getValue(), channelObj, contentType);
	}

	@Deprecated
	public <T> void unicast(long uid, long tSid, long sSid, int maxType,
			int minType, T channelObj, String contentType) throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.CAST.getValue(), channelObj, contentType);
	}

	@Override
	public <T> void directionalUnicast(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj) throws Exception {
		// Unlike plain unicast, this form keeps the channel ids and uses the directional cast
		// type.
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.MOBSRV_DIRECTIONAL_UNICAST.getValue(), channelObj);
	}

	public <T> void directionalUnicast(long uid, long tSid, long sSid,
			int maxType, int minType, T channelObj, String contentType)
			throws Exception {
		cast(uid, tSid, sSid, maxType, minType, new ArrayList<Long>(),
				CastType.MOBSRV_DIRECTIONAL_UNICAST.getValue(), channelObj,
				contentType);
	}

	@Override
	public <T> void cast(long uid, long tSid, long sSid, int maxType,
			int minType, List<Long> uids, Uint castType, T channelObj)
			throws Exception {
		// A null content type means cast leaves the content type unset.
		cast(uid, tSid, sSid, maxType, minType, uids, castType, channelObj,
				null);
	}

	public <T> void cast(long uid, long tSid, long sSid, int maxType,
			int minType, List<Long> uids, Uint castType, T channelObj,
			String contentType) throws Exception {
		MChannelRsp<T> mChannelRsp = new MChannelRsp<T>();
		// The narrowing cast keeps only the low 16 bits, so for example maxType 70000 is sent as
		// 4464.
		mChannelRsp.maxType = (short) maxType;
		mChannelRsp.minType = (short) minType;
		mChannelRsp.uid = uid;
		mChannelRsp.topSid = tSid;
		mChannelRsp.subSid = sSid;
		mChannelRsp.payload = channelObj;
		mChannelRsp.castType = castType;
		mChannelRsp.uids = uids;
		// The app id is wrapped in a new Uint on every call.
		mChannelRsp.appId = new Uint(appId);

		// Blank values are treated like null, so a content type of "  " leaves the message without
		// a content type.
		if (contentType != null && !"".equals(contentType.trim())) {
			mChannelRsp.setContentType(contentType);
		}

		// Every cast goes out with uri 720, whatever its cast type.
		send(720, mChannelRsp);
	}

	@Deprecated
	public <T> void send(int uri, MChannelRsp<T> mChannelRsp) throws Exception {
		// Every cast is logged at info level with the full message.
		LOGGER.info("cast mobsrv info:{}, castType:{}", mChannelRsp,
				mChannelRsp.castType);
		MPacketRsp mPacketRsp = new MPacketRsp();
		// The channel object is converted into the packet before the header carrying the uri is
		// attached. The packet is then passed to the inherited single-argument send.
		mPacketRsp.convertFromObj(mChannelRsp);
		mPacketRsp.setHeader(new YYPHeader(uri));
		send(mPacketRsp);
	}
}
