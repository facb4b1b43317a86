/*
 * Builds an unchangeable payment from one JSON object. The constructor throws when the required
 * keys are missing, when the status is unknown or when the date cannot be parsed, so no item is
 * built half-filled.
 */
package it.brasabex.mobipos.epayments.satispay;

import it.brasabex.utilslibrary.DateController;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Un pagamento Satispay come lo restituisce il web service (oggetto "payment"): id, stato, importo
 * in centesimi (amount_unit), codice del QR (code_identifier), scadenza e data di inserimento.
 */
public class SatispayItem {

    public enum PaymentStatus {
        PENDING, ACCEPTED, CANCELED
    }

    private final String id;
    private final PaymentStatus status;
    private final double totale;
    private final String codeIdentifier;
    private final boolean expired;
    private final Date insertDate;

    public SatispayItem(JSONObject payment) throws JSONException, ParseException {
        this.id = payment.getString("id");
        // The status is upper-cased, so "accepted" matches ACCEPTED; any other word makes valueOf
        // throw IllegalArgumentException.
        this.status = PaymentStatus.valueOf(payment.getString("status").toUpperCase());
        // Cents become euro: 1250 gives 12.5.
        this.totale = payment.getLong("amount_unit") / 100.0;
        // A missing code or expiry flag falls back to an empty string and false instead of
        // throwing.
        this.codeIdentifier = payment.optString("code_identifier", "");
        this.expired = payment.optBoolean("expired", false);
        this.insertDate = DateController.getInternationalPattern().parse(payment.getString("insert_date"));
    }

    public String getId() {
        return id;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public double getTotale() {
        return totale;
    }

    public String getCodeIdentifier() {
        return codeIdentifier;
    }

    public boolean isExpired() {
        return expired;
    }
}
