/*
 * Stand-in for a kiosk station, as the till reaches it when the cashier reads the code of a kiosk
 * order (host_port_orderId in the code): a TCP server on 127.0.0.1, one JSON line each way. It
 * keeps the orders placed on it; typeOfRequest 20 with a kept orderId hands out a token for it
 * (StatusCode 200, else 404), typeOfRequest 10 with that token hands the order back (StatusCode 200
 * and "order", else 401). Each connection is served on its own thread.
 */
package it.brasabex.stubs.kiosk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class KioskStandIn implements AutoCloseable {

    private final ServerSocket server = new ServerSocket();
    private final Map<Long, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    /** Listens on 127.0.0.1 at a free port. */
    public KioskStandIn() throws IOException {
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** An order placed on the kiosk, under its idOrdine. */
    public void place(JSONObject order) throws Exception {
        orders.put(order.getLong("idOrdine"), order);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject request = new JSONObject(line);
                long id = request.getLong("orderId");
                JSONObject reply = new JSONObject();
                if (request.getInt("typeOfRequest") == 20 && orders.containsKey(id)) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, id);
                    reply.put("StatusCode", 200).put("token", token);
                } else if (request.getInt("typeOfRequest") == 10 && Long.valueOf(id).equals(tokens.remove(request.optString("token")))) {
                    reply.put("StatusCode", 200).put("order", orders.get(id));
                } else {
                    reply.put("StatusCode", request.getInt("typeOfRequest") == 20 ? 404 : 401);
                }
                out.println(reply);
            }
        } catch (Exception ignored) {
            // the till closed the connection
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
