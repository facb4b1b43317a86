/*
 * Parses the part shared by every device reply. The String constructor parses the text into a
 * JSONObject, the JSONObject constructor reads the four shared keys, and the last constructor
 * stores them, mapping the numeric type through EComandi.getByInt. Subclasses call the JSONObject
 * constructor and then read their own keys from the same object.
 */
package it.brasabex.automaticcash.protocol.models.response;

import it.brasabex.automaticcash.protocol.EComandi;

import org.json.JSONException;
import org.json.JSONObject;

public class ACBasicResponse {

    protected final EComandi tipo;
    protected final int req_status;
    protected final String id;
    protected final String mess;

    /**
     * Reads the reply text of the device.
     */
    public ACBasicResponse(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public ACBasicResponse(JSONObject jsonObject) throws JSONException {
        // A missing key falls back to a default: tipo 20, req_status 0, id "0" and mess "". A key
        // that is present with a value of the wrong type still throws JSONException.
        this(   jsonObject.has("tipo") ? jsonObject.getInt("tipo") : 20,
                jsonObject.has("req_status") ? jsonObject.getInt("req_status") : 0,
                jsonObject.has("id") ? jsonObject.getString("id") : "0",
                jsonObject.has("mess") ? jsonObject.getString("mess") :  "" );
    }

    public ACBasicResponse(int tipo, int req_status, String id, String mess) {
        this.tipo = EComandi.getByInt(tipo);
        this.req_status = req_status;
        this.id = id;
        this.mess = mess;
    }

    public EComandi getTipo() {
        return tipo;
    }

    public int getReq_status() {
        return req_status;
    }

    public String getId() {
        return id;
    }

    public String getMess() {
        return mess;
    }

}
