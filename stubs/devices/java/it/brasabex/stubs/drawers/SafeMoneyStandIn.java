package it.brasabex.stubs.drawers;

import java.math.BigDecimal;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in, not the device: a SafeMoney drawer on 127.0.0.1 answering the JSON http api of
 * it.brasabex.ditronsafemoney (status, reboot, reset, power off, payment, deposit), with basic
 * authentication. The customer's cash comes in through insert(); change is paid from the cash
 * held, and what it can't pay is reported as not dispensed.
 */
public class SafeMoneyStandIn extends HttpStandIn {
    private String kind = "";
    private String transaction = "";
    private String state = "COMPLETED";
    private long due;
    private long notDispensed;
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();
    private int nextId = 1;

    public SafeMoneyStandIn(String user, String password) {
        super(user, password);
    }

    /**
     * The customer (or operator) puts a piece of cents in the running payment or deposit.
     */
    public synchronized void insert(int cents) {
        if (!state.equals("RUNNING"))
            return;
        inserted.merge(cents, 1, Integer::sum);
        box.insert(cents, 1);
        if (kind.equals("payment") && CashBox.sum(inserted) >= due)
            close(CashBox.sum(inserted) - due);
    }

    private void close(long change) {
        notDispensed = change - CashBox.sum(box.payOut(change));
        state = "COMPLETED";
    }

    @Override
    protected Object[] answer(String method, String path, String query, String body) throws Exception {
        JSONObject ok = new JSONObject().put("result", 0).put("resDesc", "OK");
        String[] p = path.substring("/api/".length()).split("/");
        if (p.length == 1 && (p[0].equals("payment") || p[0].equals("deposit"))) {
            if (state.equals("RUNNING"))
                return new Object[]{200, "{\"result\":1,\"resDesc\":\"Operazione in corso\"}"};
            kind = p[0];
            transaction = String.valueOf(nextId++);
            due = kind.equals("payment") ? new BigDecimal(new JSONObject(body).getString("amount")).movePointRight(2).longValue() : 0;
            inserted.clear();
            notDispensed = 0;
            state = "RUNNING";
            return new Object[]{200, ok.put("transactionId", transaction).toString()};
        }
        if (p.length >= 2 && p[0].equals(kind) && p[1].equals(transaction)) {
            if (p.length == 3 && state.equals("RUNNING")) {
                if (p[2].equals("complete")) {
                    close(0);
                } else {
                    // stop: a payment gives the inserted cash back, a deposit keeps it
                    if (kind.equals("payment")) {
                        inserted.forEach((d, n) -> box.insert(d, -n));
                        state = "ABORTED";
                    } else {
                        state = "COMPLETED";
                    }
                }
            }
            BigDecimal in = BigDecimal.valueOf(CashBox.sum(inserted), 2);
            return new Object[]{200, ok.put("transactionId", transaction).put("transactionStatus", state).put("inserted", in)
                    .put("paid", state.equals("ABORTED") ? BigDecimal.ZERO : in).put("total", in)
                    .put("notDispensed", BigDecimal.valueOf(notDispensed, 2)).toString()};
        }
        switch (p[0]) {
            case "status":
                return new Object[]{200, ok.put("total", BigDecimal.valueOf(box.total(), 2)).toString()};
            case "reset":
            case "reboot":
            case "poweroff":
                if (state.equals("RUNNING") && kind.equals("payment"))
                    inserted.forEach((d, n) -> box.insert(d, -n));
                state = "ABORTED";
                return new Object[]{200, ok.toString()};
            default:
                return new Object[]{404, "{\"result\":-1,\"resDesc\":\"not found\"}"};
        }
    }
}
