package it.brasabex.stubs.epayments;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Base of the HTTP stand-ins in stubs/servers: a server on 127.0.0.1 that hands each request of
 * its path to {@link #gestisci}. The HTTPS ones listen on 443 with the certificate in
 * stubs/servers/standin-server.p12 (trusted by the tests through standin-trust.p12), and the host
 * names of the real services lead to 127.0.0.1 through stubs/servers/hosts.
 */
public abstract class StandInHttp implements AutoCloseable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final HttpServer server;

    protected StandInHttp(boolean https, int port, String path) throws Exception {
        InetSocketAddress indirizzo = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/servers/standin-server.p12")) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, PASSWORD);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(indirizzo, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        } else {
            server = HttpServer.create(indirizzo, 0);
        }
        server.createContext(path, exchange -> {
            try {
                gestisci(exchange, leggi(exchange.getRequestBody()));
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Answers one request; body is the request's body ("" when none). */
    protected abstract void gestisci(HttpExchange exchange, String body) throws Exception;

    /** The bearer token of the request, or null when it sends none. */
    protected static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
            return null;
        }
        return authorization.substring(7);
    }

    /** Sends a JSON answer, or no body at all when json is null (204). */
    protected static void rispondi(HttpExchange exchange, int code, JSONObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String leggi(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
