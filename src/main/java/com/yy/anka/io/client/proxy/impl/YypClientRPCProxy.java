/*
 * Sends a single-argument interface call to one node over a pooled YYP client and turns the reply
 * into the method's declared generic return type. initWithClientClassConfig must run first: it
 * keeps the class config and builds a pool keyed by node from the config's timeouts, per-node
 * limits and optional validator class. invoke accepts only non-void one-argument calls and passes
 * them to invokeReturn. invokeReturn borrows a client, encodes the argument with the method's
 * request RPC info, sends and waits, decodes the reply, and hands the client back in a finally
 * block. Peer-closed connections are retried, and every other failure surfaces as AnkaException.
 */
package com.yy.anka.io.client.proxy.impl;

import com.yy.anka.io.client.netty.NioClientBootstrap;
import com.yy.anka.io.client.netty.NioClientBootstrapConfigurable;
import com.yy.anka.io.client.pool.DefaultConnectionPool;
import com.yy.anka.io.client.pool.YYPClientConnectionFactory;
import com.yy.anka.io.client.proxy.ConfigurableClientRPCProxy;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.ClientMethodConfig;
import com.yy.anka.io.codec.AnkaPacket;
import com.yy.anka.io.codec.PacketUtils;
import com.yy.anka.io.halb.filter.failover.ConnectionValidator;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.ent.commons.protopack.base.Packet;
import com.yy.ent.commons.yypclient.NetworkException;
import com.yy.ent.commons.yypclient.YYPClient;
import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;
import com.yy.ent.commons.yypclient.protocol.YYProtoHeader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YypClientRPCProxy implements ConfigurableClientRPCProxy, NioClientBootstrapConfigurable {

    private static final Logger logger = LoggerFactory.getLogger(YypClientRPCProxy.class);

    /**
     * 连接池
     */
    private DefaultConnectionPool<YYPClient> connectionPool;

    /**
     * 客户端类配置
     */
    private ClientClassConfig clientClassConfig;

    /**
     * 客户端NioClientBootstrap配置 (可选项)
     */
    private NioClientBootstrap nioClientBootstrap;

    @Override
    public void configNioClientBootstrap(NioClientBootstrap nioClientBootstrap) {
        this.nioClientBootstrap = nioClientBootstrap;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig) throws Exception {
        Class<?>[] parameterTypes = method.getParameterTypes();
        Type returnType = method.getGenericReturnType();

        // Only non-void calls with exactly one argument take the send path. Any other call shape
        // returns null without touching the pool.
        if (args != null && args.length == 1 && returnType != null && !void.class.equals(returnType)) {
            return invokeReturn(proxy, method, args, node, clientMethodConfig, returnType);
        }
        if (parameterTypes != null && parameterTypes.length == 1 && void.class.equals(returnType)) {
            // void method
            // 暂时不支持
            return null;
        }
        return null;
    }

    private Object invokeReturn(Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig, Type returnType) throws Exception {
        // retryOnClose counts extra attempts, so the loop runs retryOnClose + 1 times. With 0
        // there is one send, and with 2 there are up to three; a negative value becomes 0.
        int retryOnClose = clientClassConfig.getRetryOnClose();
        if (retryOnClose < 0) retryOnClose = 0;

        YYPClient yypClient = null;
        try {
            // The client is borrowed once before the loop, so every attempt, retries included,
            // goes out on this same client.
            yypClient = connectionPool.getConnection(node);
            for (int i = 0; i <= retryOnClose; i++) {
                // The argument is re-encoded on each attempt with the request RPC info parsed for
                // this method. A null packet ends the call with null and sends nothing.
                AnkaPacket packet = PacketUtils.parsePacket(null, args[0], clientMethodConfig.getReqRPCInfo());
                if (packet == null) {
                    logger.info("ignore null object to send");
                    return null;
                }

                // The header URI must be a decimal integer string. Otherwise Integer.parseInt
                // throws NumberFormatException, which is outside the inner try and so propagates
                // without being wrapped in AnkaException.
                ClientRequest request = new ClientRequest(new YYProtoHeader(Integer.parseInt( packet.getHeader().uri())), packet.getContents());
                try {
                    ClientResponse clientResponse = yypClient.sendAndWait(request);
                    // The reply is decoded from the backing array of the unpacked response buffer,
                    // then converted to the generic return type captured in invoke.
                    AnkaPacket resultPacket = PacketUtils.decode(clientResponse.getUnpack().getOriBuffer().array());
                    return resultPacket.convertToObj(returnType);
                } catch (NetworkException e) {
                    Throwable causeEx = e.getCause();
                    // A failure counts as retryable only if it is a NetworkException whose cause
                    // is an IOException with a message starting with that exact text. A null
                    // message never matches. For example, with retryOnClose 2, attempts 0 and 1
                    // log and loop, and attempt 2 throws.
                    if (causeEx != null && causeEx instanceof IOException
                            && StringUtils.startsWith(causeEx.getMessage(), "Connection closed by peer")) {
                        // While retries are left, the closed connection is logged and the loop
                        // goes on. On the last attempt it is thrown like any other failure.
                        if (i < retryOnClose) {
                            logger.warn(causeEx.getMessage() + " Retry sending, retry time: {}, total retry count: {}", i, retryOnClose, e);
                        } else {
                            throw new AnkaException(e.getMessage(), e);
                        }
                    } else {
                        //直接抛异常
                        throw new AnkaException(e.getMessage(), e);
                    }
                } catch (Exception e) {
                    // Any other failure, including decode or conversion errors, is wrapped once
                    // with its cause and is never retried.
                    throw new AnkaException(e.getMessage(), e);
                }
            }
        } finally {
            // This runs on every exit, including the early null return and thrown exceptions, so
            // the borrowed client always goes back to the pool for this node.
            connectionPool.returnConnection(node, yypClient);
        }
        // Not reached: the last attempt returns or throws.
        return null;
    }

    @Override
    public void initWithClientClassConfig(ClientClassConfig clientClassConfig) {
        // The config reference is kept, not copied. invokeReturn reads retryOnClose from it on
        // every call.
        this.clientClassConfig = clientClassConfig;

        YYPClientConnectionFactory connectionFactory = new YYPClientConnectionFactory();
        connectionFactory.setcTimeout(clientClassConfig.getCtimeout());
        connectionFactory.setSoTimeOut(clientClassConfig.getSotimeout());
        connectionFactory.setWriteTimeout(clientClassConfig.getWritetimeout());

        GenericKeyedObjectPoolConfig poolConfig = new GenericKeyedObjectPoolConfig();
        int maxTotal = clientClassConfig.getMaxTotal();
        int maxIdle = clientClassConfig.getMaxIdle();
        int minIdle = clientClassConfig.getMinIdle();
        // A zero or negative limit leaves the commons-pool2 default for that setting. The limits
        // apply per key, that is, per node passed to getConnection.
        if (maxTotal > 0) {
            poolConfig.setMaxTotalPerKey(maxTotal);
        }
        if (maxIdle > 0) {
            poolConfig.setMaxIdlePerKey(maxIdle);
        }
        if (minIdle > 0) {
            poolConfig.setMinIdlePerKey(minIdle);
        }


        // The validator class is loaded by name and needs a no-arg constructor; borrow testing is
        // enabled only after it is set. If loading or instantiation fails, a warning is logged and
        // the pool is still built, with neither a validator nor borrow testing.
        if (StringUtils.isNotBlank(clientClassConfig.getValidator()) && !"anka_ping".equals(clientClassConfig.getValidator())) {
            try {
                Class<ConnectionValidator<YYPClient>> validatorClass = (Class<ConnectionValidator<YYPClient>>) Class.forName(clientClassConfig.getValidator());
                connectionFactory.setValidator(validatorClass.newInstance());
                poolConfig.setTestOnBorrow(true);
            } catch (Exception e) {
                logger.warn("init connectionValidator fail for validator:{}", clientClassConfig.getValidator(), e);
            }
        }

        this.connectionPool = new DefaultConnectionPool<YYPClient>(connectionFactory, poolConfig);
    }

    @Override
    public DefaultConnectionPool getConnectionPool() {
        return this.connectionPool;
    }
}
