package it.brasabex.stubs.drawers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in base, not a device: a JSON http server on 127.0.0.1 for the drawer stand-ins that
 * speak http. Subclasses answer each request from the cash they hold.
 */
public abstract class HttpStandIn {
    protected final CashBox box = new CashBox();
    private final String user;
    private final String password;
    private HttpServer server;

    /**
     * user null: no authentication asked.
     */
    protected HttpStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Starts on 127.0.0.1:port (0 for a free port) and returns the port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    public CashBox getBox() {
        return box;
    }

    /**
     * Answers one request: returns {http code, body}.
     */
    protected abstract Object[] answer(String method, String path, String query, String body) throws Exception;

    private void dispatch(HttpExchange ex) throws IOException {
        Object[] reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = user == null ? null : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (expected != null && !expected.equals(auth)) {
                reply = new Object[]{401, "{\"errorDescription\":\"GenericError\",\"exception\":\"Unauthorized\"}"};
            } else {
                synchronized (this) {
                    reply = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(), read(ex.getRequestBody()));
                }
            }
        } catch (Exception e) {
            reply = new Object[]{500, "{\"errorDescription\":\"GenericError\",\"exception\":\"" + e + "\"}"};
        }
        byte[] bytes = String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders((Integer) reply[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
