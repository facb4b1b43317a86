package it.brasabex.stubs.drawers;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in, not the device: a CIMA cash recycler on 127.0.0.1 speaking the JSON http api that
 * it.brasabex.cimalibrary calls (payment, refill, reset, device info, content, bag and cassette
 * collection, withdrawal), with basic authentication. The customer's cash comes in through insert(); change
 * is paid from the cash held.
 */
public class CimaStandIn extends HttpStandIn {
    private static final String P = "/api/v1/operation/";

    private String operation;
    private long due;
    private String status = "Idle";
    private String error = "None";
    private final TreeMap<Integer, Integer> inserted = new TreeMap<>();
    private Map<Integer, Integer> dispensed = new TreeMap<>();

    public CimaStandIn(String user, String password) {
        super(user, password);
    }

    /**
     * The customer (or operator) puts a piece of cents in the running payment or refill: false when
     * none runs.
     */
    public synchronized boolean insert(int cents) {
        if (!"Running".equals(status))
            return false;
        inserted.merge(cents, 1, Integer::sum);
        if ("Refill".equals(operation))
            box.insert(cents, 1);
        else if (CashBox.sum(inserted) >= due)
            endPayment(false);
        return true;
    }

    private void endPayment(boolean cancel) {
        long paid = CashBox.sum(inserted);
        if (cancel) {
            dispensed = new TreeMap<>(inserted);
        } else {
            inserted.forEach(box::insert);
            long change = paid - due;
            dispensed = box.payOut(change);
            if (CashBox.sum(dispensed) < change) {
                // not enough change: the payment fails and the inserted cash goes back
                dispensed.forEach(box::insert);
                inserted.forEach((d, n) -> box.insert(d, -n));
                dispensed = new TreeMap<>(inserted);
                status = "Faulted";
                error = "NotEnoughChange";
                return;
            }
        }
        status = "Completed";
    }

    @Override
    protected Object[] answer(String method, String path, String query, String body) throws Exception {
        switch (path) {
            case P + "Payment/start":
            case P + "Refill/start":
                if ("Running".equals(status))
                    return new Object[]{409, "{\"errorDescription\":\"DeviceBusy\",\"exception\":\"operation running\"}"};
                operation = path.contains("Payment") ? "Payment" : "Refill";
                due = operation.equals("Payment") ? new BigDecimal(new JSONObject(body).getString("value")).movePointRight(2).longValueExact() : 0;
                inserted.clear();
                dispensed = new TreeMap<>();
                status = "Running";
                error = "None";
                return new Object[]{200, "{\"operationId\":\"" + System.nanoTime() + "\"}"};
            case P + "Payment/status":
                return new Object[]{200, new JSONObject().put("paymentStatus", "Running".equals(status) ? "WaitingDeposit" : "Ended")
                        .put("missingAmount", amount(Math.max(0, due - CashBox.sum(inserted)))).put("status", status).put("errorDescription", error)
                        .put("depositCounting", counting(inserted)).put("depositTotal", new JSONArray().put(amount(CashBox.sum(inserted))))
                        .put("dispenseCounting", counting(dispensed)).put("dispenseTotal", new JSONArray().put(amount(CashBox.sum(dispensed))))};
            case P + "Payment/end":
                if ("Running".equals(status) && "Payment".equals(operation))
                    endPayment(new JSONObject(body).optBoolean("cancel"));
                return new Object[]{200, "{}"};
            case P + "Refill/status":
                return new Object[]{200, new JSONObject().put("status", status).put("errorDescription", error)
                        .put("amount", amount(CashBox.sum(inserted))).put("counting", counting(inserted))};
            case P + "Refill/end":
                if ("Running".equals(status) && "Refill".equals(operation))
                    status = "Completed";
                return new Object[]{200, "{}"};
            case P + "Reset/start":
                if ("Running".equals(status) && "Payment".equals(operation))
                    endPayment(true);
                status = "Idle";
                return new Object[]{200, "{}"};
            case P + "WithDrawal/startByCurrencyAmount":
                if ("Running".equals(status))
                    return new Object[]{409, "{\"errorDescription\":\"DeviceBusy\",\"exception\":\"operation running\"}"};
                operation = "WithDrawal";
                due = new BigDecimal(new JSONObject(body).getString("value")).movePointRight(2).longValueExact();
                dispensed = box.payOut(due);
                status = "Completed";
                error = CashBox.sum(dispensed) < due ? "NotEnoughChange" : "None";
                return new Object[]{200, "{\"operationId\":\"" + System.nanoTime() + "\"}"};
            case P + "WithDrawal/status":
                return new Object[]{200, new JSONObject().put("dispenseStatus", "Ended").put("status", status)
                        .put("errorDescription", error).put("depositCounting", counting(dispensed))};
            case P + "BagCollection/start":
            case P + "CassetteCollection/start":
                box.empty();
                return new Object[]{200, "{\"operationId\":\"" + System.nanoTime() + "\"}"};
            case "/api/v1/DeviceInfo":
                return new Object[]{200, "{\"api\":{\"version\":\"1.0\"},\"device\":{\"banknotesModule\":{\"bag\":\"Bag\"},\"coinsModule\":{\"bag\":\"None\"}}}"};
            case "/api/v1/Content":
                return new Object[]{200, new JSONObject().put("counting", counting(box.content())).put("total", amount(box.total()))};
            default:
                return new Object[]{404, "{\"errorDescription\":\"GenericError\",\"exception\":\"not found\"}"};
        }
    }

    private static JSONObject amount(long cents) throws Exception {
        return new JSONObject().put("value", BigDecimal.valueOf(cents, 2)).put("currency", "EUR");
    }

    private static JSONArray counting(Map<Integer, Integer> cash) throws Exception {
        JSONArray a = new JSONArray();
        for (Map.Entry<Integer, Integer> e : cash.entrySet())
            if (e.getValue() != 0)
                a.put(new JSONObject().put("value", BigDecimal.valueOf(e.getKey(), 2)).put("currency", "EUR").put("quantity", e.getValue()));
        return a;
    }
}
