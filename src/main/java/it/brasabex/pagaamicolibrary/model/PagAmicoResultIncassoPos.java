/*
 * Holds the outcome of a POS card payment, the "PO" type, read from a device JSON reply. It stores
 * the requested, collected and unpaid amounts, the change, and the receipt text built by
 * Parser.formatRicevuta. The constructor throws JSONException if any of the four amount keys is
 * missing, while the receipt key is optional.
 */
package it.brasabex.pagaamicolibrary.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PagAmicoResultIncassoPos extends PagAmicoResultAbstract {

    private final String ricevuta;
    private final double amountIncassare;
    private final double amountIncassato;
    private final double amountNotErogato;
    private final double resto;

    public PagAmicoResultIncassoPos(JSONObject jsonObject, int error) throws JSONException {
        super(jsonObject, error, "PO");
        this.amountIncassare = jsonObject.getDouble(Parser.IMP_INCASSARE);
        this.amountIncassato = jsonObject.getDouble(Parser.IMP_INCASSATO);
        this.amountNotErogato = jsonObject.getDouble(Parser.IMP_NONEROGATO);
        this.resto = jsonObject.getDouble(Parser.RESTO_TOTALE);
        // The receipt is an empty string when the key is absent or empty. Otherwise it is the
        // 32-column text from Parser.formatRicevuta.
        this.ricevuta = jsonObject.has(Parser.RESULT_POS) && !jsonObject.getString(Parser.RESULT_POS).isEmpty() ? Parser.formatRicevuta(jsonObject.getString(Parser.RESULT_POS)) : "";
    }

    public double getAmountIncassare() {
        return amountIncassare;
    }

    public double getAmountIncassato() {
        return amountIncassato;
    }

    public double getAmountNotErogato() {
        return amountNotErogato;
    }

    public double getResto() {
        return resto;
    }

    public String getRicevuta() {
        return ricevuta;
    }
}
