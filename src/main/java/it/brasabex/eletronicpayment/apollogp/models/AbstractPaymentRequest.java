/*
 * Holds the four fields that are shared by every terminal payment request and writes them out as
 * JSON. Each subclass calls super.toJson() and adds its own keys to the object that comes back.
 */
package it.brasabex.eletronicpayment.apollogp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment request sent to the Apollo terminal: the fields that every request carries.
 */
public abstract class AbstractPaymentRequest {
    protected final String invoiceNumber;
    protected final String terminalId;
    protected final String transactionType;
    protected final double amount;

    protected AbstractPaymentRequest(String invoiceNumber, String terminalId, String transactionType, double amount) {
        this.invoiceNumber = invoiceNumber;
        this.terminalId = terminalId;
        this.transactionType = transactionType;
        this.amount = amount;
    }

    /**
     * A new object is built on each call. In org.json, put with a null value removes the key, so a
     * null invoice number, terminal id or type is left out of the JSON instead of being sent as
     * null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("invoiceNumber", invoiceNumber);
        jsonObject.put("terminalId", terminalId);
        jsonObject.put("transactionType", transactionType);
        jsonObject.put("amount", amount);
        return jsonObject;
    }
}
