/*
 * Stand-in for a queue display (elimina code: the device's HTTP API under /EliminaCodeAPI/api/Code): a
 * plain server on 127.0.0.1 that keeps, for each preparation point, the numbers it has handed out
 * (total) and the one it calls (current). GetNextList hands each point posted ({"code":[{"id"}]}) its
 * next number; GetCode answers every point; SetNext and SetPrev call the next or the previous number;
 * Jump calls a given one; Clear and ClearAll start a point or all of them again; Recall calls the
 * current one again. Each path carries a token after the command; a request without one gets 401.
 */
package it.brasabex.stubs.eliminacode;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueDisplayStandIn implements AutoCloseable {

	private static final String BASE = "/EliminaCodeAPI/api/Code/";

	private final HttpServer server;
	/** Per point id: {total, current}. */
	private final Map<Long, int[]> punti = new ConcurrentHashMap<>();

	/** Listens on 127.0.0.1 at a free port. */
	public QueueDisplayStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(BASE, exchange -> {
			String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/");
			int code = 200;
			JSONObject reply = new JSONObject();
			try {
				if (path.length < 2 || path[1].isEmpty()) {
					code = 401;
				} else {
					String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					code = answer(path, body, reply);
				}
			} catch (JSONException | RuntimeException e) {
				code = 400;
			}
			byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	private int answer(String[] path, String body, JSONObject reply) throws JSONException {
		switch (path[0]) {
			case "GetNextList": {
				JSONArray asked = new JSONObject(body).getJSONArray("code");
				JSONArray code = new JSONArray();
				for (int i = 0; i < asked.length(); i++) {
					long id = asked.getJSONObject(i).getLong("id");
					punto(id)[0]++;
					code.put(state(id));
				}
				reply.put("code", code);
				return 200;
			}
			case "GetCode": {
				JSONArray code = new JSONArray();
				for (Long id : punti.keySet())
					code.put(state(id));
				reply.put("code", code);
				return 200;
			}
			case "SetNext":
			case "SetPrev":
			case "Jump":
			case "Clear": {
				long id = Long.parseLong(path[2]);
				int[] punto = punto(id);
				if (path[0].equals("SetNext"))
					punto[1] = Math.min(punto[1] + 1, punto[0]);
				else if (path[0].equals("SetPrev"))
					punto[1] = Math.max(punto[1] - 1, 0);
				else if (path[0].equals("Jump"))
					punto[1] = Math.max(0, Math.min(Integer.parseInt(path[3]), punto[0]));
				else
					punto[0] = punto[1] = 0;
				JSONObject state = state(id);
				reply.put("current", state.getInt("current")).put("remaining", state.getInt("remaining"));
				return 200;
			}
			case "ClearAll":
				punti.clear();
				return 200;
			case "Recall":
				return punti.containsKey(new JSONObject(body).getLong("id")) ? 200 : 404;
			default:
				return 404;
		}
	}

	private int[] punto(long id) {
		return punti.computeIfAbsent(id, k -> new int[2]);
	}

	private JSONObject state(long id) throws JSONException {
		int[] punto = punto(id);
		return new JSONObject().put("id", id).put("total", punto[0]).put("current", punto[1]).put("remaining", punto[0] - punto[1]);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The number a point calls now. */
	public int current(long id) {
		return punti.containsKey(id) ? punti.get(id)[1] : 0;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
