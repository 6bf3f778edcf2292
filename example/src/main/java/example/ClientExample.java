/*
 * Starts a YypStubServer on PORT and drives two client paths against it. First, EchoService is
 * bound to protocol yyp and a direct local address, registered in an initialised SendRouter under
 * the id echoService, and called through a JDK dynamic proxy whose handler holds that router and
 * id. Second, a NioClientBootstrap with a YYP codec carries a unicast from EntCastHALBService. Its
 * callback decodes the reply and releases a latch that the main thread waits on before shutting
 * both sides down.
 */
package example;

import com.google.common.reflect.TypeToken;
import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.client.proxy.ClientDefaultInvocationHandler;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.SendRouter;
import com.yy.anka.io.client.svc.EntCastHALBService;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.protocol.bean.EChannelRsp;
import com.yy.anka.io.netty.codec.YypCodec;
import com.yy.anka.io.registry.impl.LocalRegistry;
import com.yy.anka.io.rpc.parse.YypUri;
import com.yy.ent.halbproxy2.HALBProxy;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.YypStubServer;

/**
 * Plays a caller of the library against the stand-in YYP server: one RPC call through a proxy,
 * then one cast whose echo reaches the Dispatcher.
 */
public class ClientExample {

    /**
     * The port ent-cast.xml names.
     */
    private static final int PORT = 19090;

    public interface EchoService {
        @YypUri(req = 1001, res = 1002)
        String echo(String text);
    }

    public static void main(String[] args) throws Exception {
        YypStubServer server = new YypStubServer(PORT);

        ClientClassConfig config = new ClientClassConfig();
        config.setRpcClazz(EchoService.class);
        config.setProtocol("yyp");
        config.setDirectAddress(new InetSocketAddress[] {new InetSocketAddress("127.0.0.1", PORT)});
        SendRouter router = new SendRouter();
        router.setRegistry(new LocalRegistry());
        // The map key is the same string the handler receives as its id below.
        router.setClientClassConfigMap(Collections.singletonMap("echoService", config));
        // Called only after the registry and the config map are set.
        router.init();
        ClientDefaultInvocationHandler handler = new ClientDefaultInvocationHandler();
        handler.setId("echoService");
        handler.setRouter(router);
        EchoService echoService = (EchoService) Proxy.newProxyInstance(EchoService.class.getClassLoader(),
                new Class<?>[] {EchoService.class}, handler);
        System.out.println("rpc result: " + echoService.echo("hello anka"));

        final CountDownLatch replied = new CountDownLatch(1);
        NioClientBootstrap bootstrap = new NioClientBootstrap((channel, message) -> {
            AnkaPacket packet = (AnkaPacket) message;
            // The anonymous TypeToken subclass keeps the full EChannelRsp<String> type, so the
            // unmarshaller can resolve T and read payload as a String; a raw class would leave T
            // unresolved and be rejected.
            EChannelRsp<String> rsp = (EChannelRsp<String>) packet.convertToObj(
                    new TypeToken<EChannelRsp<String>>() {}.getType());
            System.out.println("cast reply: uri " + packet.getHeader().uri() + ", uid " + rsp.uid
                    + ", castType " + rsp.castType + ", payload " + rsp.payload);
            replied.countDown();
        }, 3000);
        // The codec is set before init, and init runs before the bootstrap is handed to the cast
        // service.
        bootstrap.setCodec(new YypCodec());
        bootstrap.init();
        EntCastHALBService castService = new EntCastHALBService(HALBProxy.Strategy.ROUND_ROBIN, 5000,
                "ent-cast.xml", bootstrap);
        castService.unicast(10001L, 3, 4, "hello cast");
        if (!replied.await(5, TimeUnit.SECONDS)) {
            System.out.println("no cast reply");
        }

        bootstrap.stop();
        server.close();
    }
}
