/*
 * Stand-in for a kitchen monitor (the device's HTTP API under /KitchenMonitorAPI/api): a plain server on
 * 127.0.0.1 that hands out session tokens (GET Auth/New) and keeps the orders posted with one of them
 * (Comanda/AddUpdate, UpdateRow, SetTurno, Annulla), answering {"result":true}; a request without a
 * token it gave is refused with 401.
 */
package it.brasabex.stubs.kitchen;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KitchenMonitorStandIn implements AutoCloseable {

	private final HttpServer server;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<JSONObject> received = new CopyOnWriteArrayList<>();

	/** Listens on 127.0.0.1 at a free port. */
	public KitchenMonitorStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/KitchenMonitorAPI/api", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/KitchenMonitorAPI/api".length());
			int code = 200;
			String reply;
			if (path.equals("/Auth/New")) {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				reply = "\"" + token + "\"";
			} else {
				try {
					JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					if (tokens.contains(body.optString("sessionToken")))
						received.add(body.put("path", path));
					else
						code = 401;
				} catch (JSONException e) {
					code = 400;
				}
				reply = "{\"result\":" + (code == 200) + "}";
			}
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Every request received with a valid token, oldest first, with its "path". */
	public List<JSONObject> received() {
		return received;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
