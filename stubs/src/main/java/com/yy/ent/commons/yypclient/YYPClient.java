/*
 * Stand-in for the maker's yypclient library (not served by any registry): a blocking YYP client
 * over one socket, sending one frame and waiting for one reply frame per call.
 */
package com.yy.ent.commons.yypclient;

import com.yy.ent.commons.yypclient.adapter.ClientRequest;
import com.yy.ent.commons.yypclient.adapter.ClientResponse;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YYPClient {

    private static final Logger logger = LoggerFactory.getLogger(YYPClient.class);

    /**
     * uint32 length, uint32 uri, uint16 result code.
     */
    private static final int HEADER_LENGTH = 10;
    private static final short RES_CODE_OK = 200;

    private final String ip;
    private final int port;
    private final int cTimeout;
    private final int soTimeout;

    /**
     * Null until the first call and again after the connection was dropped.
     */
    private volatile Socket socket;

    /**
     * Timeouts in milliseconds, 0 for none. writeTimeout is not used: a blocking socket has no
     * write timeout.
     */
    public YYPClient(String ip, int port, int cTimeout, int soTimeout, int writeTimeout) {
        this.ip = ip;
        this.port = port;
        this.cTimeout = cTimeout;
        this.soTimeout = soTimeout;
    }

    /**
     * Writes the request as one frame and reads one reply frame, connecting first when not
     * connected. When the peer has closed the connection, the cause is an IOException whose
     * message starts with "Connection closed by peer"; the next call connects again.
     */
    public synchronized ClientResponse sendAndWait(ClientRequest request) throws NetworkException {
        Socket s = socket;
        if (s == null) {
            try {
                s = connect();
            } catch (IOException e) {
                throw new NetworkException("connect to " + ip + ":" + port + " failed", e);
            }
            socket = s;
        }
        try {
            byte[] body = request.getBody();
            ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + body.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(HEADER_LENGTH + body.length);
            frame.putInt(request.getHeader().getUri());
            frame.putShort(RES_CODE_OK);
            frame.put(body);
            OutputStream out = s.getOutputStream();
            out.write(frame.array());
            out.flush();

            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] lengthBytes = new byte[4];
            in.readFully(lengthBytes);
            int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            byte[] reply = new byte[length];
            System.arraycopy(lengthBytes, 0, reply, 0, 4);
            in.readFully(reply, 4, length - 4);
            return new ClientResponse(ByteBuffer.wrap(reply));
        } catch (EOFException | SocketException e) {
            // read returned -1, or the connection was reset or broken
            drop(s);
            String msg = "Connection closed by peer " + ip + ":" + port;
            throw new NetworkException(msg, new IOException(msg, e));
        } catch (IOException e) {
            drop(s);
            throw new NetworkException("call to " + ip + ":" + port + " failed", e);
        }
    }

    public void close() {
        Socket s = socket;
        if (s != null) {
            drop(s);
        }
    }

    private Socket connect() throws IOException {
        Socket s = new Socket();
        try {
            s.setSoTimeout(soTimeout);
            s.connect(new InetSocketAddress(ip, port), cTimeout);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    private void drop(Socket s) {
        socket = null;
        try {
            s.close();
        } catch (IOException e) {
            logger.warn("close socket to {}:{} failed", ip, port, e);
        }
    }
}
