/*
 * Declares the newer cast API, addressed by service and function names instead of channel ids.
 * Broadcast targets a user group given by ugtype and ugid; unicast targets single uids, uid lists,
 * or uid/instance pairs. Each short form has a twin taking an explicit protoType. The two long
 * forms take every field, including credentials, context and trace id, so an implementation can
 * route all short forms through them.
 */
package com.yy.anka.io.client.svc;

import com.yy.anka.io.codec.protocol.bean.UserInstIdType;
import com.yy.ent.commons.protopack.base.Packet;

import java.util.List;

public interface CastServiceV2 {
    public <T> void broadcast(long ugtype, long ugid, String serviceName, String functionName, T content) throws Exception;

    public <T> void broadcast(long ugtype, long ugid, String serviceName, String functionName, String protoType, T content) throws Exception;

    public <T> void unicast(long uid, String serviceName, String functionName, T content) throws Exception;

    public <T> void unicast(long uid, String serviceName, String functionName, String protoType, T content) throws Exception;

    public <T> void unicast(List<Long> uids, String serviceName, String functionName, T content) throws Exception;

    public <T> void unicast(List<Long> uids, String serviceName, String functionName, String protoType, T content) throws Exception;

    public <T> void unicast(long uid, int instid, String serviceName, String functionName, T content) throws Exception;

    public <T> void unicast(long uid, int instid, String serviceName, String functionName, String protoType, T content) throws Exception;

    public <T> void unicast(List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, T content) throws Exception;

    public <T> void unicast(List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, String protoType, T content) throws Exception;

    /**
     * Both uidInstIds and uids can be given in one call, so a single request can carry
     * instance-specific and plain user targets together.
     */
    public <T> void unicast(String s2sName, String s2sKey, String secret, String hashKey, String context, int appId, List<UserInstIdType> uidInstIds, List<Long> uids, String serviceName, String functionName, String protoType, String traceId, T content) throws Exception;

    public <T> void broadcast(String s2sName, String s2sKey, String secret, String hashKey, String context, int appId, long ugtype, long ugid, String serviceName, String functionName, String protoType, String traceId, T content) throws Exception;

    void send(Packet packet) throws Exception;
}
