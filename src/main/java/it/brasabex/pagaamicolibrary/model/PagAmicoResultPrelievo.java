package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * End of a payout: the amount the device could not pay out.
 */
public class PagAmicoResultPrelievo extends PagAmicoResultAbstract {
    private final double amountNoErogato;

    public PagAmicoResultPrelievo(JSONObject jsonObject, int error) {
        super(jsonObject, error, jsonObject.optString(Parser.RESPONSE));
        this.amountNoErogato = jsonObject.optDouble(Parser.IMP_NONEROGATO, 0);
    }

    public double getAmountNoErogato() {
        return amountNoErogato;
    }
}
