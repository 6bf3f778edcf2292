/*
 * Stand-in for the remote side of YYP calls and casts (the maker's servers, which cannot run
 * here): a loopback server that answers each YYP frame with the same frame, uri and body.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YypStubServer extends LoopbackStubServer {

    private static final Logger logger = LoggerFactory.getLogger(YypStubServer.class);

    /**
     * uint32 length, uint32 uri, uint16 result code.
     */
    private static final int HEADER_LENGTH = 10;

    public YypStubServer(int port) throws IOException {
        super(port);
    }

    /**
     * Reads frames and writes each back unchanged until the peer closes.
     */
    @Override
    protected void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] lengthBytes = new byte[4];
        while (true) {
            try {
                in.readFully(lengthBytes);
            } catch (EOFException e) {
                return;
            }
            int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] frame = new byte[length];
            System.arraycopy(lengthBytes, 0, frame, 0, 4);
            in.readFully(frame, 4, length - 4);
            int uri = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
            logger.info("yyp frame uri {} body length {}", uri, length - HEADER_LENGTH);
            out.write(frame);
            out.flush();
        }
    }

    /**
     * Runs on the port given as args[0] until killed.
     */
    public static void main(String[] args) throws Exception {
        new YypStubServer(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
