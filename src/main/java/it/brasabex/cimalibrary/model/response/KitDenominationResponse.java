/*
 * Keeps the denomination array as received; toString nests it under the class name, e.g.
 * {"KitDenominationResponse":[...]}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONArray;

/**
 * Denominations under the kit threshold.
 */
public class KitDenominationResponse extends DefaultResponse {
    private final JSONArray data;

    public KitDenominationResponse(JSONArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"KitDenominationResponse\":" + data + "}";
    }
}
