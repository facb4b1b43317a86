package it.brasabex.mobipos.models.filters;

import org.json.JSONException;
import org.json.JSONObject;

import it.brasabex.mobipos.evalue.PFidelityType;

/**
 * Filtro della ricerca di gift card e prepagate sul web service.
 */
public class FilterPayCard {

    private final PFidelityType fidelityType;
    private final String numCard;

    public FilterPayCard(PFidelityType fidelityType) {
        this(fidelityType, "");
    }

    /**
     * Solo la card con questo numero.
     */
    public FilterPayCard(PFidelityType fidelityType, String numCard) {
        this.fidelityType = fidelityType;
        this.numCard = numCard;
    }

    public PFidelityType getFidelityType() {
        return fidelityType;
    }

    public JSONObject toJSONOBJ() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", fidelityType.name());
        if (!numCard.isEmpty())
            obj.put("card", numCard);
        return obj;
    }
}
