package it.brasabex.mobipos.interfaces;

import org.json.JSONObject;

/**
 * Riceve l'oggetto JSON caricato dal web service.
 */
public interface ILoadJson {
    void loadComplete(JSONObject jsonObject);
}
