/*
 * Adds nothing to OperationStatus; only the class name differs, which also labels its toString
 * output.
 */
package it.brasabex.cimalibrary.model.status;

import it.brasabex.cimalibrary.model.response.OperationStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a cassette collection.
 */
public class CassetteCollectionOperationStatus extends OperationStatus {
    public CassetteCollectionOperationStatus(JSONObject obj) throws JSONException {
        super(obj);
    }
}
