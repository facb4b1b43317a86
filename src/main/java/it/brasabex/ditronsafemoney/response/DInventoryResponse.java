/*
 * Reads the state of a deposit from the device's JSON reply. DitronResponse reads the result and
 * its description from the same object, before the three deposit fields are read.
 */
package it.brasabex.ditronsafemoney.response;

import org.json.JSONObject;

/**
 * State of a deposit: RUNNING or COMPLETED, with the total deposited.
 */
public class DInventoryResponse extends DitronResponse {
    private final String transactionId;
    private final String transactionStatus;
    private final double total;

    public DInventoryResponse(JSONObject obj) {
        super(obj);
        // A missing key gives "" for the id and the status and 0 for the total, so a missing total
        // cannot be told apart from a zero deposit.
        this.transactionId = obj.optString("transactionId");
        this.transactionStatus = obj.optString("transactionStatus");
        this.total = obj.optDouble("total", 0);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public double getTotal() {
        return total;
    }
}
