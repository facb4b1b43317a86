/*
 * Adds nothing to OperationStatus; only the class name differs, which also labels its toString
 * output.
 */
package it.brasabex.cimalibrary.model.status;

import it.brasabex.cimalibrary.model.response.OperationStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a bag collection.
 */
public class BagCollectionOperationStatus extends OperationStatus {
    public BagCollectionOperationStatus(JSONObject obj) throws JSONException {
        super(obj);
    }
}
