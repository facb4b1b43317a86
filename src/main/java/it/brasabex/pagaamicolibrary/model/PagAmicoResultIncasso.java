package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * Progress ("p") or end ("IN") of a cash payment: amount requested, inserted and change not paid.
 */
public class PagAmicoResultIncasso extends PagAmicoResultAbstract {
    private final double amountIncassato;
    private final double amountNotErogato;

    public PagAmicoResultIncasso(JSONObject jsonObject, int error) {
        super(jsonObject, error, "IN");
        this.amountIncassato = jsonObject.optDouble(Parser.IMP_INCASSATO, 0);
        this.amountNotErogato = jsonObject.optDouble(Parser.IMP_NONEROGATO, 0);
    }

    public double getAmountIncassato() {
        return amountIncassato;
    }

    public double getAmountNotErogato() {
        return amountNotErogato;
    }
}
