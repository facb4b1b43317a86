package it.brasabex.stubs.epayments;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for a protocol 17 card terminal (a device), listening on 127.0.0.1. It answers the
 * frames that EletronicProtocol sends: "E1" (send the receipt), "P" (payment: approved with a
 * test card, or refused when {@link #rifiuta} is set) and "C" (closing: the total paid since the
 * last closing). Each frame is STX, text, ETX and LRC; a frame is acknowledged with ACK ETX LRC.
 */
public class Protocol17Terminal implements AutoCloseable {
    private static final char STX = 2, ETX = 3, ACK = 6, ESC = 27;

    private final ServerSocket serverSocket;
    private final Thread thread;
    private long totaleCentesimi;
    private int stan;
    /** When set, payments are refused with "OPERAZIONE NEGATA". */
    public volatile boolean rifiuta;

    public Protocol17Terminal() throws IOException {
        serverSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(this::servi, "protocol17-terminal");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void servi() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                sessione(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // connection closed by the till, or terminal stopped
            }
        }
    }

    private void sessione(InputStream in, OutputStream out) throws IOException {
        boolean ricevuta = false;
        String frame;
        while ((frame = leggiFrame(in)) != null) {
            if (frame.length() < 10 || frame.charAt(0) != STX) {
                continue; // the till's ACK of an answer
            }
            String idTerm = frame.substring(1, 9);
            char comando = frame.charAt(10);
            scrivi(out, String.valueOf(ACK));
            if (comando == 'E') {
                ricevuta = frame.charAt(11) == '1';
            } else if (comando == 'P') {
                long importo = Long.parseLong(frame.substring(24, 32));
                boolean negata = rifiuta;
                if (!negata) {
                    totaleCentesimi += importo;
                    stan++;
                }
                String numero = String.format("%06d", stan);
                String esito = negata ? "01" + String.format("%-24s", "OPERAZIONE NEGATA")
                        : "00" + "4999999999999999   " + "ICC" + "123456" + new SimpleDateFormat("DDDHHmm").format(new Date());
                scriviFrame(out, idTerm + "0E" + String.format("%-37s", esito) + "1" + "00000000001" + numero + numero);
                leggiFrame(in);
                if (ricevuta && !negata) {
                    scontrino(in, out, idTerm, "PAGAMENTO CARTA\nIMPORTO EUR " + importo / 100 + "," + String.format("%02d", importo % 100) + "\nSTAN " + numero + "\nTRANSAZIONE ESEGUITA\n");
                }
            } else if (comando == 'C') {
                String totale = String.format("%016d", totaleCentesimi);
                scriviFrame(out, idTerm + "0C00" + totale + totale);
                leggiFrame(in);
                if (ricevuta) {
                    scontrino(in, out, idTerm, "CHIUSURA CONTABILE\nTOTALE EUR " + totaleCentesimi / 100 + "," + String.format("%02d", totaleCentesimi % 100) + "\n");
                }
                totaleCentesimi = 0;
            }
        }
    }

    /** Sends the receipt in one block per line; ESC marks the last block. */
    private void scontrino(InputStream in, OutputStream out, String idTerm, String testo) throws IOException {
        String[] righe = testo.split("\n");
        for (int i = 0; i < righe.length; i++) {
            scriviFrame(out, idTerm + "0S" + righe[i] + "\n" + (i == righe.length - 1 ? String.valueOf(ESC) : ""));
            leggiFrame(in);
        }
    }

    private void scriviFrame(OutputStream out, String testo) throws IOException {
        scrivi(out, STX + testo);
    }

    /** Writes the text, ETX and the LRC (127 xor each character up to ETX). */
    private void scrivi(OutputStream out, String testo) throws IOException {
        String frame = testo + ETX;
        char lrc = 127;
        for (int i = 0; i < frame.length(); i++) {
            lrc ^= frame.charAt(i);
        }
        out.write((frame + lrc).getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads up to ETX and the LRC after it; null when the till has closed the connection. */
    private String leggiFrame(InputStream in) throws IOException {
        StringBuilder frame = new StringBuilder();
        int read;
        while ((read = in.read()) != -1) {
            if (read == ETX) {
                in.read();
                return frame.toString();
            }
            frame.append((char) read);
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
