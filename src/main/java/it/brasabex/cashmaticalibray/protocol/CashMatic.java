package it.brasabex.cashmaticalibray.protocol;

import it.brasabex.cashmaticalibray.interfaces.UpdateAmountInsert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Socket link to the CashMatic drawer (host or host:port, port 8001 by default).
 * <pre>
 * request: STX, command, length (2 bytes), payload
 * reply:   STX, command, length (2 bytes), result, payload   (length counts result and payload)
 * </pre>
 * Amounts are 4-byte cents. The first request of a connection is LOGIN with the app id.
 */
public class CashMatic {
    public static final int DEFAULT_PORT = 8001;
    public static final byte STX = 0x02;

    public static final byte CMD_LOGIN = 0x10;
    public static final byte CMD_SYNC = 0x11;
    public static final byte CMD_RESET = 0x12;
    public static final byte CMD_PAY = 0x20;
    public static final byte CMD_STATUS = 0x21;
    public static final byte CMD_CANCEL = 0x22;
    public static final byte CMD_FINISH = 0x23;
    public static final byte CMD_WITHDRAW = 0x24;

    /**
     * Result bytes: 0xF0 done, 0xF1 busy, 0xF2 refused login, 0xF3 no payment running,
     * 0xF4 payment cancelled.
     */
    public static final int RS_OK = -16;
    public static final int RS_BUSY = -15;
    public static final int RS_AUTH = -14;
    public static final int RS_NO_OPERATION = -13;
    public static final int RS_CANCELLED = -12;

    /**
     * States in a STATUS reply, whose payload is inserted, change given, change not given (cents),
     * state and module error.
     */
    private static final int STATE_RUNNING = 0;

    private static final int TIMEOUT = 30000;
    private static final long POLL_MS = 500;

    private final String host;
    private final int port;
    private final String appId;
    private final CashMaticProtocolLogger logger;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public CashMatic(String ip, String appId, CashMaticProtocolLogger logger) {
        int colon = ip.lastIndexOf(':');
        this.host = colon > 0 ? ip.substring(0, colon) : ip;
        this.port = colon > 0 ? Integer.parseInt(ip.substring(colon + 1)) : DEFAULT_PORT;
        this.appId = appId;
        this.logger = logger;
    }

    /**
     * Starts a payment of totale and polls it until it ends: startOperarition once the drawer
     * accepts it, updateStatusAmount at each poll. A refused start ends at once with its result.
     */
    public ResultTransaction pagamento(double totale, int numTransaction, UpdateAmountInsert updateAmountInsert) throws Exception {
        ByteBuffer reply = send(CMD_PAY, ByteBuffer.allocate(8).putInt((int) Math.round(totale * 100)).putInt(numTransaction).array());
        if (reply.get(4) != RS_OK)
            return new ResultTransaction(reply.get(4), 0, 0, 0, 0);
        updateAmountInsert.startOperarition();
        while (true) {
            Thread.sleep(POLL_MS);
            reply = send(CMD_STATUS, new byte[0]);
            if (reply.get(4) != RS_OK)
                return new ResultTransaction(reply.get(4), 0, 0, 0, 0);
            double inserted = reply.getInt(5) / 100d;
            int state = reply.get(17);
            if (state == STATE_RUNNING) {
                updateAmountInsert.updateStatusAmount(inserted);
                continue;
            }
            // state 1 done, 2 cancelled (inserted cash given back, so the change equals it),
            // 3 module error: its code becomes the result
            int result = state == 3 ? reply.get(18) : RS_OK;
            return new ResultTransaction(result, inserted, reply.getInt(9) / 100d, reply.getInt(13) / 100d, reply.get(18));
        }
    }

    /**
     * Cancels the running payment; the drawer gives back what was inserted. Returns the result
     * byte.
     */
    public int deletePagamento() throws Exception {
        return send(CMD_CANCEL, new byte[0]).get(4);
    }

    /**
     * Ends the running payment with the amount inserted so far. Returns the whole reply.
     */
    public ByteBuffer finishPagamento() throws Exception {
        return send(CMD_FINISH, new byte[0]);
    }

    /**
     * Dispenses importo. Returns the result byte (RS_OK when done) and the amount dispensed.
     */
    public ResultTransaction prelievo(double importo) throws Exception {
        ByteBuffer reply = send(CMD_WITHDRAW, ByteBuffer.allocate(4).putInt((int) Math.round(importo * 100)).array());
        if (reply.get(4) != RS_OK)
            return new ResultTransaction(reply.get(4), 0, 0, 0, 0);
        double dispensed = reply.getInt(5) / 100d;
        return new ResultTransaction(RS_OK, importo, dispensed, Math.round((importo - dispensed) * 100) / 100d, 0);
    }

    /**
     * Resets the drawer, ending any running operation. Returns the result byte.
     */
    public int reset() throws Exception {
        return send(CMD_RESET, new byte[0]).get(4);
    }

    /**
     * Resynchronises the link after an error.
     */
    public void sync() throws Exception {
        send(CMD_SYNC, new byte[0]);
    }

    public synchronized void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            logger.writeLog("PROTOCOL DISCONNECT EXCEPTION " + e.getMessage());
        }
        socket = null;
    }

    private synchronized ByteBuffer send(byte command, byte[] payload) throws IOException {
        if (socket == null || socket.isClosed()) {
            ByteBuffer login;
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(TIMEOUT);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                login = exchange(CMD_LOGIN, appId.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                disconnect();
                throw e;
            }
            if (login.get(4) != RS_OK) {
                disconnect();
                return login;
            }
        }
        return exchange(command, payload);
    }

    private ByteBuffer exchange(byte command, byte[] payload) throws IOException {
        logger.writeLog("PROTOCOL SEND " + command + " " + payload.length);
        out.writeByte(STX);
        out.writeByte(command);
        out.writeShort(payload.length);
        out.write(payload);
        out.flush();
        byte[] head = new byte[4];
        in.readFully(head);
        int length = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        ByteBuffer reply = ByteBuffer.allocate(4 + length).put(head);
        byte[] rest = new byte[length];
        in.readFully(rest);
        reply.put(rest);
        logger.writeLog("PROTOCOL RECEIVED " + reply.get(1) + " result " + reply.get(4));
        return reply;
    }
}
