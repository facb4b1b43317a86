package it.brasabex.stubs.drawers;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in, not the device: a PagAmico drawer on 127.0.0.1 (the library's port 9100) answering
 * the fixed-width text commands of it.brasabex.pagaamicolibrary with its JSON packets: payment
 * (IN, with progress packets and cancel AN), payout (PA), status (ST), refill (RM/RB ended by FR),
 * screen clear (CL), card payment at its bank POS (PO: taken, then declined unless a test sets
 * {@link #pagato}). The customer's cash comes in through insert(); change and payouts are paid
 * from the cash held.
 */
public class PagAmicoStandIn extends SocketStandIn {
    public static final int PORT = 9100;

    private static final List<String> TWO_CHARS = List.of("AN", "RB", "RM", "R2", "R3", "RI", "CM", "FR", "ST", "CL");

    /** Set by tests alone: the bank POS approves card payments. */
    public volatile boolean pagato;

    private OutputStream client;
    private String mode = "";
    private long due;
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();

    /**
     * The customer (or operator) puts a piece of cents in the running payment or refill.
     */
    public synchronized void insert(int cents) throws Exception {
        if (mode.isEmpty())
            return;
        inserted.merge(cents, 1, Integer::sum);
        box.insert(cents, 1);
        long in = CashBox.sum(inserted);
        if (!mode.equals("payment"))
            return;
        if (in < due) {
            send(packet("p", "").put(AMOUNT_IN, euro(in)));
        } else {
            long change = in - due;
            long paid = CashBox.sum(box.payOut(change));
            mode = "";
            send(packet("IN", "").put("amountRequested", euro(due)).put(AMOUNT_IN, euro(in))
                    .put("amountPaid", euro(paid)).put("amountUnpaid", euro(change - paid)));
        }
    }

    private static final String AMOUNT_IN = "collectedAmount";

    private static BigDecimal euro(long cents) {
        return BigDecimal.valueOf(cents, 2);
    }

    private static JSONObject packet(String response, String errorCode) throws Exception {
        return new JSONObject().put("response", response).put("errorCode", errorCode).put("errorType", "1").put("errorList", "0000");
    }

    /**
     * One packet per write, apart from the next.
     */
    private void send(JSONObject packet) throws Exception {
        client.write(packet.toString().getBytes(StandardCharsets.UTF_8));
        client.flush();
        Thread.sleep(200);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        synchronized (this) {
            client = socket.getOutputStream();
        }
        while (true) {
            int first = in.read();
            if (first < 0)
                return;
            StringBuilder command = new StringBuilder().append((char) first);
            Thread.sleep(20);
            while (in.available() > 0)
                command.append((char) in.read());
            // commands carry no delimiter: fixed-length ones are split off, the rest (commands
            // ending with a terminal id) run to the end of what arrived
            String pending = command.toString();
            while (!pending.isEmpty()) {
                String code = pending.substring(0, Math.min(2, pending.length()));
                int end = Math.min(pending.length(), code.equals("IN") || code.equals("PO") ? 8 : TWO_CHARS.contains(code) ? 2 : pending.length());
                synchronized (this) {
                    answer(pending.substring(0, end));
                }
                pending = pending.substring(end);
            }
        }
    }

    private void answer(String command) throws Exception {
        String code = command.substring(0, 2);
        switch (code) {
            case "IN":
                if (!mode.isEmpty()) {
                    send(packet("IN", "E100"));
                    return;
                }
                mode = "payment";
                due = Long.parseLong(command.substring(2, 8));
                inserted.clear();
                send(packet("IN", "OK"));
                return;
            case "PO":
                long importo = Long.parseLong(command.substring(2, 8));
                JSONObject pos = packet("PO", "OK").put("amountRequested", euro(importo)).put(AMOUNT_IN, euro(0)).put("amountPaid", euro(0)).put("amountUnpaid", euro(0));
                send(pos);
                Thread.sleep(1500); // the customer's card at the POS
                send(pos.put("errorCode", pagato ? "" : "E300").put(AMOUNT_IN, euro(pagato ? importo : 0)));
                return;
            case "AN":
                if (mode.equals("payment")) {
                    inserted.forEach((d, n) -> box.insert(d, -n));
                    mode = "";
                }
                send(packet("AN", ""));
                return;
            case "RM":
            case "RB":
                mode = "refill";
                inserted.clear();
                return;
            case "FR":
                send(packet("FR", "OK"));
                mode = "";
                send(packet("FR", "").put(AMOUNT_IN, euro(CashBox.sum(inserted))));
                return;
            case "PA":
                long amount = Long.parseLong(command.substring(2, 12));
                long paid = CashBox.sum(box.payOut(amount));
                send(packet("PA", "").put("amountToCollect", euro(amount)).put("amountUnpaid", euro(amount - paid)));
                return;
            case "ST":
                send(packet("ST", "").put("bankNotesInStock", euro(box.total())));
                return;
            case "CL":
            case "AF":
                send(packet(code, ""));
                return;
            default:
                send(packet(code, "E100"));
        }
    }
}
