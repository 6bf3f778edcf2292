/*
 * Stand-in for the remote Thrift service: a loopback server speaking strict TBinaryProtocol over
 * TFramedTransport. It answers each call with a REPLY of the same name and seqid whose body is the
 * request's body unchanged, so `anka_thrift_pingpong` gets its Ping back as a Pong, and a call
 * whose argument bean has the shape of the result gets that result back.
 */
package stubs;

import java.io.IOException;
import java.net.Socket;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThriftStubServer extends LoopbackStubServer {

    private static final Logger logger = LoggerFactory.getLogger(ThriftStubServer.class);

    public ThriftStubServer(int port) throws IOException {
        super(port);
    }

    /**
     * Echoes each message's body back as a REPLY until the peer closes the connection.
     */
    @Override
    protected void serve(Socket socket) throws TException {
        TFramedTransport transport = new TFramedTransport(new TSocket(socket));
        TBinaryProtocol protocol = new TBinaryProtocol(transport, true, true);
        while (true) {
            TMessage msg = protocol.readMessageBegin();
            // The rest of the frame is the request body.
            int length = transport.getBytesRemainingInBuffer();
            byte[] body = new byte[length];
            System.arraycopy(transport.getBuffer(), transport.getBufferPosition(), body, 0, length);
            transport.consumeBuffer(length);
            logger.info("thrift call {} seqid {} body {} bytes", msg.name, msg.seqid, length);

            protocol.writeMessageBegin(new TMessage(msg.name, TMessageType.REPLY, msg.seqid));
            transport.write(body);
            protocol.writeMessageEnd();
            transport.flush();
        }
    }

    /**
     * Runs the server on the port given as the first argument until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        new ThriftStubServer(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
