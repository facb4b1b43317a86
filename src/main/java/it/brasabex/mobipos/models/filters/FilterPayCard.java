/*
 * Turns a card type and an optional card number into a JSON object. The one-argument constructor
 * uses an empty number, which toJSONOBJ then leaves out.
 */
package it.brasabex.mobipos.models.filters;

import org.json.JSONException;
import org.json.JSONObject;

import it.brasabex.mobipos.evalue.PFidelityType;

/**
 * Filtro della ricerca di gift card e prepagate sul web service.
 */
public class FilterPayCard {

    private final PFidelityType fidelityType;
    private final String numeroCard;

    public FilterPayCard(PFidelityType fidelityType) {
        this(fidelityType, "");
    }

    /**
     * The card with the given number.
     */
    public FilterPayCard(PFidelityType fidelityType, String numeroCard) {
        this.fidelityType = fidelityType;
        this.numeroCard = numeroCard;
    }

    public PFidelityType getFidelityType() {
        return fidelityType;
    }

    public JSONObject toJSONOBJ() throws JSONException {
        JSONObject obj = new JSONObject();
        // The enum constant's declared name goes under the type key.
        obj.put("type", fidelityType.name());
        // card is written only for a non-empty number; a null numeroCard would throw
        // NullPointerException here.
        if (!numeroCard.isEmpty())
            obj.put("card", numeroCard);
        return obj;
    }
}
