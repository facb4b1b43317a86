/*
 * Owns one TCP connection to the device on port 9100, opened lazily by either send method and
 * shared through a static instance. Commands go out as UTF-8 bytes. readReplyPacket reads replies
 * one JSON object at a time, either right away for sendCommand or later for callers that hold the
 * stream from sendCommandWithMultyResponse. The read timeout is kept in SO_TIMEOUT, applied at
 * connect time and changed on a live socket by updateTimeoutPagamento. disconnect closes the
 * streams and the socket and clears the static instance, so the next getInstance call builds a new
 * object.
 */
package it.brasabex.pagaamicolibrary.protocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class PagAmicoProtocol {

    /**
     * Read timeout in milliseconds; it keeps whatever updateTimeoutPagamento last set, so a socket
     * opened later starts with that value.
     */
    protected int SO_TIMEOUT = 60000;
    /**
     * Shared instance handed out by getInstance and set back to null by disconnect.
     */
    private static PagAmicoProtocol pagAmicoProtocol;
    // port
    private final int DEFUALT_PORT_CASSETTO = 9100;
    private final int DEFUALT_PORT_POS = 10001;

    private Socket socket;
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;

    // ipAndress
    private final String ipAndress;

    // pagamico logger
    private final IPagamicoLogger iPagamicoLogger;

    public PagAmicoProtocol(String ipAndress, IPagamicoLogger iPagamicoLogger) {
        this.ipAndress = ipAndress;
        this.iPagamicoLogger = iPagamicoLogger;
    }

    /*STATIC TO GET INSTANCE CREATED*/
    public static PagAmicoProtocol getInstance(String ipAndress, IPagamicoLogger iPagamicoLogger) {
        // The address and logger are used only when no instance is held; later calls get the
        // existing one whatever their arguments.
        if (pagAmicoProtocol == null) {
            pagAmicoProtocol = new PagAmicoProtocol(ipAndress, iPagamicoLogger);
        }
        return pagAmicoProtocol;
    }

    /**
     * Closes output, input and socket in that order, each in its own try block so that one failure
     * does not stop the others; failures are logged, not thrown.
     */
    public void disconnect() {
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (Exception e) {
            this.iPagamicoLogger.writeLog("PROTOCOL DISCONNECT EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
            this.iPagamicoLogger.writeLog("PROTOCOL DISCONNECT EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }

        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception e) {
            this.iPagamicoLogger.writeLog("PROTOCOL DISCONNECT EXCEPTION " + e.getMessage());
            e.printStackTrace();
        }
        // Cleared even though this object stays usable: a holder of it reconnects on its next
        // send.
        PagAmicoProtocol.pagAmicoProtocol = null;
    }

    /**
     * Returns the connection's input stream without reading, so the caller must consume each reply
     * itself with readReplyPacket.
     */
    public BufferedInputStream sendCommandWithMultyResponse(String command) throws Exception {
        if (socket == null || !socket.isConnected() || socket.isClosed()) {
            connect();
        }
        this.iPagamicoLogger.writeLog("PROTOCOL SEND " + command);
        outputStream.write(command.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        return inputStream;
    }

    /**
     * true sets 120000 ms and false sets 60000 ms. The value is always stored in SO_TIMEOUT, but
     * it is applied to the socket only when one exists, is connected and has a different timeout.
     * On a closed socket getSoTimeout throws, and the exception is caught and printed.
     */
    public void updateTimeoutPagamento(boolean hasPay) {
        int currentTimeout;
        if (hasPay) {
            currentTimeout = 60000 * 2;
        } else {
            currentTimeout = 60000;
        }
        try {
            this.SO_TIMEOUT = currentTimeout;
            if (socket == null || currentTimeout != socket.getSoTimeout()) {
                if (socket != null && socket.isConnected()) {
                    socket.setSoTimeout(this.SO_TIMEOUT);
                    iPagamicoLogger.writeLog("INCREASE SO_TIMOUT : " + socket.getSoTimeout());
                } else {
                    iPagamicoLogger.writeLog("SOCKET IS NULL OR DISCONECTED");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the command and returns exactly one reply object; any further replies remain in the
     * stream.
     */
    public String sendCommand(String command) throws Exception {
        if (this.socket == null || !this.socket.isConnected() || this.socket.isClosed()) {
            connect();
        }
        this.iPagamicoLogger.writeLog("PROTOCOL SEND " + command);
        this.outputStream.write(command.getBytes(StandardCharsets.UTF_8));
        this.outputStream.flush();
        return readReplyPacket(this.inputStream);
    }

    private void connect() {
        try {
            // Clears any previous socket and streams first; as a side effect this also resets the
            // static instance.
            disconnect();
            this.socket = new Socket();
            this.socket.connect(new InetSocketAddress(ipAndress, DEFUALT_PORT_CASSETTO));
            this.socket.setSoTimeout(this.SO_TIMEOUT);
            this.outputStream = new BufferedOutputStream(this.socket.getOutputStream());
            this.inputStream = new BufferedInputStream(this.socket.getInputStream());
        } catch (Exception e) {
            // A failed connect is logged and passed on to the caller with its cause.
            this.iPagamicoLogger.writeLog("PROTOCOL EXCEPTION CONNECT " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
            e.printStackTrace();
            throw new IllegalStateException("PROTOCOL EXCEPTION CONNECT " + e.getMessage(), e);
        }
    }

    /**
     * Each byte becomes one char, so multi-byte UTF-8 characters are not decoded. Braces inside
     * quoted strings are ignored and a backslash skips the next char, so {"m":"a}b"} ends only at
     * its last brace. A '}' before any '{' takes depth to -1 and reading continues. End of stream
     * returns whatever was read, which may be empty or partial.
     */
    public String readReplyPacket(BufferedInputStream stream) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean tryRead = false;
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        // read until the reply's JSON object closes, however many segments it arrives in; what
        // follows it stays in the stream for the next read
        while (!tryRead) {
            // Blocks until a byte arrives or SO_TIMEOUT expires; expiry throws
            // SocketTimeoutException to the caller.
            int c = stream.read();
            if (c < 0)
                break;
            result.append((char) c);
            if (escaped) {
                escaped = false;
            } else if (inString) {
                escaped = c == '\\';
                inString = c != '"';
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                tryRead = true;
            }
        }
        this.iPagamicoLogger.writeLog("PROTOCOL RECEIVED " + result);
        return result.toString();
    }

}
