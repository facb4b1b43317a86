package it.brasabex.eletronicpayment.sumup.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checkout sent to a reader. The amount goes in minor units (cents), and the client
 * transaction id is the reference under which the transaction's status is read afterwards.
 */
public class SumupCheckout {
    private final String clientTransactionId;
    private final double amount;
    private final String currency;
    private final String description;

    public SumupCheckout(String clientTransactionId, double amount, String currency, String description) {
        this.clientTransactionId = clientTransactionId;
        this.amount = amount;
        this.currency = currency;
        this.description = description;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject totalAmount = new JSONObject();
        totalAmount.put("value", Math.round(amount * 100));
        totalAmount.put("currency", currency);
        totalAmount.put("minor_unit", 2);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("client_transaction_id", clientTransactionId);
        jsonObject.put("total_amount", totalAmount);
        if (description != null && !description.isEmpty()) {
            jsonObject.put("description", description);
        }
        return jsonObject;
    }
}
