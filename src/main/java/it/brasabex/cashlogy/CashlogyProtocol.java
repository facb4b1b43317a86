/*
 * Exchanges text commands with a cash device over TCP. On every call, writeCommand opens a new
 * socket through connect, writes the command, reads one reply with readReplyPacket and splits it
 * into a numeric code and a data string. The socket and its streams are instance fields shared by
 * these methods with no locking.
 */
package it.brasabex.cashlogy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CashlogyProtocol {

    private final CashLogyProtocolLogger logger;

    private final String ipAddress;
    private final int porta;

    public static String OP_PAYMENT = "CHRG";
    public static String OP_CANCEL = "CANC";

    private Socket socketConnection;
    private OutputStream outputStream;
    private InputStream inputStream;

    public CashlogyProtocol(CashLogyProtocolLogger logger, String ipAddress, int porta) {
        this.logger = logger;
        this.ipAddress = ipAddress;
        this.porta = porta;
    }

    public void connect() throws Exception {
        this.socketConnection = new Socket();
        // Connecting gives up after 5 seconds. After that, each read blocks for at most 240
        // seconds before throwing SocketTimeoutException.
        this.socketConnection.connect(new InetSocketAddress(ipAddress, porta), 5 * 1000);
        this.socketConnection.setSoTimeout(240 * 1000);
        this.outputStream = socketConnection.getOutputStream();
        this.inputStream = socketConnection.getInputStream();
    }

    public CashlogyReplyPacketData writeCommand(String pckg) throws Exception {
        this.connect();
        if (socketConnection.isConnected()) {
            // These three characters are used only in the log line, so pckg must be at least three
            // characters long or substring throws.
            String command = pckg.substring(0, 3);
            logger.writeLog("PROTOCOL - SEND TO  : " + pckg);
            outputStream.write(pckg.getBytes());
            outputStream.flush();
            pckg = this.readReplyPacket();
            // A reply is split only when it contains a pipe. Its first three characters are parsed
            // as the code and the text from index 4 on is the data, so "123|OK" gives code 123 and
            // data "OK". A prefix that is not numeric throws NumberFormatException.
            if (pckg.contains("|")) {
                logger.writeLog("PROTOCOL - REICEVE FROM :" + command + " -> " + pckg);
                command = pckg.substring(0, 3);
                String data = pckg.substring(4);
                return new CashlogyReplyPacketData(Integer.parseInt(command), data);
            } else {
                // A reply without a pipe closes the socket and returns code 3 with empty data.
                this.disconnect();
                return new CashlogyReplyPacketData(3, "");
            }
        } else {
            // If the socket reports no connection, it is closed and code 2 is returned with empty
            // data.
            this.disconnect();
            return new CashlogyReplyPacketData(2, "");
        }
    }

    /**
     * Values of 30 or more give 30, and 1 stays 1. Any other value is halved with integer
     * division, so 7 gives 3 and 0 gives 0.
     */
    public int getBufferSize(int buffer) {
        if (buffer >= 30) {
            return 30;
        }
        if (buffer == 1) {
            return 1;
        }
        try {
            return buffer/2;
        } catch (Exception e) {
            logger.writeLog("PROTOCOL - CHECK BUFFER  - EXCEPTION" + e.getMessage());
            return 1;
        }
    }

    private String readReplyPacket() throws Exception {
        StringBuilder result = new StringBuilder();
        boolean exitWhile = false;
        while (!exitWhile) {
            // The first read blocks until a byte arrives or the timeout fires. Each byte is cast
            // straight to a char, without charset decoding.
            result.append((char) inputStream.read());
            // Reading stops as soon as no bytes are buffered, so the result holds only what had
            // arrived by then.
            if (inputStream.available() == 0 ){
                exitWhile = true;
            }

        }
        return result.toString();
    }

    /**
     * Closes the output stream, the input stream and then the socket, each only when it is set.
     * Any exception is logged, not thrown.
     */
    public void disconnect() {
        try {
            if (socketConnection != null) {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (socketConnection.isConnected()) {
                    socketConnection.close();
                }
            }
        } catch (Exception e) {
            logger.writeLog("PROTOCOL - DISCONNECT  - EXCEPTION" + e.getMessage());
        }
    }
}
