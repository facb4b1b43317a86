package it.brasabex.eletronicpayment.apollogp.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Card, Octopus or QR payment. The original invoice number is only set for operations on an
 * earlier payment, so a sale leaves it out.
 */
public class ApolloGPBodyPaymentRequest extends AbstractPaymentRequest {
    private final String currency;
    private final String paymentMethod;
    private final String originalInvoiceNumber;

    public ApolloGPBodyPaymentRequest(String invoiceNumber, String terminalId, String transactionType, double amount,
                                      String currency, String paymentMethod, String originalInvoiceNumber) {
        super(invoiceNumber, terminalId, transactionType, amount);
        this.currency = currency;
        this.paymentMethod = paymentMethod;
        this.originalInvoiceNumber = originalInvoiceNumber;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();
        jsonObject.put("currency", currency);
        jsonObject.put("paymentMethod", paymentMethod);
        if (originalInvoiceNumber != null) {
            jsonObject.put("originalInvoiceNumber", originalInvoiceNumber);
        }
        return jsonObject;
    }
}
