/*
 * Stand-in base for the fiscal printers that take their commands as XML over HTTP (Epson FP81II,
 * RCH Print!F): a plain server on 127.0.0.1 that keeps every request body it receives.
 */
package it.brasabex.stubs.printers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class HttpPrinterStandIn implements AutoCloseable {

	private final HttpServer server;
	private final List<String> received = new CopyOnWriteArrayList<>();

	/**
	 * Listens on 127.0.0.1 at the given port (0 takes a free one) and answers on path.
	 */
	protected HttpPrinterStandIn(int port, String path) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(body);
			byte[] reply = answer(body).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	/** The reply to one request body. */
	protected abstract String answer(String body);

	/** The address to configure as the printer's IP: "127.0.0.1:port". */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Every request body received, oldest first. */
	public List<String> received() {
		return received;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
