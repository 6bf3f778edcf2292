/*
 * Pool factory that opens framed Thrift socket transports to a node. makeObject picks the Thrift
 * port, sets the socket timeout and opens the transport eagerly. destroyObject closes it.
 * validateObject first checks that it is open, then runs the optional validator, such as a ping.
 * Activation and passivation do nothing, so connections go back to the pool unchanged.
 */
package com.yy.anka.io.client.pool;

import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.halb.filter.failover.ConnectionValidator;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.node.MultiProtoAddressAvailable;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftConnectionFactory implements KeyedPooledObjectFactory<AddressAvailable, TTransport> {
    private static final Logger logger = LoggerFactory.getLogger(ThriftConnectionFactory.class);

    /**
     * Socket read timeout in milliseconds; zero or negative means the 5000 ms default in
     * makeObject.
     */
    protected int sotimeout;
    private ConnectionValidator<TTransport> validator;

    public int getSotimeout() {
        return sotimeout;
    }

    public void setSotimeout(int sotimeout) {
        this.sotimeout = sotimeout;
    }

    @Override
    public PooledObject<TTransport> makeObject(AddressAvailable key) throws Exception {
        int port;
        // A multi-protocol node exposes several ports, so the one registered for thrift is used;
        // plain nodes have a single port.
        if (key instanceof MultiProtoAddressAvailable) {
            port = ((MultiProtoAddressAvailable) key).getPortFromProtocol(ProtocolEnum.thrift.name());
        } else {
            port = key.getPort();
        }
        final TSocket tsocket = new TSocket(key.getIp(), port);
        // Non-positive values fall back to 5000 ms, e.g. an unset 0 becomes 5000.
        if (sotimeout > 0) {
            tsocket.setTimeout(sotimeout);
        } else {
            tsocket.setTimeout(5000);
        }
        
        final TFramedTransport transport = new TFramedTransport(tsocket);
        // The socket is connected here, so an unreachable node makes the borrow fail instead of
        // returning a closed transport.
        transport.open();
        final DefaultPooledObject<TTransport> result = new DefaultPooledObject<TTransport>(transport);
        logger.trace("make new thrift connection:{}", key);
        return result;
    }

    @Override
    public void destroyObject(AddressAvailable key, PooledObject<TTransport> pooledObject)
            throws Exception {
        final TTransport transport = pooledObject.getObject();
        if (transport != null) {
            transport.close();
            logger.trace("close thrift connection:{}", key);
        }
    }

    /**
     * 主要验证,池子里边的socket状态是否是OPEN, 如果服务端停止了, 这个是EOF.
     * @see org.apache.commons.pool2.KeyedObjectPool#borrowObject
     */
    @Override
    public boolean validateObject(AddressAvailable key, PooledObject<TTransport> pooledObject) {
        boolean isValidate;
        try {
            final TTransport tTransport = pooledObject.getObject();
            // The validator runs only on an open transport, so a closed socket is rejected without
            // sending a ping.
            isValidate = tTransport.isOpen();
            if (isValidate && validator != null) {
                isValidate = validator.isValid(tTransport);
            }
        } catch (final Throwable e) {
            logger.warn("fail to validate tsocket:{}", key, e);
            isValidate = false;
        }
        // Logs every validation result at info level, once per check.
        logger.info("validateObject isValidate:{}", isValidate);
        return isValidate;
    }

    @Override
    public void activateObject(AddressAvailable key, PooledObject<TTransport> pooledObject)
            throws Exception {
        // do nothing
    }

    public void setValidator(final ConnectionValidator<TTransport> validator) {
        this.validator = validator;
    }

    @Override
    public void passivateObject(AddressAvailable key, PooledObject<TTransport> pooledObject)
            throws Exception {
        // do nothing
    }
}
