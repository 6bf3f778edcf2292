/*
 * Calls ShopService over thrift through a SendRouter and ClientDefaultInvocationHandler, against
 * ThriftStubServer or a hand-written socket server. Results are checked field by field, so nested
 * structs, lists of structs and plain String results must all read back. Two tests close a server
 * and restart it on the same port, which leaves pooled connections dead; this shows which configs
 * recover, whether through a ping validator, through retryOnClose, or not at all. Another test
 * uses a server that drops every connection. The last test answers with a thrift EXCEPTION message
 * and checks how it surfaces as an AnkaException.
 */
package com.yy.anka.io.client;

import static com.yy.anka.io.client.TestSupport.closingServer;
import static com.yy.anka.io.client.TestSupport.config;
import static com.yy.anka.io.client.TestSupport.proxy;
import static com.yy.anka.io.client.TestSupport.router;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.SendRouter;
import com.yy.anka.io.registry.impl.LocalRegistry;
import com.yy.anka.io.rpc.exception.AnkaException;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

import stubs.ThriftStubServer;

/**
 * thrift calls through SendRouter and ClientDefaultInvocationHandler against the stand-in server,
 * which answers each call with its own argument.
 */
public class ThriftCallTest {

    /**
     * Public fields and a public no-argument constructor; the package-private constructor is a
     * shorthand for building test data.
     */
    public static class Item {
        public String name;

        public Item() {
        }

        Item(String name) {
            this.name = name;
        }
    }

    /**
     * One argument that covers an int, a long, a String, a list of structs and a nested struct.
     */
    public static class Order {
        public int id;
        public long amount;
        public String note;
        public List<Item> items;
        public Item main;
    }

    /**
     * One String field: the echo of it reads as a plain String result.
     */
    public static class Name {
        public String value;
    }

    public interface ShopService {
        Order place(Order order);

        String greet(Name name);
    }

    /**
     * One config under key "shop", which is also the proxy id, with a LocalRegistry and no
     * interceptors.
     */
    private static ShopService shop(ClientClassConfig config) {
        SendRouter router = router(new LocalRegistry(), Collections.singletonMap("shop", config), null);
        return proxy(ShopService.class, router, "shop");
    }

    private static Name name(String value) {
        Name name = new Name();
        name.value = value;
        return name;
    }

    /**
     * A java.lang.reflect.Proxy wraps checked exceptions the interface method does not declare in
     * UndeclaredThrowableException; its cause is taken as the AnkaException.
     */
    private static AnkaException failure(Runnable call) {
        try {
            call.run();
        } catch (UndeclaredThrowableException e) {
            return (AnkaException) e.getCause();
        }
        // Reached only when the call returned normally; the return after fail only satisfies the
        // compiler.
        fail("the call did not fail");
        return null;
    }

    @Test
    public void structAndPlainResultsAreReadBackWithPingValidation() throws Exception {
        ThriftStubServer server = new ThriftStubServer(0);
        int port = server.getPort();
        ClientClassConfig config = config(ShopService.class, "thrift", port);
        config.setValidator("anka_ping");
        ShopService shop = shop(config);
        Order order = new Order();
        order.id = 3;
        // 1L << 40 is 1099511627776, past the int range, so the assertion shows all 64 bits come
        // back.
        order.amount = 1L << 40;
        order.note = "gift";
        order.items = Arrays.asList(new Item("tea"), new Item("cup"));
        order.main = new Item("pot");
        try {
            Order reply = shop.place(order);
            assertEquals(3, reply.id);
            assertEquals(1L << 40, reply.amount);
            assertEquals("gift", reply.note);
            // Index 1 checks the list's order as well as its content.
            assertEquals("cup", reply.items.get(1).name);
            assertEquals("pot", reply.main.name);
            assertEquals("ann", shop.greet(name("ann")));

            // the pooled connection is to a server that has gone away: the ping fails on borrow
            // and a new connection is made, although no retry is allowed
            server.close();
            // Restarted on the same port, so the pooled address still points to this server.
            server = new ThriftStubServer(port);
            assertEquals("bob", shop.greet(name("bob")));
        } finally {
            // server may have been reassigned, so this closes whichever instance is current.
            server.close();
        }
    }

    @Test
    public void aConnectionClosedByTheServerIsRetriedAsRetryOnCloseAllows() throws Exception {
        ThriftStubServer server = new ThriftStubServer(0);
        int port = server.getPort();
        ClientClassConfig retrying = config(ShopService.class, "thrift", port);
        // One retry when the connection is found closed; the "once" config to the same port leaves
        // retryOnClose unset.
        retrying.setRetryOnClose(1);
        // Both configs sit in one router, so the two proxies share it but keep separate settings.
        Map<String, ClientClassConfig> configs = new LinkedHashMap<>();
        configs.put("retrying", retrying);
        configs.put("once", config(ShopService.class, "thrift", port));
        SendRouter router = router(new LocalRegistry(), configs, null);
        ShopService withRetry = proxy(ShopService.class, router, "retrying");
        ShopService withoutRetry = proxy(ShopService.class, router, "once");
        try {
            // These first calls leave a pooled connection per config open to the old server.
            withRetry.greet(name("first"));
            withoutRetry.greet(name("first"));

            // After the restart, both pooled connections are closed by the peer.
            server.close();
            server = new ThriftStubServer(port);

            // The retry reconnects to the new server and returns its echo, while the config
            // without a retry fails the same call.
            assertEquals("again", withRetry.greet(name("again")));
            failure(() -> withoutRetry.greet(name("again")));
        } finally {
            server.close();
        }
    }

    @Test
    public void aCallFailsWhenEveryRetryFindsTheConnectionClosed() throws Exception {
        // Every connection is closed on accept, so the one allowed retry also finds it closed and
        // the call fails.
        try (ServerSocket server = closingServer()) {
            ClientClassConfig config = config(ShopService.class, "thrift", server.getLocalPort());
            config.setRetryOnClose(1);
            ShopService shop = shop(config);

            failure(() -> shop.greet(name("lost")));
        }
    }

    @Test
    public void anExceptionReplyFailsTheCallWithItsMessageAndType() throws Exception {
        // A backlog of 1 is enough, since only one client connection is served.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = serverSocket.accept()) {
                    TFramedTransport transport = new TFramedTransport(new TSocket(socket));
                    TBinaryProtocol protocol = new TBinaryProtocol(transport, true, true);
                    // Reads the call header, then drops the rest of the frame, which is the
                    // argument, unread.
                    TMessage call = protocol.readMessageBegin();
                    transport.consumeBuffer(transport.getBytesRemainingInBuffer());
                    // The reply keeps the call's name and seqid so the client matches it to its
                    // call.
                    protocol.writeMessageBegin(new TMessage(call.name, TMessageType.EXCEPTION, call.seqid));
                    // An INTERNAL_ERROR TApplicationException with the message "no greeting" forms
                    // the body the assertions below expect.
                    new TApplicationException(TApplicationException.INTERNAL_ERROR, "no greeting").write(protocol);
                    transport.flush();
                    // Blocks until the client sends more or closes, which keeps the socket open
                    // while the reply is read.
                    socket.getInputStream().read();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Daemon, so a thread still blocked in read cannot hold the JVM open.
            server.setDaemon(true);
            server.start();
            ShopService shop = shop(config(ShopService.class, "thrift", serverSocket.getLocalPort()));

            AnkaException failure = failure(() -> shop.greet(name("x")));

            // The AnkaException carries the message and type of the TApplicationException written
            // above.
            assertEquals("no greeting", failure.getMessage());
            assertEquals(TApplicationException.INTERNAL_ERROR, failure.getType());
        }
    }
}
