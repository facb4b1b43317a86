/*
 * Stand-in for the Axon SF20 fiscal printer on the network: listens on 127.0.0.1:9101, takes each
 * command framed by STX/ETX, keeps it, and answers STX, a status byte and a "/"-separated text
 * (data from the fourth field), ETX. It numbers receipts and Z closures, keeps the non-fiscal
 * lines ("j/") it prints, hands them back one a "*" after a journal request ("@/3/", status 82 at
 * the end), answers "?/" with its state and can refuse commands with an error code or report
 * paper out on the queue status.
 */
package it.brasabex.stubs.printers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class SF20StandIn implements AutoCloseable {

	public static final int PORT = 9101;
	private static final int STX = 0x02, ETX = 0x03, REFUSED = 0x15;

	private final ServerSocket server;
	private final List<String> commands = new ArrayList<>();
	private final List<String> lines = new ArrayList<>();
	private String firmware = "V2 R1 B7 F58.9";
	private int state;
	private int refuseCode;
	private int receiptNumber;
	private int zNumber = 41;
	private boolean documentOpen;
	private int journalRow = -1;
	private boolean holding;
	private boolean paperOut;

	public SF20StandIn() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "sf20-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread client = new Thread(() -> talk(socket), "sf20-stand-in-client");
				client.setDaemon(true);
				client.start();
			} catch (IOException ignored) {
			}
		}
	}

	private void talk(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			int b;
			while ((b = in.read()) != -1) {
				if (b != STX)
					continue;
				ByteArrayOutputStream command = new ByteArrayOutputStream();
				while ((b = in.read()) != ETX && b != -1)
					command.write(b);
				if (b == -1)
					return;
				String[] reply = answer(command.toString(StandardCharsets.ISO_8859_1.name()));
				out.write(STX);
				out.write(Integer.parseInt(reply[0]));
				out.write(reply[1].getBytes(StandardCharsets.ISO_8859_1));
				out.write(ETX);
				out.flush();
			}
		} catch (IOException ignored) {
		}
	}

	/** The status byte and the text answering one command. */
	private synchronized String[] answer(String command) {
		commands.add(command);
		notifyAll();
		while (holding)
			try {
				wait();
			} catch (InterruptedException e) {
				return new String[] {"0", ""};
			}
		String cmd = command.contains("/") ? command.substring(0, command.indexOf('/')) : command;
		if (cmd.equals("?"))
			return new String[] {String.valueOf(state), String.format("%02X/?/0/", state)};
		if (refuseCode != 0 && !cmd.equals("v"))
			return new String[] {String.valueOf(REFUSED), refuseCode + "/" + cmd + "/"};
		String configuration = configuration(cmd, command);
		if (configuration != null)
			return ok(cmd, configuration);
		switch (cmd) {
		case "v":
			return ok(cmd, firmware);
		case "a":
			return ok(cmd, "8A99001234/0/TN/0");
		case "i":
			return ok(cmd, "0/0/" + zNumber);
		case "j":
			String text = command.substring(command.indexOf('/', 2) + 1);
			lines.add(text.endsWith("/") ? text.substring(0, text.length() - 1) : text);
			break;
		case "3":
		case "4":
		case "5":
			documentOpen = true;
			break;
		case "X":
			if (documentOpen)
				receiptNumber++;
			documentOpen = false;
			return ok(cmd, (zNumber + 1) + "/" + receiptNumber + "/0/0");
		case "Z":
			zNumber++;
			receiptNumber = 0;
			break;
		case "Q":
			if (command.startsWith("Q/2") && paperOut)
				return new String[] {String.valueOf(REFUSED), "0/Q/06/0"};
			if (command.startsWith("Q/2"))
				return ok(cmd, "0/0/0/0/0/0/" + receiptNumber);
			break;
		case "*":
			if (journalRow < 0 || journalRow >= lines.size())
				return new String[] {"82", "52/"};
			return ok(cmd, lines.get(journalRow++) + "/0");
		case "@":
			if (command.startsWith("@/3/"))
				journalRow = 0;
			if (command.startsWith("@/P/"))
				return ok(cmd, Base64.getEncoder().encodeToString(("%PDF-1.4\n" + String.join("\n", lines)).getBytes(StandardCharsets.ISO_8859_1)));
			break;
		}
		StringBuilder zeros = new StringBuilder();
		for (int i = 0; i < 140; i++)
			zeros.append(i == 0 ? "0" : "/0");
		return ok(cmd, zeros.toString());
	}

	private static String[] ok(String cmd, String data) {
		return new String[] {"0", "0/" + cmd + "/0/" + data + "/"};
	}

	/** The state "?/" answers with: 0 ready, 0x5F inactive period, 0x14 a document open. */
	public synchronized void setState(int state) {
		this.state = state;
	}

	/** While holding, a command gets its reply only once holding ends, as on a slow network. */
	public synchronized void hold(boolean holding) {
		this.holding = holding;
		notifyAll();
	}

	/** From now on every command but "?/" and "v/" is refused with this error code (0: none). */
	public synchronized void refuseWith(int code) {
		this.refuseCode = code;
	}

	/** From now on the queue status ("Q/2/") reports paper out, while "?/" still answers its state. */
	public synchronized void setPaperOut(boolean paperOut) {
		this.paperOut = paperOut;
	}

	/** A G firmware makes the printer a G100. */
	public synchronized void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	/** Every command received so far, in order. */
	public synchronized List<String> commands() {
		return new ArrayList<>(commands);
	}

	/** The text of every non-fiscal line printed so far. */
	public synchronized List<String> lines() {
		return new ArrayList<>(lines);
	}

	public synchronized int receiptNumber() {
		return receiptNumber;
	}

	public synchronized int zNumber() {
		return zNumber;
	}

	private final java.util.Map<String, String> sections = new java.util.HashMap<>();

	/**
	 * The configuration the Axon screen reads and writes: header ("L/" written, "f/" read), footer
	 * ("#/", "e/"), S parameters ("&/", "|/") as "/"-separated fields; payments 1-20 ("E/row/...",
	 * ":/row/"), read back in the printer's order (type, NR type, flags, pos type in field 10,
	 * types 2 and up as special payments 3, 2 and 2 plus a subtype). Null for other commands.
	 */
	private String configuration(String cmd, String command) {
		String rest = command.substring(Math.min(command.length(), cmd.length() + 1));
		rest = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
		String read = cmd.equals("f") ? "L" : cmd.equals("e") ? "#" : cmd.equals("|") ? "&" : null;
		switch (cmd) {
		case "L":
		case "#":
		case "&":
			sections.put(cmd, rest);
			return "";
		case "E":
			sections.put("E" + rest.substring(0, rest.indexOf('/')), rest.substring(rest.indexOf('/') + 1));
			return "";
		case ":":
			String[] f = sections.getOrDefault("E" + rest, "//1.00/00/0/00000000/0/0").split("/", -1);
			int tipo = Integer.parseInt(f[4]);
			String special = tipo == 2 ? "3/" + f[6] + "/" + f[5] + "/0/0/" : tipo >= 3 ? "2/" + f[6] + "/" + f[5] + "/0/" + (tipo - 3) + "/" : tipo + "/" + f[6] + "/" + f[5] + "/0/0/";
			return f[0] + "/" + f[1] + "/" + f[2] + "/" + f[3] + "/" + special + f[7];
		}
		return read != null ? sections.getOrDefault(read, "") : null;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
