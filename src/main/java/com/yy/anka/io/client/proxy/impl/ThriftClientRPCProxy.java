/*
 * Sends Thrift calls over pooled transports for one client class. initWithClientClassConfig must
 * run first: it builds a connection pool keyed by node from the config's socket timeout, per-node
 * limits and optional validator, and keeps the config for the retry count. A call writes a CALL
 * message carrying the single argument bean, then reads the reply and decodes it either as a
 * struct or as one field followed by STOP. Connection-level transport failures reopen the same
 * transport and resend, up to retryOnClose times. A success flag decides whether the transport
 * goes back to the pool as healthy or as broken.
 */
package com.yy.anka.io.client.proxy.impl;

import com.yy.anka.io.client.failover.impl.PingConnectionValidator;
import com.yy.anka.io.client.pool.DefaultConnectionPool;
import com.yy.anka.io.client.pool.ThriftConnectionFactory;
import com.yy.anka.io.client.proxy.ConfigurableClientRPCProxy;
import com.yy.anka.io.client.route.ClientClassConfig;
import com.yy.anka.io.client.route.ClientMethodConfig;
import com.yy.anka.io.codec.thrift.ABeanMarshal;
import com.yy.anka.io.codec.thrift.BeanFieldTTypeMarshal;
import com.yy.anka.io.codec.thrift.MarshalCore;
import com.yy.anka.io.halb.filter.failover.ConnectionValidator;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.rpc.exception.AnkaException;
import com.yy.anka.io.rpc.parse.ThriftRPCInfo;

import java.lang.reflect.Method;
import java.net.SocketException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftClientRPCProxy implements ConfigurableClientRPCProxy {
    private static final Logger logger = LoggerFactory.getLogger(ThriftClientRPCProxy.class);

    /**
     * One pool keyed by node, built in initWithClientClassConfig and null before it.
     */
    private DefaultConnectionPool<TTransport> connectionPool;

    private ClientClassConfig clientClassConfig;

    @Override
    public void initWithClientClassConfig(ClientClassConfig clientClassConfig) {
        this.clientClassConfig = clientClassConfig;
        ThriftConnectionFactory connectionFactory = new ThriftConnectionFactory();
        connectionFactory.setSotimeout(clientClassConfig.getSotimeout());
        GenericKeyedObjectPoolConfig poolConfig = new GenericKeyedObjectPoolConfig();

        // Zero or negative limits leave the commons-pool defaults in place, e.g. a maxTotal of 0
        // keeps the default per-key total.
        int maxTotal = clientClassConfig.getMaxTotal();
        int maxIdle = clientClassConfig.getMaxIdle();
        int minIdle = clientClassConfig.getMinIdle();
        if (maxTotal > 0) {
            poolConfig.setMaxTotalPerKey(maxTotal);
        }
        if (maxIdle > 0) {
            poolConfig.setMaxIdlePerKey(maxIdle);
        }
        if (minIdle > 0) {
            poolConfig.setMinIdlePerKey(minIdle);
        }

        //set validator
        if (StringUtils.isNotBlank(clientClassConfig.getValidator())) {
            if ("anka_ping".equals(clientClassConfig.getValidator())) {
                connectionFactory.setValidator(new PingConnectionValidator());
                poolConfig.setTestOnBorrow(true);
            }
            else {
                try {
                    Class<ConnectionValidator<TTransport>> validatorClass = (Class<ConnectionValidator<TTransport>>)Class.forName(clientClassConfig.getValidator());
                    connectionFactory.setValidator(validatorClass.newInstance());
                    poolConfig.setTestOnBorrow(true);
                }
                catch (Exception e) {
                    logger.warn("init connectionValidator fail for validator:{}", clientClassConfig.getValidator(), e);
                }
            }
        }

        connectionPool = new DefaultConnectionPool<>(connectionFactory, poolConfig);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig) throws Exception {
        // A call whose args array holds exactly one element is sent through invokeReturn, since
        // getReturnType never yields null; every other call returns null without touching the
        // network.
        Class<?>[] parameterTypes = method.getParameterTypes();
        Class<?> returnType = method.getReturnType();
        if (args != null && args.length == 1 && returnType != null) {
            return invokeReturn(proxy, method, args, node, clientMethodConfig, returnType);
        }
        else if (parameterTypes != null && parameterTypes.length == 1 && void.class.equals(returnType)) {
            //oneway
            return null;
        }
        else {
            return null;
        }
    }

    /**
     * Borrows one transport for the node and keeps it for every attempt; the loop runs at most
     * retryOnClose + 1 times, e.g. retryOnClose 2 allows one send plus two resends. Each pass
     * returns a result, throws, or reopens the transport and loops again.
     */
    private Object invokeReturn(Object proxy, Method method, Object[] args, AddressAvailable node, ClientMethodConfig clientMethodConfig, Class<?> returnType) throws Exception {
        TTransport transport = null;
        // Set only once the exchange shows the connection works; the finally block uses it to
        // return the transport as healthy or broken.
        boolean success = false;
        int retryOnClose = clientClassConfig.getRetryOnClose();
        // A negative config value means no resends, just the single attempt.
        if (retryOnClose < 0) {
            retryOnClose = 0;
        }

        try {
            transport = connectionPool.getConnection(node);
            for (int i = 0; i <= retryOnClose; i++) {
                try {
                    // A new marshaller per attempt wraps the transport, which may have been
                    // reopened by the previous pass.
                    MarshalCore core = new MarshalCore(transport, true, true);
                    // The sequence id is always 0, which is why any other seqid in the reply is
                    // rejected below.
                    TMessage requestHead = new TMessage(
                            ((ThriftRPCInfo) clientMethodConfig.getReqRPCInfo()).getMethodName(), TMessageType.CALL, 0
                    );
                    core.writeMesBegin(requestHead);
                    ABeanMarshal.marshal(core, args[0]);
                    // Flushing sends the buffered request before the reply is read from the same
                    // transport.
                    core.getProtocol().getTransport().flush();
                    TMessage msg = core.readMesBegin();
                    // A server EXCEPTION message still proves the network worked, so success is
                    // set first; the catch below passes the resulting AnkaException through
                    // unchanged.
                    if (msg.type == TMessageType.EXCEPTION) {
                        TApplicationException x = TApplicationException.read(core.getProtocol());
                        core.readMesEnd();
                        success = true; //网络没有问题，不需要重连接
                        throw new AnkaException(x.getMessage(), x.getType());
                    }

                    // A wrong seqid leaves success false, so this transport is returned to the
                    // pool as broken.
                    if (msg.seqid != 0) {
                        throw new AnkaException(method.getName() + " failed: out of sequence response", TApplicationException.BAD_SEQUENCE_ID);
                    }
                    // Struct return types are read as a whole bean into a new instance; any other
                    // type is read as one result field that must match the expected type and be
                    // followed by STOP.
                    byte tType = BeanFieldTTypeMarshal.getTType(returnType);
                    Object result;
                    if (tType == TType.STRUCT) {
                        result = returnType.newInstance();
                        ABeanMarshal.unMarshal(core, result);
                    }
                    else {
                        TField tField = core.getProtocol().readFieldBegin();
                        if (tField.type != tType) {//对于void类型，该类型为stop
                            throw new AnkaException(method.getName() + " result message type does not match response field type", TApplicationException.INVALID_MESSAGE_TYPE);
                        }
                        result = core.doUnMarshal(tType, method.getReturnType(), method.getGenericReturnType());
                        TField tStop = core.getProtocol().readFieldBegin();
                        if (tStop.type != TType.STOP) {//对于void类型，该类型为stop
                            throw new AnkaException(method.getName() + " result message type does not match response field type", TApplicationException.INVALID_MESSAGE_TYPE);
                        }
                    }

                    core.readMesEnd();
                    success = true; //网络没有问题，不需要重连接
                    // Returning from inside the try still runs the finally block, which hands the
                    // transport back as healthy.
                    return result;
                }
                catch (Exception e) {
                    logger.warn("-------Anka thrift invoke exception Node:{}", node, e);
                    // Protocol errors are never retried and leave success false, so the transport
                    // is discarded as broken.
                    if (e instanceof TProtocolException) {
                        throw new AnkaException(e.getMessage(), e, ((TProtocolException) e).getType());
                    }
                    else if (e instanceof TTransportException) {
                        // Only connection-level transport errors are retried while attempts are
                        // left, after reopening the same transport; other transport errors and the
                        // last attempt's fail at once.
                        if (i < retryOnClose && checkConnectError((TTransportException) e)) {
                            logger.warn(e + " Retry sending, retry time: {}, total retry count: {}", i, retryOnClose, e);
                            //有些传输不支持retry，需要再关闭后重新连接
                            transport.close();
                            transport.open();
                        }
                        else {
                            throw new AnkaException(e.getMessage(), e, ((TTransportException) e).getType());
                        }
                    }
                    else if (e instanceof TApplicationException) { // application exception 说明网络没问题
                        success = true; //网络没有问题，不需要重连接
                        throw new AnkaException(e.getMessage(), e, ((TApplicationException) e).getType());
                    }
                    else if (e instanceof AnkaException) {
                        throw e;
                    }
                    else {
                        // Any other failure, e.g. newInstance failing for the return type, is
                        // wrapped with type 0 and the transport is treated as broken.
                        throw new AnkaException("Anka exception", e, 0);
                    }
                }
            }
        }
        finally {
            if (success) {
                connectionPool.returnConnection(node, transport);
            }
            else {
                connectionPool.returnBrokenConnection(node, transport);
            }
        }
        // Not reached: the last attempt returns or throws.
        return null;
    }

    /**
     * Treats a transport error as a dropped connection when its type is END_OF_FILE, or when its
     * cause is a SocketException and its own message contains "Connection reset" or "Broken pipe";
     * with a null message only END_OF_FILE counts.
     */
    private boolean checkConnectError(TTransportException e) {

        //TTransportException type =TTransportException.END_OF_FILE 是 socket的read返回值为-1 wrap出来的
        if (e.getType() == TTransportException.END_OF_FILE) {
            return true;
        }
        if (e.getMessage() == null) {
            return false;
        }
        if (e.getCause() instanceof SocketException) {
            if (e.getMessage().indexOf("Connection reset") >= 0) {
                return true;
            }
            //socket断了之后，bio with naf(inputstream)，write数据时候会出现此类错，read数据是可能出现broken pipe
            if (e.getMessage().indexOf("Broken pipe") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exposes the pool built by initWithClientClassConfig; null before that call.
     */
    @Override
    public DefaultConnectionPool getConnectionPool() {
        return connectionPool;
    }
}
