/*
 * Sends packets through NioClient and NioClientHALBProxy to two YypStubServer instances and checks
 * the echoes that come back into TestSupport.Received. Both tests share one NioClientBootstrap
 * whose Dispatcher is that Received, so replies are taken in arrival order from its queues. The
 * ugid in each packet body marks which send an echo belongs to. The HALB test routes first by a
 * temporary conf, then by server lists published through DaemonClientService under the conf's
 * srvName, and finally by an empty list.
 */
package com.yy.anka.io.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.yy.anka.io.client.halb.NioClientHALBProxy;
import com.yy.anka.io.client.netty.NioClient;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.codec.protocol.YYPHeader;
import com.yy.anka.io.codec.protocol.bean.UserGroupIdType;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.halbproxy2.HALBProxy;
import com.yy.ent.halbproxy2.ServerInfo;
import com.yy.ent.halbproxy2.exception.HALBException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

import stubs.YypStubServer;

/**
 * NioClient and NioClientHALBProxy sending to the stand-in server, whose echo reaches the
 * caller's Dispatcher.
 */
public class NioClientTest {

    /**
     * Received is the bootstrap's Dispatcher, so every echo from either server lands in its
     * queues.
     */
    private final TestSupport.Received received = new TestSupport.Received();
    /**
     * Field initializers run before the constructor, so the bootstrap is initialised before the
     * servers start; JUnit makes a new instance for each test, so each test gets its own bootstrap
     * and servers.
     */
    private final NioClientBootstrap bootstrap = received.bootstrap();
    private final YypStubServer serverA;
    private final YypStubServer serverB;

    public NioClientTest() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one chosen.
        serverA = new YypStubServer(0);
        serverB = new YypStubServer(0);
    }

    /**
     * Runs after each test and stops the client side and both servers that this instance created.
     */
    @After
    public void stop() {
        bootstrap.stop();
        serverA.close();
        serverB.close();
    }

    /**
     * Uri 4242 with a UserGroupIdType whose ugid marks the packet, so an echo can be matched to
     * its send.
     */
    private static AnkaPacket packet(long ugid) {
        return PacketUtils.parsePacket(new YYPHeader(4242), new UserGroupIdType(1L, ugid), null);
    }

    @Test
    public void theEchoOfASentPacketReachesTheDispatcherAndCloseEndsSending() throws Exception {
        NioClient client = new NioClient("127.0.0.1", serverA.getPort(), bootstrap);

        client.send(packet(99L));

        AnkaPacket reply = received.next();
        // The uri comes back as the string "4242", and ugid 99 shows the body is the one that was
        // sent.
        assertEquals("4242", reply.getHeader().uri());
        assertEquals(99L, ((UserGroupIdType) reply.convertToObj(UserGroupIdType.class)).ugid);
        client.close();
        // A send after close must throw IllegalStateException; reaching fail means it did not.
        try {
            client.send(packet(1L));
            fail("sent after close");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void halbProxySendsToTheConfServersThenToTheDaemonsReports() throws Exception {
        File conf = File.createTempFile("halb", ".xml");
        conf.deleteOnExit();
        // The srvName halb_test is the name the later publish calls use, and servers lists both
        // ports.
        Files.write(conf.toPath(), ("<conf><srvName>halb_test</srvName><groupId>1</groupId><s2sType>0</s2sType>"
                + "<servers>127.0.0.1:" + serverA.getPort() + ",127.0.0.1:" + serverB.getPort() + "</servers></conf>")
                .getBytes(StandardCharsets.UTF_8));
        NioClientHALBProxy proxy = new NioClientHALBProxy(HALBProxy.Strategy.ROUND_ROBIN, 1000, conf.getPath(),
                bootstrap, new DaemonClientService("account", "key"));

        proxy.send(packet(1L));
        proxy.send(packet(2L));
        // Compared as sets because the test asserts one packet per server, not which server round
        // robin picks first.
        assertEquals(new HashSet<>(Arrays.asList(serverA.getPort(), serverB.getPort())),
                new HashSet<>(Arrays.asList(received.nextPort(), received.nextPort())));

        // Publishing only B under halb_test replaces the conf's list, so both following sends
        // reach B.
        DaemonClientService.publish("halb_test", Collections.singletonList(new ServerInfo("127.0.0.1", serverB.getPort())));
        proxy.send(packet(3L));
        proxy.send(packet(4L));
        assertEquals(serverB.getPort(), received.nextPort());
        assertEquals(serverB.getPort(), received.nextPort());

        // With an empty published list the proxy has no server, and send throws HALBException.
        DaemonClientService.publish("halb_test", Collections.<ServerInfo>emptyList());
        try {
            proxy.send(packet(5L));
            fail("sent with no server");
        } catch (HALBException expected) {
        }
    }
}
