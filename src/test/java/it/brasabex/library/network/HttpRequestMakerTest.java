/*
 * Runs HttpRequestMaker against an in-process com.sun.net.httpserver server bound to a free
 * loopback port, started before and stopped after each test. The /ordini handler stores each POST
 * body under a numbered path and serves it back on GET, so one post followed by one get checks
 * both directions. Paths with nothing stored answer 404 with a JSON message. The /xml handler
 * echoes the request body inside a fixed response element. JUnit builds a new instance for each
 * test, so each test starts with an empty store.
 */
package it.brasabex.library.network;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Requests through HttpRequestMaker to a small server on 127.0.0.1 that keeps what it is sent. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestMakerTest {

    private HttpServer server;
    private final Map<String, String> store = new HashMap<>();
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ordini", ex -> {
            String key = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST")) {
                // The key counts the entry being added, so the first POST to /ordini stores its
                // body under /ordini/1, the path the first test then reads.
                store.put(key + "/" + (store.size() + 1), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // After the put, store.size() is the new entry's number, so id matches the stored
                // path; the token echoes the Authorization header, and a request without one would
                // show the text null.
                reply(ex, 200, "{\"id\":" + store.size() + ",\"token\":\"" + ex.getRequestHeaders().getFirst("Authorization") + "\"}");
            } else if (store.containsKey(key))
                reply(ex, 200, store.get(key));
            else
                reply(ex, 404, "{\"message\":\"ordine non trovato\"}");
        });
        server.createContext("/xml", ex -> reply(ex, 200,
                "<response success=\"true\">" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</response>"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, not the character count; a length of 0 would make
        // HttpServer send a chunked body.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonPostThenGetReadsBackWhatWasSent() throws Exception {
        HttpRequestMaker maker = HttpRequestMaker.getInstance();
        HttpResponse posted = maker.makeJPostRequest(base + "/ordini", new JSONObject().put("totale", 12.5),
                Collections.singletonMap("Authorization", "Bearer abc"));
        assertEquals(200, posted.getHttpCode());
        assertEquals(1, posted.getJsonObject().getInt("id"));
        assertEquals("Bearer abc", posted.getJsonObject().getString("token"));

        HttpResponse got = maker.makeGetRequest(base + "/ordini/1");
        assertEquals(200, got.getHttpCode());
        assertEquals(12.5, got.getJsonObject().getDouble("totale"), 0);
    }

    @Test
    public void errorStatusCarriesTheServerMessage() {
        HttpResponse missing = HttpRequestMaker.getInstance().makeGetRequest(base + "/ordini/9");
        assertEquals(404, missing.getHttpCode());
        assertEquals("ordine non trovato", missing.getMessage());
    }

    @Test
    public void xmlRequestReturnsTheRawBody() {
        HttpResponse r = HttpRequestMaker.getInstance().makeXMLRequest(base + "/xml", "<printerStatus/>", null);
        assertEquals(200, r.getHttpCode());
        assertEquals("<response success=\"true\"><printerStatus/></response>", r.getResponse());
    }
}
