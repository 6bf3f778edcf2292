/*
 * Declares the older, channel-oriented cast API. It covers broadcasts to a top or sub channel,
 * multicast to a uid list, unicast, and a general cast whose Uint castType selects the delivery
 * mode. Each is addressed by topSid, subSid and a maxType/minType pair. The uid-taking broadcast
 * and channel unicast forms are deprecated, and send(Packet) lets callers push an already built
 * packet.
 */
package com.yy.anka.io.client.svc;

import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.protopack.util.Uint;

import java.util.List;

public interface CastService {
    @Deprecated
    public <T> void broadcastTopSid(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    @Deprecated
    public <T> void broadcastSubSid(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    public <T> void broadcastTopSid(long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    public <T> void broadcastSubSid(long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    public <T> void multicast(long uid, long topSid, long subSid, int maxType, int minType, List<Long> uids, T content) throws Exception;

    public <T> void unicast(long uid, int maxType, int minType, T content) throws Exception;

    @Deprecated
    public <T> void unicast(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    public <T> void directionalUnicast(long uid, long topSid, long subSid, int maxType, int minType, T content) throws Exception;

    public <T> void cast(long uid, long topSid, long subSid, int maxType, int minType, List<Long> uids, Uint castType, T content) throws Exception;

    void send(Packet packet) throws Exception;
}
