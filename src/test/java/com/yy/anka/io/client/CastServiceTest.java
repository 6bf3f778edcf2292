/*
 * Runs the cast, ent cast and mobile cast services against a local YYP stub server and checks what
 * each call put on the wire. Each test writes confs that name the stub as the only server and
 * builds a service from them on a shared client bootstrap. It then makes one call and decodes the
 * packet returned through received, checking its uri and the fields set from the arguments and the
 * conf. One test checks refusals instead.
 */
package com.yy.anka.io.client;

import static com.yy.anka.io.client.TestSupport.onClasspath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.client.svc.CastHALBService;
import com.yy.anka.io.client.svc.EntCastHALBService;
import com.yy.anka.io.client.svc.MobileCastHALBService;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.protocol.bean.BroadcastInfo;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.codec.protocol.bean.MChannelRsp;
import com.yy.anka.io.codec.protocol.bean.UnicastInfo;
import com.yy.anka.io.codec.protocol.bean.UserInstIdType;
import com.yy.anka.io.codec.protocol.bean.cast.CastType;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.commons.protopack.util.Uint;
import com.yy.ent.halbproxy2.HALBProxy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.YypStubServer;

/**
 * The cast services built from their confs send to the stand-in server; its echo, decoded, is
 * what the call set.
 */
public class CastServiceTest {

    private final TestSupport.Received received = new TestSupport.Received();
    /**
     * The client bootstrap that every service here sends through; stopped after each test.
     */
    private final NioClientBootstrap bootstrap = received.bootstrap();
    private YypStubServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort for the confs.
        server = new YypStubServer(0);
        // Shared conf fragment that lists the stub as the service's only server.
        String servers = "<srvName>cast_test</srvName><groupId>0</groupId><s2sType>0</s2sType>"
                + "<servers>127.0.0.1:" + server.getPort() + "</servers>";
        // The cast conf supplies appId 77, protoType yyp and s2sName conf_name, all asserted in
        // the unicast test.
        onClasspath("cast-test.xml", "<conf>" + servers
                + "<cast><appId>77</appId><protoType>yyp</protoType><s2sName>conf_name</s2sName></cast></conf>");
        // Only accessKey is checked: it becomes the s2sKey of casts built with this daemon conf.
        onClasspath("daemon-test.xml", "<conf><accessAccount>daemon_account</accessAccount>"
                + "<accessKey>daemon_key</accessKey></conf>");
        // appId 15 and moduleId 6 come back as Uints in the ent packet.
        onClasspath("ent-test.xml", "<conf>" + servers + "<entsrv><appId>15</appId><moduleId>6</moduleId></entsrv></conf>");
        onClasspath("mob-test.xml", "<conf>" + servers + "<mobsrv><appId>16</appId></mobsrv></conf>");
    }

    @After
    public void stop() {
        bootstrap.stop();
        // JUnit builds a new instance for each test, so each test gets a fresh stub and bootstrap.
        server.close();
    }

    private CastHALBService castService() throws Exception {
        // Takes the daemon conf by name, so its accessKey daemon_key becomes s2sKey.
        return new CastHALBService(HALBProxy.Strategy.ROUND_ROBIN, 1000, "cast-test.xml", "daemon-test.xml", bootstrap);
    }

    @Test
    public void unicastAndBroadcastSendTheirInfoWithTheFixedUris() throws Exception {
        CastHALBService cast = castService();

        cast.unicast(Collections.singletonList(new UserInstIdType(5L, 2)), Arrays.asList(8L, 9L), "svc", "fn", "payload");
        AnkaPacket unicast = received.next();
        // The TypeToken keeps the generic payload type that erasure drops, so data decodes as a
        // String.
        UnicastInfo<String> unicastInfo = (UnicastInfo<String>) unicast.convertToObj(
                new TypeToken<UnicastInfo<String>>() {}.getType());
        assertEquals("1460056", unicast.getHeader().uri());
        assertEquals("conf_name", unicastInfo.s2sName);
        assertEquals("daemon_key", unicastInfo.s2sKey);
        assertEquals(77, unicastInfo.appId);
        assertEquals(2, unicastInfo.uidInstids.get(0).instid);
        assertEquals(Arrays.asList(8L, 9L), unicastInfo.uids);
        assertEquals("fn", unicastInfo.functionName);
        assertEquals("yyp", unicastInfo.protoType);
        assertEquals("payload", unicastInfo.data);

        // This constructor takes a DaemonClientService instead of a daemon conf, and that
        // service's key, client_key, becomes s2sKey.
        new CastHALBService(HALBProxy.Strategy.RANDOM, 1000, "cast-test.xml", bootstrap,
                new DaemonClientService("client_account", "client_key")).broadcast(3L, 4L, "svc", "fn", 11L);
        AnkaPacket broadcast = received.next();
        BroadcastInfo<Long> broadcastInfo = (BroadcastInfo<Long>) broadcast.convertToObj(
                new TypeToken<BroadcastInfo<Long>>() {}.getType());
        assertEquals("1460568", broadcast.getHeader().uri());
        assertEquals("client_key", broadcastInfo.s2sKey);
        // The first two broadcast arguments, 3 and 4, become ugid.ugtype and ugid.ugid.
        assertEquals(3L, broadcastInfo.ugid.ugtype);
        assertEquals(4L, broadcastInfo.ugid.ugid);
        assertEquals(Long.valueOf(11L), broadcastInfo.data);
    }

    @Test
    public void castRefusesAnUnknownProtoTypeMoreThan50UidsAndAMissingConf() throws Exception {
        CastHALBService cast = castService();
        List<Long> uids = new ArrayList<>();
        // Builds uids 0 through 50, 51 in all, one above the limit of 50.
        for (long uid = 0; uid < 51; uid++) {
            uids.add(uid);
        }

        // The message must match exactly; json is refused on both the unicast and the broadcast
        // path.
        assertRefused(() -> cast.unicast(1L, "svc", "fn", "json", "x"), "unsupported protoType");
        assertRefused(() -> cast.broadcast(1L, 2L, "svc", "fn", "json", "x"), "unsupported protoType");
        assertRefused(() -> cast.unicast(uids, "svc", "fn", "x"), "exceed max size of uids:50");
        try {
            // A conf that is not on the classpath surfaces as a NullPointerException from the
            // constructor.
            new CastHALBService(HALBProxy.Strategy.ROUND_ROBIN, 1000, "absent.xml", "daemon-test.xml", bootstrap);
            fail("built from a conf that is not on the classpath");
        } catch (NullPointerException expected) {
        }
    }

    /**
     * Lets the lambdas below throw checked exceptions, which Runnable does not allow.
     */
    private interface Cast {
        void run() throws Exception;
    }

    private static void assertRefused(Cast cast, String message) {
        try {
            cast.run();
            // fail throws an AssertionError, which is an Error, so the catch below does not
            // swallow it.
            fail("not refused: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void entCastSendsAnEChannelRspWithUri682() throws Exception {
        EntCastHALBService cast = new EntCastHALBService(HALBProxy.Strategy.ROUND_ROBIN, 1000, "ent-test.xml", bootstrap);

        // Passes uid 10, subSid 30, maxType 3 and minType2 4; in the packet maxType reads 300
        // while minType2 stays 4.
        cast.multicast(10L, 20L, 30L, 3, 4, Arrays.asList(1L, 2L), "hi");

        AnkaPacket packet = received.next();
        EChannelRsp<String> rsp = (EChannelRsp<String>) packet.convertToObj(new TypeToken<EChannelRsp<String>>() {}.getType());
        assertEquals("682", packet.getHeader().uri());
        assertEquals(new Uint(15), rsp.appId);
        assertEquals(new Uint(6), rsp.moduleId);
        assertEquals(CastType.MUlTIUSERS.getValue(), rsp.castType);
        assertEquals(10L, rsp.uid);
        assertEquals(30L, rsp.subSid);
        assertEquals(new Uint(300), rsp.maxType);
        assertEquals(4, rsp.minType2);
        assertEquals(Arrays.asList(1L, 2L), rsp.uids);
        assertEquals("hi", rsp.payload);
    }

    @Test
    public void mobileCastSendsAnMChannelRspWithUri720AndTheContentType() throws Exception {
        MobileCastHALBService cast = new MobileCastHALBService(HALBProxy.Strategy.ROUND_ROBIN, 1000, "mob-test.xml", bootstrap);

        // Here maxType 3 arrives unchanged, unlike the 300 of the ent cast, and the packet carries
        // an empty uid list.
        cast.unicast(10L, 3, 4, "hi", "application/json");

        AnkaPacket packet = received.next();
        MChannelRsp<String> rsp = (MChannelRsp<String>) packet.convertToObj(new TypeToken<MChannelRsp<String>>() {}.getType());
        assertEquals("720", packet.getHeader().uri());
        assertEquals(new Uint(16), rsp.appId);
        assertEquals(CastType.CAST.getValue(), rsp.castType);
        assertEquals(10L, rsp.uid);
        assertEquals(3, rsp.maxType);
        assertTrue(rsp.uids.isEmpty());
        assertEquals("hi", rsp.payload);
        // The content type argument is passed through to the packet unchanged.
        assertEquals("application/json", rsp.getContentType());
    }
}
