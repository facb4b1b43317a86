/*
 * Stand-in for an ESC/POS thermal printer on the network: listens on 127.0.0.1:9100 (the raw
 * printing port), keeps every byte it receives and never answers, as such printers do.
 */
package it.brasabex.stubs.printers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class EscPosPrinterStandIn implements AutoCloseable {

	public static final int PORT = 9100;

	private final ServerSocket server;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int closedConnections;

	public EscPosPrinterStandIn() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "escpos-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					synchronized (received) {
						received.write(buffer, 0, read);
					}
				}
			} catch (IOException ignored) {
			}
			synchronized (received) {
				closedConnections++;
				received.notifyAll();
			}
		}
	}

	/** Every byte received so far, across connections. */
	public byte[] received() {
		synchronized (received) {
			return received.toByteArray();
		}
	}

	/**
	 * The received bytes as text (code page 437), control sequences included, once the given
	 * number of connections has ended (waiting up to five seconds).
	 */
	public String receivedText(int connections) throws InterruptedException {
		synchronized (received) {
			long end = System.currentTimeMillis() + 5000;
			while (closedConnections < connections && System.currentTimeMillis() < end)
				received.wait(100);
		}
		return new String(received(), Charset.forName("IBM437"));
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
