package it.brasabex.stubs.drawers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * Stand-in, not the device: a CashMatic drawer on 127.0.0.1 speaking the framed socket protocol
 * of it.brasabex.cashmaticalibray (login with the app id, payment, status, cancel, finish, sync).
 * The customer's cash comes in through insert(); change is paid from the cash held.
 */
public class CashMaticStandIn extends SocketStandIn {
    private static final byte OK = (byte) 0xF0, BUSY = (byte) 0xF1, AUTH = (byte) 0xF2, NONE = (byte) 0xF3;

    private final String appId;
    private int state = 1;
    private long due;
    private long dispensed;
    private long notDispensed;
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();

    public CashMaticStandIn(String appId) {
        this.appId = appId;
    }

    /**
     * The customer puts a piece of cents in the running payment.
     */
    public synchronized void insert(int cents) {
        if (state != 0)
            return;
        inserted.merge(cents, 1, Integer::sum);
        if (CashBox.sum(inserted) >= due)
            end(due);
    }

    private void end(long price) {
        inserted.forEach(box::insert);
        long change = CashBox.sum(inserted) - price;
        dispensed = CashBox.sum(box.payOut(change));
        notDispensed = change - dispensed;
        state = 1;
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        boolean logged = false;
        while (true) {
            in.readByte();
            byte command = in.readByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            ByteBuffer reply;
            synchronized (this) {
                reply = command == 0x10 ? reply(appId.equals(new String(payload, StandardCharsets.UTF_8)) ? OK : AUTH)
                        : !logged ? reply(AUTH) : answer(command, ByteBuffer.wrap(payload));
            }
            logged |= command == 0x10 && reply.get(4) == OK;
            out.write(reply.array());
            out.flush();
        }
    }

    private ByteBuffer answer(byte command, ByteBuffer payload) {
        switch (command) {
            case 0x20: // pay amount, transaction
                if (state == 0)
                    return reply(BUSY);
                due = payload.getInt();
                inserted.clear();
                dispensed = notDispensed = 0;
                state = 0;
                return reply(OK);
            case 0x21: // status
                return reply(OK, ByteBuffer.allocate(14).putInt((int) CashBox.sum(inserted)).putInt((int) dispensed)
                        .putInt((int) notDispensed).put((byte) state).put((byte) 0).array());
            case 0x22: // cancel: the inserted cash goes back
                if (state != 0)
                    return reply(NONE);
                dispensed = CashBox.sum(inserted);
                state = 2;
                return reply(OK);
            case 0x23: // finish with what was inserted
                if (state != 0)
                    return reply(NONE);
                end(CashBox.sum(inserted));
                return reply(OK);
            case 0x24: // withdraw amount: replies the amount dispensed
                if (state == 0)
                    return reply(BUSY);
                return reply(OK, ByteBuffer.allocate(4).putInt((int) CashBox.sum(box.payOut(payload.getInt()))).array());
            case 0x12: // reset: a running payment gives the inserted cash back
                if (state == 0) {
                    dispensed = CashBox.sum(inserted);
                    state = 2;
                }
                return reply(OK);
            default: // sync
                return reply(OK);
        }
    }

    private static ByteBuffer reply(byte result, byte... payload) {
        return ByteBuffer.allocate(5 + payload.length).put((byte) 0x02).put((byte) 0).putShort((short) (1 + payload.length)).put(result).put(payload);
    }
}
