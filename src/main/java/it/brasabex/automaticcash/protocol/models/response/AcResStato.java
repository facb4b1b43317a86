/*
 * Parses the drawer state reply, wrapping its hopper and riciclatore objects in Hopper and
 * Ricilatore models built once in the constructor.
 */
package it.brasabex.automaticcash.protocol.models.response;

import it.brasabex.automaticcash.protocol.models.Hopper;
import it.brasabex.automaticcash.protocol.models.Ricilatore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the drawer: its coin hopper and its note recycler.
 */
public class AcResStato extends ACBasicResponse {
    private final Hopper hopper;
    private final Ricilatore ricilatore;

    public AcResStato(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public AcResStato(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A missing key gives an empty object rather than an exception, so neither getter returns
        // null; a key present with a non-object value still throws JSONException.
        this.hopper = new Hopper(jsonObject.has("hopper") ? jsonObject.getJSONObject("hopper") : new JSONObject());
        this.ricilatore = new Ricilatore(jsonObject.has("riciclatore") ? jsonObject.getJSONObject("riciclatore") : new JSONObject());
    }

    public Hopper getHopper() {
        return hopper;
    }

    public Ricilatore getRicilatore() {
        return ricilatore;
    }
}
