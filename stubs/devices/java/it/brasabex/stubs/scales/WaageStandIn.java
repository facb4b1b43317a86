/*
 * Stand-in for the Waage counter scale on the network: listens on 127.0.0.1 (a free port, see
 * getPort) and answers the commands that WaageController sends, each a 127 prefix byte and a
 * command byte, some followed by a text line. It keeps the weight on the plate, the tare and its
 * lock, and what it was sent (unit prices, descriptions). A weight is answered as
 * five characters "N.NNN" plus its check character (the low 4 bits of the XOR of its characters, in
 * hex); errors as "Enn".
 */
package it.brasabex.stubs.scales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaageStandIn implements AutoCloseable {

	private final ServerSocket server;
	/** Gross weight on the plate, in kg. */
	private volatile double gross;
	private volatile double tara;
	private volatile boolean taraBloccata;
	/** A line ("E05", a corrupt reading...) answered to the next command instead of its reply. */
	private volatile String nextAnswer;
	public final List<String> prices = new CopyOnWriteArrayList<>();
	public final List<String> descriptions = new CopyOnWriteArrayList<>();
	/** The checksum answers (0 ok, 1 mismatch) the till gave to weight readings. */
	public final List<Integer> checksumAnswers = new CopyOnWriteArrayList<>();

	public WaageStandIn() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "waage-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void setWeight(double kg) {
		gross = kg;
	}

	public double getWeight() {
		return gross;
	}

	public double getTara() {
		return tara;
	}

	public boolean isTaraBloccata() {
		return taraBloccata;
	}

	public void answerNext(String line) {
		nextAnswer = line;
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
				talk(in, out);
			} catch (IOException ignored) {
			}
		}
	}

	private void talk(InputStream in, OutputStream out) throws IOException {
		int b;
		while ((b = in.read()) != -1) {
			if (b != 127)
				continue;
			int command = in.read();
			String error = nextAnswer;
			nextAnswer = null;
			switch (command) {
				case 126: // weight reading for checkout
					if (error != null) {
						reply(out, error);
						break;
					}
					String data = kg(gross - tara);
					reply(out, data + checksum(data));
					break;
				case 0:
				case 1:
					checksumAnswers.add(command);
					break;
				case 105: // description on the scale's display
					descriptions.add(line(in));
					reply(out, "OK");
					break;
				case 119: // unit price for the weighed product
					prices.add(line(in));
					reply(out, "OK");
					break;
				case 125: // take the weight on the plate as tare
					if (error == null && taraBloccata)
						error = "E09";
					if (error == null && gross <= 0)
						error = "E07";
					if (error == null)
						tara = gross;
					reply(out, error != null ? error : kg(tara));
					break;
				case 124: // clear the tare
					if (error == null && taraBloccata)
						error = "E09";
					if (error == null)
						tara = 0;
					reply(out, error != null ? error : kg(tara));
					break;
				case 122: // preset tare (hundredths), then a bare 121 byte locks it
					String value = line(in);
					in.read();
					if (error == null) {
						tara = Integer.parseInt(value.trim()) / 100.0;
						taraBloccata = true;
					}
					reply(out, error != null ? error : kg(tara));
					break;
				case 121: // unlock the tare (120: and clear it)
				case 120:
					taraBloccata = false;
					if (command == 120)
						tara = 0;
					reply(out, kg(tara));
					break;
				case 118: // zero
					if (error == null)
						gross = 0;
					reply(out, error != null ? error : "OK");
					break;
				default:
					reply(out, "E01");
					break;
			}
		}
	}

	private static String kg(double value) {
		return String.format(Locale.US, "%05.3f", Math.max(0, value));
	}

	private static String checksum(String data) {
		int x = 0;
		for (char c : data.toCharArray())
			x ^= c;
		return Integer.toHexString(x & 0x0F).toUpperCase(Locale.US);
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r')
				text.write(b);
		}
		return text.toString(StandardCharsets.US_ASCII);
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
