/*
 * Checks a pooled Thrift transport by making a ping call over it and reading back a pong,
 * returning true only when the whole round trip completes. It writes a CALL header with sequence
 * id 0, marshals a Ping stamped with the current time, flushes, then reads the reply header and
 * body. Any failure along the way is logged and reported as false rather than thrown.
 */
package com.yy.anka.io.client.failover.impl;

import com.yy.anka.io.codec.thrift.ABeanMarshal;
import com.yy.anka.io.codec.thrift.MarshalCore;
import com.yy.anka.io.core.ping.Ping;
import com.yy.anka.io.core.ping.Pong;
import com.yy.anka.io.halb.filter.failover.ConnectionValidator;
import com.yy.anka.io.rpc.exception.AnkaException;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingConnectionValidator implements ConnectionValidator<TTransport> {
    private static final Logger logger = LoggerFactory.getLogger(PingConnectionValidator.class);

    @Override
    public boolean isValid(final TTransport transport) {
        try {
            final MarshalCore core = new MarshalCore(transport, true, true);
            // write begin
            final TMessage requestHead = new TMessage("anka_thrift_pingpong",
                    TMessageType.CALL, 0);
            core.writeMesBegin(requestHead);

            final Ping reqContent = new Ping();
            reqContent.setTimestamp(System.currentTimeMillis());
            
            // write param
            ABeanMarshal.marshal(core, reqContent);

            // flush
            core.getProtocol().getTransport().flush();
            
            // read response
            TMessage msg = core.readMesBegin();
            // The peer answered with an exception message instead of a pong; its message end is
            // still read before the transport is reported invalid.
            if (msg.type == TMessageType.EXCEPTION) {
                core.readMesEnd();
                return false;
            }
            // The reply must echo the sequence id 0 sent above; the exception thrown here is
            // caught below, so a mismatch also yields false.
            if (msg.seqid != 0) {
                throw new AnkaException("ping failed: out of sequence response",
                        TApplicationException.BAD_SEQUENCE_ID);
            }
            
            final Pong result = new Pong();
            ABeanMarshal.unMarshal(core, result);
            core.readMesEnd();
            return true;
        } catch (final Exception e) {
            logger.warn("ping error :{}", transport, e);
        }
        return false;
    }
}
