/*
 * Base of the stand-in servers that play the remote side on loopback: binds 127.0.0.1, accepts on
 * a daemon thread and serves each connection on a daemon thread of its own.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoopbackStubServer {

    private static final Logger logger = LoggerFactory.getLogger(LoopbackStubServer.class);

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    /**
     * Each accepted connection and the thread serving it.
     */
    private final Map<Socket, Thread> connections = new ConcurrentHashMap<>();

    /**
     * Binds 127.0.0.1:port (0 for any free port) and starts accepting.
     */
    protected LoopbackStubServer(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::accept, getClass().getSimpleName() + "-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        logger.info("{} listening on 127.0.0.1:{}", getClass().getSimpleName(), getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Serves one connection until the peer closes it or it fails.
     */
    protected abstract void serve(Socket socket) throws Exception;

    /**
     * Closes the server socket and every accepted connection, and returns once their threads have
     * ended: a socket closed while a thread is blocked on it is released only when that thread
     * returns, so the port can be bound again only after that.
     */
    public void close() {
        closeQuietly(serverSocket);
        try {
            acceptor.join();
            for (Map.Entry<Socket, Thread> connection : connections.entrySet()) {
                closeQuietly(connection.getKey());
                connection.getValue().join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void accept() {
        while (true) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    logger.error("accept failed", e);
                }
                return;
            }
            Thread handler = new Thread(() -> run(socket), getClass().getSimpleName() + "-" + socket.getRemoteSocketAddress());
            handler.setDaemon(true);
            connections.put(socket, handler);
            handler.start();
        }
    }

    private void run(Socket socket) {
        try {
            serve(socket);
        } catch (Exception e) {
            if (!socket.isClosed()) {
                logger.debug("connection {} ended", socket.getRemoteSocketAddress(), e);
            }
        } finally {
            connections.remove(socket);
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            logger.warn("close {} failed", closeable, e);
        }
    }
}
