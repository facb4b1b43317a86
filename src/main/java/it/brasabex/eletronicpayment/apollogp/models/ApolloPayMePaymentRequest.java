/*
 * Builds a PayMe wallet payment. It serializes the common request fields, the store, its terminal
 * and three free texts into one JSON body for ApolloGlobalPayments.
 */
package it.brasabex.eletronicpayment.apollogp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PayMe wallet payment, addressed to the PayMe store and terminal of the till.
 */
public class ApolloPayMePaymentRequest extends AbstractPaymentRequest {
    private final String storeId;
    private final String storeTerminalId;
    private final String description;
    private final String note;
    private final String merchantReference;

    public ApolloPayMePaymentRequest(String invoiceNumber, String terminalId, String transactionType, double amount, String storeId,
                                     String storeTerminalId, String description, String note, String merchantReference) {
        super(invoiceNumber, terminalId, transactionType, amount);
        this.storeId = storeId;
        this.storeTerminalId = storeTerminalId;
        this.description = description;
        this.note = note;
        this.merchantReference = merchantReference;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        // The method is fixed here and not passed in, so every request of this type goes out as
        // PAYME whatever the caller sets elsewhere.
        jsonObject.put("paymentMethod", "PAYME");
        jsonObject.put("storeId", storeId);
        jsonObject.put("storeTerminalId", storeTerminalId);
        jsonObject.put("description", description);
        // A null description, note or merchant reference makes org.json drop that key, so the
        // terminal receives only the texts that were given.
        jsonObject.put("note", note);
        jsonObject.put("merchantReference", merchantReference);
        return jsonObject;
    }
}
