/*
 * Drives an ESC/POS thermal printer over a raw TCP socket: connection opens the socket and resets
 * the printer, each print method turns its arguments into command bytes written straight to the
 * stream, and disableConnection flushes and closes. The socket and stream are shared state, and
 * every write goes through the private write helpers, which throw once they are null, so print
 * calls must come between connection and disableConnection.
 */
package it.brasabex.library.printerlibrary.escpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stampante termica ESC/POS raggiunta in rete sulla porta raw 9100.
 */
public class TermicProtocolIP implements IWriteTermic {

	private static final int PORT = 9100;
	private static final int CONNECTION_TIMEOUT = 3000;
	private static final byte ESC = 0x1B;
	private static final byte GS = 0x1D;
	private static final byte FS = 0x1C;
	private static final byte LF = 0x0A;
	/**
	 * Text, barcode and QR data are encoded in code page 437, and any character it lacks becomes a
	 * '?' byte.
	 */
	private static final Charset CHARSET = Charset.forName("IBM437");

	private final String ip;
	/**
	 * Characters per line of paper; it sets both the divider length and the wrap width.
	 */
	private final int dimensioneChar;
	private Socket socket;
	private OutputStream out;

	public TermicProtocolIP(String ip, int dimensioneChar) {
		this.ip = ip;
		this.dimensioneChar = dimensioneChar;
	}

	/**
	 * Apre la connessione e inizializza la stampante; false se la stampante non risponde.
	 */
	@Override
	public boolean connection() {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, PORT), CONNECTION_TIMEOUT);
			out = socket.getOutputStream();
			write(ESC, '@');
			return true;
		} catch (IOException e) {
			// Clears socket and out so that later writes fail with "Stampante non connessa"
			// instead of using a half-open socket.
			disableConnection();
			return false;
		}
	}

	@Override
	public void disableConnection() {
		try {
			if (out != null)
				out.flush();
			if (socket != null)
				socket.close();
		} catch (IOException ignored) {
		}
		out = null;
		socket = null;
	}

	private void write(int... bytes) throws IOException {
		if (out == null)
			throw new IOException("Stampante non connessa");
		for (int b : bytes)
			out.write(b);
	}

	private void write(byte[] bytes) throws IOException {
		if (out == null)
			throw new IOException("Stampante non connessa");
		out.write(bytes);
	}

	@Override
	public void setAllignament(WritePrinterParams.Alignment alignment) throws IOException {
		// Sends the enum's ordinal, so Alignment's declaration order must match the printer's
		// alignment values; reordering the enum changes the printed alignment.
		write(ESC, 'a', alignment.ordinal());
	}

	@Override
	public void writeText(String text) throws IOException {
		write(text.getBytes(CHARSET));
		write(LF);
	}

	/**
	 * Gli attributi valgono per la sola riga: dopo la riga si torna al testo normale allineato a
	 * sinistra.
	 */
	@Override
	public void writeText(String text, WritePrinterParams params) throws IOException {
		setAllignament(params.getAlignment());
		write(ESC, 'E', params.isBold() ? 1 : 0);
		write(ESC, '-', params.isUnderline() ? 1 : 0);
		write(GS, 'B', params.isReverse() ? 1 : 0);
		// Bit 0x10 doubles the width and bit 0x01 doubles the height, so asking for both sends
		// 0x11.
		write(GS, '!', (params.isDoubleWidth() ? 0x10 : 0) | (params.isDoubleHeight() ? 0x01 : 0));
		writeText(text);
		// Resets bold, underline, reverse and size after the line, so that a later plain writeText
		// is not affected.
		write(ESC, 'E', 0, ESC, '-', 0, GS, 'B', 0, GS, '!', 0);
		setAllignament(WritePrinterParams.Alignment.START);
	}

	/**
	 * Divide il testo per parole in righe della larghezza della carta (la meta' a doppia
	 * larghezza).
	 */
	@Override
	public void writeTextMultiline(String text, WritePrinterParams params) throws IOException {
		// Double width halves the characters per row, for example 48 becomes 24, and an odd width
		// rounds down.
		for (String row : Utils.splitRowBySizeAndWord(text.trim(), params.isDoubleWidth() ? dimensioneChar / 2 : dimensioneChar))
			writeText(row, params);
	}

	@Override
	public void writeDividerLine() throws IOException {
		// A new char array starts out filled with '\0', so the replace yields exactly
		// dimensioneChar dashes.
		writeText(new String(new char[dimensioneChar]).replace('\0', '-'));
	}

	@Override
	public void newLine() throws IOException {
		write(LF);
	}

	@Override
	public void newLine(int lines) throws IOException {
		for (int i = 0; i < lines; i++)
			write(LF);
	}

	@Override
	public void cutPaper() throws IOException {
		write(GS, 'V', 66, 0);
		out.flush();
	}

	@Override
	public void cutPaper(boolean beep) throws IOException {
		if (beep)
			write(ESC, 'B', 3, 2);
		cutPaper();
	}

	@Override
	public void openDrawer() throws IOException {
		write(ESC, 'p', 0, 25, 250);
	}

	/**
	 * Stampa il logo memorizzato nella stampante con la chiave data.
	 */
	@Override
	public void printIcon(int key) throws IOException {
		write(FS, 'p', key, 0);
	}

	/**
	 * type e' il sistema del codice a barre ESC/POS (per esempio 73 CODE128, 67 EAN13).
	 */
	@Override
	public void stampaBarcode(String code, int type) throws IOException {
		byte[] data = code.getBytes(CHARSET);
		write(GS, 'h', 80, GS, 'w', 2, GS, 'H', 2);
		// The data length is sent as a single count byte after the type.
		write(GS, 'k', type, data.length);
		write(data);
		write(LF);
	}

	@Override
	public void stampaQr(String code) throws IOException {
		byte[] data = code.getBytes(CHARSET);
		// The count in the store command also covers the three bytes 49, 80 and 48 that come
		// before the data. A 20-byte code gives 23, sent as 23 and 0; a 300-byte code gives 303,
		// sent as 47 and 1.
		int len = data.length + 3;
		write(GS, '(', 'k', 4, 0, 49, 65, 50, 0);
		write(GS, '(', 'k', 3, 0, 49, 67, 6);
		write(GS, '(', 'k', 3, 0, 49, 69, 48);
		write(GS, '(', 'k', len % 256, len / 256, 49, 80, 48);
		write(data);
		write(GS, '(', 'k', 3, 0, 49, 81, 48);
		write(LF);
	}

	/**
	 * Stampa un'immagine (PNG o JPEG) in bianco e nero come raster.
	 */
	@Override
	public void stampaImage(byte[] image) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		if (bitmap == null)
			throw new IOException("Immagine non valida");
		// Rounds the width up to whole bytes: 300 pixels need 38 bytes, and the last 4 bits are
		// left blank.
		int widthBytes = (bitmap.getWidth() + 7) / 8;
		int height = bitmap.getHeight();
		write(GS, 'v', '0', 0, widthBytes % 256, widthBytes / 256, height % 256, height / 256);
		byte[] raster = new byte[widthBytes * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				int pixel = bitmap.getPixel(x, y);
				int luminance = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
				// A pixel prints black only if it is mostly opaque and darker than mid-grey, using
				// a 30/59/11 weighting of red, green and blue. Bits fill from the high end, so x=9
				// sets 0x40 in the row's second byte.
				if (Color.alpha(pixel) > 127 && luminance < 128)
					raster[y * widthBytes + x / 8] |= 0x80 >> (x % 8);
			}
		}
		write(raster);
		write(LF);
	}
}
