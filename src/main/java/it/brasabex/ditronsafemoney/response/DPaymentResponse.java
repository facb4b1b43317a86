package it.brasabex.ditronsafemoney.response;

import org.json.JSONObject;

/**
 * State of a payment: RUNNING, COMPLETED or ABORTED, with the amount inserted, the amount paid
 * and the change the device could not give.
 */
public class DPaymentResponse extends DitronResponse {
    private final String transactionId;
    private final String transactionStatus;
    private final double inserted;
    private final double paid;
    private final double notDispensed;

    public DPaymentResponse(JSONObject obj) {
        super(obj);
        this.transactionId = obj.optString("transactionId");
        this.transactionStatus = obj.optString("transactionStatus");
        this.inserted = obj.optDouble("inserted", 0);
        this.paid = obj.optDouble("paid", 0);
        this.notDispensed = obj.optDouble("notDispensed", 0);
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public double getInserted() {
        return inserted;
    }

    public double getPaid() {
        return paid;
    }

    public double getNotDispensed() {
        return notDispensed;
    }
}
