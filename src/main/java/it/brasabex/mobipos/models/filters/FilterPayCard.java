package it.brasabex.mobipos.models.filters;

import org.json.JSONException;
import org.json.JSONObject;

import it.brasabex.mobipos.evalue.PFidelityType;

/**
 * Filtro della ricerca di gift card e prepagate sul web service.
 */
public class FilterPayCard {

    private final PFidelityType fidelityType;

    public FilterPayCard(PFidelityType fidelityType) {
        this.fidelityType = fidelityType;
    }

    public PFidelityType getFidelityType() {
        return fidelityType;
    }

    public JSONObject toJSONOBJ() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", fidelityType.name());
        return obj;
    }
}
