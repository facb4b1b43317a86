package it.brasabex.stubs.drawers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in base, not a device: a TCP server on 127.0.0.1 for the drawer stand-ins that speak a
 * socket protocol; each connection is served on its own thread.
 */
public abstract class SocketStandIn {
    protected final CashBox box = new CashBox();
    private ServerSocket server;

    /**
     * Starts on 127.0.0.1:port (0 for a free port) and returns the port.
     */
    public int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        try (Socket c = s) {
                            serve(c);
                        } catch (Exception ignored) {
                            // the client closed the connection
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() {
        try {
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
    }

    public CashBox getBox() {
        return box;
    }

    protected abstract void serve(Socket socket) throws Exception;
}
