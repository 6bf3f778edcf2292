/*
 * Calls EchoService over yyp through a SendRouter and ClientDefaultInvocationHandler against
 * YypStubServer, reading each result as a decoded Message. The YypUri annotations give each method
 * a request and response uri, and plain has none. The tests cover decoding, interceptor order and
 * pattern matching, a context-only argument and void calls. They also cover steering away from a
 * dead node, retryOnClose after a server restart, and a missing protocol config. The last test
 * uses S2sRegistry nodes published through DaemonClientService and checks that a refresh clears
 * the pooled client of a node that was dropped. Every server a test starts is recorded in servers
 * and closed afterwards.
 */
package com.yy.anka.io.client;

import static com.yy.anka.io.client.TestSupport.closingServer;
import static com.yy.anka.io.client.TestSupport.config;
import static com.yy.anka.io.client.TestSupport.deadPort;
import static com.yy.anka.io.client.TestSupport.proxy;
import static com.yy.anka.io.client.TestSupport.router;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.yy.anka.io.client.exception.ClientConfigException;
import com.yy.anka.io.client.pool.DefaultConnectionPool;
import com.yy.anka.io.client.proxy.ClientInterceptorInvoker;
import com.yy.anka.io.client.proxy.ClientInvokeContext;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.SendRouter;
import com.yy.anka.io.core.invoke.interceptor.InterceptorWrapper;
import com.yy.anka.io.halb.node.Node;
import com.yy.anka.io.registry.impl.LocalRegistry;
import com.yy.anka.io.registry.impl.S2sRegistry;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.anka.io.rpc.parse.YypUri;
import com.yy.ent.clients.daemon.DaemonClientService;
import com.yy.ent.commons.yypclient.YYPClient;
import com.yy.ent.halbproxy2.ServerInfo;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import stubs.YypStubServer;

/**
 * yyp calls through SendRouter and ClientDefaultInvocationHandler against the stand-in server.
 */
public class YypCallTest {

    /**
     * Public fields; the varargs constructor turns the uids into a fixed-size list.
     */
    public static class Message {
        public int id;
        public String text;
        public List<Long> uids;

        public Message() {
        }

        Message(int id, String text, Long... uids) {
            this.id = id;
            this.text = text;
            this.uids = Arrays.asList(uids);
        }
    }

    public interface EchoService {
        @YypUri(req = 1001, res = 1002)
        Message echo(Message message);

        /**
         * It has no YypUri, so it has no yyp method config and a yyp call to it fails.
         */
        String plain(String text);

        /**
         * Its only parameter is a ClientInvokeContext, which reaches interceptors while the
         * argument array stays empty.
         */
        @YypUri(req = 1003, res = 1004)
        Message status(ClientInvokeContext context);

        @YypUri(req = 1005, res = 1006)
        void post(Message message);
    }

    /**
     * Each server started through server() is kept here, including restarted ones, so closeServers
     * can close them all after each test.
     */
    private final List<YypStubServer> servers = new ArrayList<>();

    private YypStubServer server(int port) throws Exception {
        YypStubServer server = new YypStubServer(port);
        servers.add(server);
        return server;
    }

    @After
    public void closeServers() {
        for (YypStubServer server : servers) {
            server.close();
        }
    }

    /**
     * One config under key "echo", which is also the proxy id, with a LocalRegistry.
     */
    private static EchoService local(ClientClassConfig config, Map<String, InterceptorWrapper> interceptors) {
        SendRouter router = router(new LocalRegistry(), Collections.singletonMap("echo", config), interceptors);
        return proxy(EchoService.class, router, "echo");
    }

    /**
     * Unwraps the UndeclaredThrowableException the proxy throws and returns its cause; fails the
     * test if the call returned normally.
     */
    private static Throwable cause(Runnable call) {
        try {
            call.run();
        } catch (UndeclaredThrowableException e) {
            return e.getCause();
        }
        fail("the call did not fail");
        return null;
    }

    @Test
    public void callReturnsTheDecodedReply() throws Exception {
        EchoService service = local(config(EchoService.class, "yyp", server(0).getPort()), null);

        // The text has a non-ASCII character and uids is a list of longs, so both string encoding
        // and list decoding must round-trip.
        Message reply = service.echo(new Message(7, "héllo", 1L, 2L));

        assertEquals(7, reply.id);
        assertEquals("héllo", reply.text);
        assertEquals(Arrays.asList(1L, 2L), reply.uids);
    }

    @Test
    public void interceptorsRunAroundTheCallInOrderAndMayReplaceTheResult() throws Exception {
        final List<String> calls = new ArrayList<>();
        // Insertion order sets interceptor order, so outer wraps inner.
        Map<String, InterceptorWrapper> interceptors = new LinkedHashMap<>();
        interceptors.put("outer", new InterceptorWrapper(invoker -> {
            calls.add("outer before");
            invoker.invoke();
            // Runs after invoke returns, so it sees the result that inner has already replaced.
            calls.add("outer after " + ((Message) ((ClientInterceptorInvoker) invoker).getResult()).text);
        }));
        // The pattern EchoService\.echo limits inner to echo; inner calls invoke, then replaces
        // the result with a Message whose text is "replaced".
        interceptors.put("inner", new InterceptorWrapper(invoker -> {
            invoker.invoke();
            ((ClientInterceptorInvoker) invoker).setResult(new Message(0, "replaced"));
        }, "EchoService\\.echo"));
        // Matches only plain, so an echo call never adds "other" to calls.
        interceptors.put("other", new InterceptorWrapper(invoker -> calls.add("other"), "EchoService\\.plain"));
        EchoService service = local(config(EchoService.class, "yyp", server(0).getPort()), interceptors);

        assertEquals("replaced", service.echo(new Message(1, "sent")).text);
        // Exactly these two entries: inner records nothing and other did not run.
        assertEquals(Arrays.asList("outer before", "outer after replaced"), calls);
    }

    @Test
    public void aContextAloneReachesTheInterceptorsAndIsNotSent() throws Exception {
        final List<Object> seen = new ArrayList<>();
        Map<String, InterceptorWrapper> interceptors = Collections.singletonMap("context", new InterceptorWrapper(invoker -> {
            seen.add(((ClientInterceptorInvoker) invoker).getClientInvokeContext());
            // The argument count is recorded to show the context is not among the arguments.
            seen.add(((ClientInterceptorInvoker) invoker).getArgs().length);
            invoker.invoke();
        }));
        EchoService service = local(config(EchoService.class, "yyp", server(0).getPort()), interceptors);
        ClientInvokeContext context = new ClientInvokeContext();

        // The call returns null, and the interceptor saw this same context with 0 arguments.
        assertNull(service.status(context));
        assertEquals(Arrays.asList(context, 0), seen);
    }

    @Test
    public void aVoidCallIsNotSent() throws Exception {
        // Nothing listens on deadPort, yet post returns without throwing.
        local(config(EchoService.class, "yyp", deadPort()), null).post(new Message(1, "unsent"));
    }

    @Test
    public void aFailedNodeIsAvoidedByTheNextCalls() throws Exception {
        // The dead port is listed first, and the assertion below expects the first roundrobin call
        // to fail on it.
        ClientClassConfig config = config(EchoService.class, "yyp", deadPort(), server(0).getPort());
        config.setLoadbalance("roundrobin");
        EchoService service = local(config, null);

        assertTrue(cause(() -> service.echo(new Message(1, "a"))) instanceof AnkaException);
        // Three calls: if both nodes were still in the round robin, at least one of these would
        // land on the dead port.
        for (int i = 0; i < 3; i++) {
            assertEquals("b", service.echo(new Message(1, "b")).text);
        }
    }

    @Test
    public void aConnectionClosedByTheServerIsRetriedAsRetryOnCloseAllows() throws Exception {
        YypStubServer server = server(0);
        int port = server.getPort();
        ClientClassConfig retrying = config(EchoService.class, "yyp", port);
        retrying.setRetryOnClose(1);
        Map<String, ClientClassConfig> configs = new LinkedHashMap<>();
        configs.put("retrying", retrying);
        configs.put("once", config(EchoService.class, "yyp", port));
        SendRouter router = router(new LocalRegistry(), configs, null);
        EchoService withRetry = proxy(EchoService.class, router, "retrying");
        EchoService withoutRetry = proxy(EchoService.class, router, "once");
        // These first calls pool one connection per config to the old server.
        withRetry.echo(new Message(1, "first"));
        withoutRetry.echo(new Message(1, "first"));

        server.close();
        // Restarted on the same port, so the pooled connections are now closed by the peer.
        server(port);

        // A retryOnClose of 1 lets this call reconnect to the new server.
        assertEquals("again", withRetry.echo(new Message(1, "again")).text);
        Throwable failure = cause(() -> withoutRetry.echo(new Message(1, "again")));
        // The peer-closed error sits two causes below the exception the proxy threw.
        assertTrue(failure.getCause().getCause().getMessage().startsWith("Connection closed by peer"));
    }

    @Test
    public void aCallFailsWhenEveryRetryFindsTheConnectionClosed() throws Exception {
        try (ServerSocket server = closingServer()) {
            ClientClassConfig config = config(EchoService.class, "yyp", server.getLocalPort());
            config.setRetryOnClose(1);
            EchoService service = local(config, null);

            // Each connection is closed on accept, so the single retry fails too and an
            // AnkaException reaches the caller.
            assertTrue(cause(() -> service.echo(new Message(1, "lost"))) instanceof AnkaException);
        }
    }

    @Test
    public void callsWithoutAProtocolFailWithClientConfigException() throws Exception {
        int port = server(0).getPort();
        // A null protocol with direct addresses makes the call fail with ClientConfigException.
        EchoService noProtocol = local(config(EchoService.class, null, port), null);
        EchoService yyp = local(config(EchoService.class, "yyp", port), null);

        assertTrue(cause(() -> noProtocol.echo(new Message(1, "a"))) instanceof ClientConfigException);
        // plain carries no YypUri, so it has no yyp method config
        assertTrue(cause(() -> yyp.plain("a")) instanceof ClientConfigException);
    }

    @Test
    public void s2sCallsUseTheReportedNodesAndARefreshClearsDroppedNodesPools() throws Exception {
        int portA = server(0).getPort();
        int portB = server(0).getPort();
        // Both nodes are published under echo_s2s, each offering yyp on its own port.
        DaemonClientService.publish("echo_s2s", Arrays.asList(yypServer(portA), yypServer(portB)));
        // No ports means no direct address, so nodes come from S2sRegistry, looked up by dst.
        ClientClassConfig config = config(EchoService.class, null);
        config.setDst("echo_s2s");
        config.setLoadbalance("roundrobin");
        SendRouter router = router(new S2sRegistry(new DaemonClientService("account", "key")),
                Collections.singletonMap("echo", config), null);
        EchoService service = proxy(EchoService.class, router, "echo");
        // no protocol is configured: each node's own protocol (yyp) is used
        service.echo(new Message(1, "a"));
        // Two calls under roundrobin, one to each node.
        service.echo(new Message(2, "b"));
        // The yyp pool for id "echo"; a borrow for a node gives the client currently pooled for
        // that node.
        DefaultConnectionPool<YYPClient> pool = router.getClientRPCProxy("yyp", "echo").getConnectionPool();
        YYPClient clientA = borrowAndReturn(pool, portA);
        YYPClient clientB = borrowAndReturn(pool, portB);

        // Publishing only B drops A: A's pooled client is cleared, so the next borrow for A yields
        // a new client, while B keeps its own.
        DaemonClientService.publish("echo_s2s", Collections.singletonList(yypServer(portB)));

        assertNotSame(clientA, borrowAndReturn(pool, portA));
        assertSame(clientB, borrowAndReturn(pool, portB));
        // Calls still succeed after the refresh.
        for (int i = 0; i < 2; i++) {
            assertEquals("c", service.echo(new Message(3, "c")).text);
        }
    }

    private static ServerInfo yypServer(int port) {
        // A node on the loopback address whose protocol map offers yyp on the same port.
        return new ServerInfo("127.0.0.1", port, 1, Collections.singletonMap("yyp", port));
    }

    private static YYPClient borrowAndReturn(DefaultConnectionPool<YYPClient> pool, int port) throws Exception {
        Node node = new Node("127.0.0.1", port, null);
        YYPClient client = pool.getConnection(node);
        // Returning the client at once leaves it pooled, so a later borrow for the same node can
        // get it again, as assertSame shows for B.
        pool.returnConnection(node, client);
        return client;
    }
}
