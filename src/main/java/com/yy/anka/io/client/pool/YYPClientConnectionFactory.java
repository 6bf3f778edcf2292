/*
 * Pool factory that creates YYPClient connections to a node, using the node's yyp port and the
 * configured connect, read and write timeouts. destroyObject closes the client and logs any close
 * error. validateObject defers to an optional validator and accepts every client when none is set.
 * Activation and passivation do nothing.
 */
package com.yy.anka.io.client.pool;

import com.yy.anka.io.codec.protocol.ProtocolEnum;
import com.yy.anka.io.halb.filter.failover.ConnectionValidator;
import com.yy.anka.io.halb.node.AddressAvailable;
import com.yy.anka.io.halb.node.MultiProtoAddressAvailable;
import com.yy.ent.commons.yypclient.YYPClient;

import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YYPClientConnectionFactory implements KeyedPooledObjectFactory<AddressAvailable, YYPClient> {
    private static final Logger logger = LoggerFactory.getLogger(YYPClientConnectionFactory.class);

    /**
     * The three timeouts are passed to YYPClient unchanged and are 0 unless set; what 0 means is
     * up to YYPClient.
     */
    protected int cTimeout;
    protected int soTimeOut;
    protected int writeTimeout;
    private ConnectionValidator<YYPClient> validator;

    public int getcTimeout() {
        return cTimeout;
    }

    public void setcTimeout(int cTimeout) {
        this.cTimeout = cTimeout;
    }

    public int getSoTimeOut() {
        return soTimeOut;
    }

    public void setSoTimeOut(int soTimeOut) {
        this.soTimeOut = soTimeOut;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    @Override
    public PooledObject<YYPClient> makeObject(AddressAvailable key) throws Exception {
        int port;
        if (key instanceof MultiProtoAddressAvailable) {
            // A multi-protocol node picks the port registered for yyp; plain nodes use their
            // single port.
            port = ((MultiProtoAddressAvailable) key).getPortFromProtocol(ProtocolEnum.yyp.name());
        } else {
            port = key.getPort();
        }
        final YYPClient yypClient = new YYPClient(key.getIp(), port, cTimeout, soTimeOut, writeTimeout);
        return new DefaultPooledObject<YYPClient>(yypClient);
    }

    @Override
    public void destroyObject(AddressAvailable key, PooledObject<YYPClient> pooledObject)
            throws Exception {
        // Close errors are logged and swallowed, so the pool still drops the object when closing
        // fails.
        try {
            final YYPClient yypClient = pooledObject.getObject();
            yypClient.close();
        } catch (final Exception e) {
            logger.error("yypClient close error", e);
        }
    }

    /**
     * @see org.apache.commons.pool2.KeyedObjectPool#borrowObject
     */
    @Override
    public boolean validateObject(AddressAvailable key, PooledObject<YYPClient> pooledObject) {
        // Without a validator every client passes, so a dead connection is only found when it is
        // used.
        if (validator != null) {
            return validator.isValid(pooledObject.getObject());
        }
        return true;
    }

    @Override
    public void activateObject(AddressAvailable key, PooledObject<YYPClient> pooledObject)
            throws Exception {
        // do nothing
    }

    @Override
    public void passivateObject(AddressAvailable key, PooledObject<YYPClient> pooledObject)
            throws Exception {
        // do nothing
    }

    public void setValidator(final ConnectionValidator<YYPClient> validator) {
        this.validator = validator;
    }
}
