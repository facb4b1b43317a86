/*
 * Reaches the built-in register over a serial port and inherits the parent's framing, status
 * mapping, busy retries and single shared instance. Only opening, writing, reading and closing the
 * link are replaced. The parent's connect opens the port on first use. Any IOException in send,
 * including a timeout from read, closes the port again.
 */
package it.brasabex.mobipos.printers.axon;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;

import it.brasabex.library.printerlibrary.axon.serial.PosbankSerialCommunication;

/**
 * La cassa Axon integrata nel terminale (WYCASH 1300), raggiunta sulla porta seriale interna con
 * gli stessi comandi e risposte della cassa in rete.
 */
public class AxonMicrelecSerialProtocol extends AxonMicrelecProtocol {

    public static final String PORT_NAME = "/dev/ttyS1";
    public static final int BAUD_RATE = 115200;

    private static AxonMicrelecSerialProtocol instance;

    private PosbankSerialCommunication serial;
    private final byte[] buffer = new byte[1];

    public static synchronized AxonMicrelecSerialProtocol getInstance() {
        if (instance == null)
            instance = new AxonMicrelecSerialProtocol();
        return instance;
    }

    /**
     * No address is stored. slowMode is off, so busy retries wait 200 ms.
     */
    public void init(Context context, boolean gestioneAccodamento, int rowSize) {
        initParameters(gestioneAccodamento, false, rowSize);
    }

    @Override
    protected boolean isOpen() {
        return serial != null && serial.isOpen();
    }

    @Override
    protected void open() throws IOException {
        serial = new PosbankSerialCommunication(PORT_NAME, BAUD_RATE);
        // A failed create becomes an IOException, which the parent's connect answers by
        // disconnecting and rethrowing.
        if (!serial.create())
            throw new IOException("Porta seriale " + PORT_NAME + " non disponibile");
        serial.open();
    }

    @Override
    protected void write(byte[] frame) throws IOException {
        serial.write(frame);
    }

    /**
     * Attende un byte al piu' per il timeout di lettura.
     */
    @Override
    protected int read() throws IOException {
        long end = System.currentTimeMillis() + soTimeout;
        // The read is tried only when bytes are available; the loop polls every 10 ms until one
        // byte arrives or soTimeout passes.
        while (serial.available() <= 0 || serial.read(buffer, 0, 1) <= 0) {
            if (System.currentTimeMillis() > end)
                throw new SocketTimeoutException("Nessuna risposta dalla porta " + PORT_NAME);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        // Masking gives 0..255, so a status byte such as 0x88 reaches the parent as 136 rather
        // than a negative value.
        return buffer[0] & 0xFF;
    }

    @Override
    public void disconnect() {
        if (serial != null) {
            try {
                serial.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // infoDevice is not cleared here, so the next connect reopens the port without
            // rereading the version.
            serial = null;
        }
    }
}
