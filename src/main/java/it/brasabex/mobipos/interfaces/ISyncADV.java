package it.brasabex.mobipos.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Riceve la parte "advs" del file di sincronizzazione (elenco "files" da scaricare).
 */
public interface ISyncADV {
    void syncAdv(JSONObject object) throws JSONException;
}
