package it.brasabex.stubs.drawers;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Stand-in, not the device: an AutomatiCash drawer on 127.0.0.1 answering the JSON requests
 * posted to /selfcashapi/ by it.brasabex.automaticcash (payment with its poll and cancel,
 * withdrawal, refill, state, emptying, door unlock, restart and power-off). Amounts are cents. The customer's cash comes in through insert();
 * change and withdrawals are paid from the cash held, coins (up to 2 euro) in the hopper, notes
 * in the recycler.
 */
public class AutomatiCashStandIn extends HttpStandIn {
    private String operation = "";
    private boolean running;
    private long due;
    private long rest;
    private String payStatus = "completed";
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();
    private int nextId = 1;
    /** The requests received, in order. */
    public final java.util.List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public AutomatiCashStandIn() {
        super(null, null);
    }

    /**
     * The customer (or operator) puts a piece of cents in the running payment or refill.
     */
    public synchronized void insert(int cents) {
        if (!running)
            return;
        inserted.merge(cents, 1, Integer::sum);
        if (operation.equals("refill")) {
            box.insert(cents, 1);
        } else if (CashBox.sum(inserted) >= due) {
            inserted.forEach(box::insert);
            long change = CashBox.sum(inserted) - due;
            Map<Integer, Integer> out = box.payOut(change);
            if (CashBox.sum(out) < change) {
                // no change: the payment stays open as not completed until it is cancelled
                out.forEach(box::insert);
                inserted.forEach((d, n) -> box.insert(d, -n));
                payStatus = "notcompleted";
                return;
            }
            rest = change;
            payStatus = "completed";
            running = false;
        }
    }

    @Override
    protected Object[] answer(String method, String path, String query, String body) throws Exception {
        JSONObject req = new JSONObject(body);
        received.add(body);
        int tipo = req.getInt("tipo");
        JSONObject res = new JSONObject().put("tipo", tipo).put("req_status", 1).put("mess", "");
        switch (tipo) {
            case 1: // payment
            case 10: // withdrawal
            case 30: // refill
                if (running)
                    return new Object[]{200, res.put("req_status", 2).put("mess", "busy").toString()};
                inserted.clear();
                rest = 0;
                payStatus = "inprogress";
                due = req.optLong("importo");
                res.put("id", String.valueOf(nextId++)).put("importo", due);
                if (tipo == 10) {
                    operation = "withdraw";
                    rest = CashBox.sum(box.payOut(due));
                } else {
                    operation = tipo == 1 ? "payment" : "refill";
                    running = true;
                }
                return new Object[]{200, res.toString()};
            case 2: // payment poll
                res.put("id", req.getString("id")).put("payment_status", running ? 2 : 1)
                        .put("payment_details", new JSONObject().put("amount", due).put("inserted", CashBox.sum(inserted)).put("rest", rest).put("status", payStatus));
                return new Object[]{200, res.toString()};
            case 3: // payment cancel: the inserted cash goes back
                if (running && operation.equals("payment")) {
                    rest = CashBox.sum(inserted);
                    running = false;
                    payStatus = "notcompleted";
                }
                return new Object[]{200, res.put("id", req.optString("id")).toString()};
            case 11: // withdrawal poll
                res.put("id", req.getString("id")).put("withdraw_status", 1)
                        .put("payment_details", new JSONObject().put("amount", due).put("withdrawed", rest));
                return new Object[]{200, res.toString()};
            case 33: // refill poll
                return new Object[]{200, res.put("refillOn", running ? 1 : 0).put("amountRefill", CashBox.sum(inserted)).toString()};
            case 31: // refill end
                if (operation.equals("refill"))
                    running = false;
                return new Object[]{200, res.toString()};
            case 20: // state
                JSONObject hopper = new JSONObject().put("error", 0).put("mess", "OK");
                JSONObject recycler = new JSONObject().put("error", 0).put("mess", "OK");
                JSONObject notes = new JSONObject();
                long coins = 0, notesTotal = 0;
                for (Map.Entry<Integer, Integer> e : box.content().entrySet()) {
                    if (e.getKey() <= 200) {
                        hopper.put("moneta_" + e.getKey(), e.getValue());
                        coins += (long) e.getKey() * e.getValue();
                    } else {
                        notes.put(String.valueOf(e.getKey()), e.getValue());
                        notesTotal += (long) e.getKey() * e.getValue();
                    }
                }
                hopper.put("totalInRecycle", coins);
                recycler.put("totalInRecycle", notesTotal).put("detailNotesStacker", notes);
                return new Object[]{200, res.put("hopper", hopper).put("riciclatore", recycler).toString()};
            case 50: // hopper emptying: the coins go out
            case 51: // recycler emptying: the notes go out
                for (Map.Entry<Integer, Integer> e : box.content().entrySet())
                    if ((e.getKey() <= 200) == (tipo == 50))
                        box.insert(e.getKey(), -e.getValue());
                return new Object[]{200, res.toString()};
            case 53: // emptying poll: done at once
                return new Object[]{200, res.put("emptyOn", 0).toString()};
            case 55: // door unlock
            case 81: // restart ("restart" 1) or power-off (0)
                return new Object[]{200, res.toString()};
            default:
                return new Object[]{200, res.put("req_status", 2).put("mess", "unknown command").toString()};
        }
    }
}
