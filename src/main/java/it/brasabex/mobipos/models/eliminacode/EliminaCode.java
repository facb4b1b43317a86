package it.brasabex.mobipos.models.eliminacode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EliminaCode implements java.io.Serializable {

    private String ip;
    private int port;
    private java.util.ArrayList<PreparazioneCode> preparazioneCodes;
    private String descrizione;
    private int id;

    /**
     * A queue display as the till keeps it (elimina_code.json), with the preparation points whose
     * numbers it calls.
     */
    public EliminaCode(int id, String descrizione, String ip, int port, java.util.ArrayList<PreparazioneCode> preparazioneCodes) {
        this.id = id;
        this.descrizione = descrizione;
        this.ip = ip;
        this.port = port;
        this.preparazioneCodes = preparazioneCodes;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * The preparation points whose numbers the display is asked for, as it answers them:
     * {"code":[{"id":..}, ...]}.
     */
    public JSONObject getPreparazioneID() throws JSONException {
        JSONArray code = new JSONArray();
        for (PreparazioneCode punto : preparazioneCodes)
            code.put(new JSONObject().put("id", punto.getId()));
        return new JSONObject().put("code", code);
    }

    public java.util.ArrayList<PreparazioneCode> getPreparazioneCodes() {
        return preparazioneCodes;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getId() {
        return id;
    }
}
