package it.brasabex.pagaamicolibrary.model;

import org.json.JSONObject;

/**
 * Reply to a cancellation, with the POS receipt when a POS payment was cancelled.
 */
public class PagAmicoResultAnnullo extends PagAmicoResultAbstract {
    private final String ricevuta;

    public PagAmicoResultAnnullo(JSONObject jsonObject, int error) {
        super(jsonObject, error, "AN");
        String pos = jsonObject.optString(Parser.RESULT_POS);
        this.ricevuta = pos.isEmpty() ? "" : Parser.formatRicevuta(pos);
    }

    public String getRicevuta() {
        return ricevuta;
    }
}
