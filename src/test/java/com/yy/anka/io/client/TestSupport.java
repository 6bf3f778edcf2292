/*
 * Static helpers the client tests build on. They supply ports with no listener or with a listener
 * that drops every connection, a ClientClassConfig aimed at loopback ports, and a SendRouter
 * initialised from a registry, configs and interceptors. They also build a java.lang.reflect.Proxy
 * over ClientDefaultInvocationHandler. Received is the Dispatcher handed to NioClientBootstrap: it
 * queues each arriving packet with its sender's port, so tests can take them in order with a
 * bounded wait.
 */
package com.yy.anka.io.client;

import static org.junit.Assert.assertNotNull;

import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.client.proxy.ClientDefaultInvocationHandler;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.SendRouter;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.core.invoke.interceptor.InterceptorWrapper;
import com.yy.anka.io.netty.Dispatcher;
import com.yy.anka.io.netty.codec.YypCodec;
import com.yy.anka.io.registry.Registry;

import io.netty.channel.Channel;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Wiring the tests share: routers and proxies as a caller builds them, a Dispatcher that keeps
 * what arrives, and confs on the classpath.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * A loopback port nothing listens on.
     */
    static int deadPort() throws IOException {
        // Binding port 0 gets a free port, and try-with-resources closes the socket before the
        // port is returned, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A loopback server that closes each connection it accepts, so every call to it finds the
     * connection closed by the peer. Closing it stops it.
     */
    static ServerSocket closingServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Each accepted socket is closed at once; once the ServerSocket itself is closed, accept
        // throws and the loop ends.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    server.accept().close();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // Daemon, so an acceptor left blocked in accept cannot keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static ClientClassConfig config(Class<?> rpcClazz, String protocol, int... ports) {
        ClientClassConfig config = new ClientClassConfig();
        config.setRpcClazz(rpcClazz);
        config.setProtocol(protocol);
        config.setSotimeout(3000);
        config.setCtimeout(3000);
        // One loopback address per port, in the order given; for example, ports 5000 and 5001 give
        // two addresses in that order.
        InetSocketAddress[] addresses = new InetSocketAddress[ports.length];
        for (int i = 0; i < ports.length; i++) {
            addresses[i] = new InetSocketAddress("127.0.0.1", ports[i]);
        }
        // With no ports the direct address is null, which config(cls, null) in the s2s test relies
        // on, because its nodes come from S2sRegistry.
        config.setDirectAddress(ports.length > 0 ? addresses : null);
        return config;
    }

    static SendRouter router(Registry registry, Map<String, ClientClassConfig> configs,
            Map<String, InterceptorWrapper> interceptors) {
        SendRouter router = new SendRouter();
        router.setRegistry(registry);
        router.setClientClassConfigMap(configs);
        router.setInterceptors(interceptors);
        // init runs only after the registry, configs and interceptors are set; the tests often
        // pass null interceptors.
        router.init();
        return router;
    }

    static <T> T proxy(Class<T> clazz, SendRouter router, String id) {
        ClientDefaultInvocationHandler handler = new ClientDefaultInvocationHandler();
        handler.setRouter(router);
        // The tests use the config map key as the id, for example "shop" or "retrying".
        handler.setId(id);
        // Casting through clazz returns T without an unchecked cast.
        return clazz.cast(Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] {clazz}, handler));
    }

    /**
     * Writes a conf where the context class loader finds it (the test classes' folder).
     */
    static void onClasspath(String name, String xml) throws Exception {
        // Paths.get on the classpath root only works when the test classes sit in a folder rather
        // than a jar.
        Files.write(Paths.get(TestSupport.class.getResource("/").toURI()).resolve(name),
                xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps each packet that reaches it and the port of the server it came from.
     */
    static class Received implements Dispatcher {
        final BlockingQueue<AnkaPacket> packets = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> ports = new LinkedBlockingQueue<>();

        @Override
        public void dispatch(Channel channel, Object message) {
            // The port is queued before the packet, so by the time next returns a packet its port
            // is already waiting.
            ports.add(((InetSocketAddress) channel.remoteAddress()).getPort());
            packets.add((AnkaPacket) message);
        }

        AnkaPacket next() throws InterruptedException {
            // Waits up to five seconds; a null result on timeout fails the test with the message
            // below.
            AnkaPacket packet = packets.poll(5, TimeUnit.SECONDS);
            assertNotNull("no packet reached the dispatcher", packet);
            return packet;
        }

        int nextPort() throws InterruptedException {
            next();
            // poll needs no wait here, because dispatch added this port before the packet that
            // next just took.
            return ports.poll();
        }

        NioClientBootstrap bootstrap() {
            // setCodec is called before init, and the bootstrap dispatches to this Received.
            NioClientBootstrap bootstrap = new NioClientBootstrap(this, 3000);
            bootstrap.setCodec(new YypCodec());
            bootstrap.init();
            return bootstrap;
        }
    }
}
