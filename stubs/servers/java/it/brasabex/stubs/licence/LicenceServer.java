/*
 * Stand-in for the licence manager of the point of sale (activation login, new and check on
 * activation-server.example, admin.pos-vendor.example and licences.example): an HTTPS server on
 * 127.0.0.1 that refuses every request with 401, so no till can be activated through it.
 * The host names reach it through stubs/servers/hosts (-Djdk.net.hosts.file) and its certificate
 * (stubs/servers/licence-server.p12) is trusted through stubs/servers/standin-trust.p12
 * (-Djavax.net.ssl.trustStore); the app's URLs have no port, so it listens on 443.
 *
 * Start: LicenceServer.start(port) from a test, or main([port]) from the command line.
 */
package it.brasabex.stubs.licence;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenceServer {

    static final char[] PASSWORD = "licence".toCharArray();

    private final HttpsServer https;

    private LicenceServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/servers/licence-server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> {
            try (InputStream ignored = exchange.getRequestBody()) {
                byte[] body = "{\"result\":\"licenza non valida\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(401, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        https.start();
    }

    public static LicenceServer start(int port) throws Exception {
        return new LicenceServer(port);
    }

    public void stop() {
        https.stop(0);
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        System.out.println("Licence stand-in on 127.0.0.1 (always refuses)");
    }
}
