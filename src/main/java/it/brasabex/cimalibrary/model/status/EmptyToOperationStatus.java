/*
 * Adds nothing to OperationStatus; only the class name differs, which also labels its toString
 * output.
 */
package it.brasabex.cimalibrary.model.status;

import it.brasabex.cimalibrary.model.response.OperationStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of an empty-to.
 */
public class EmptyToOperationStatus extends OperationStatus {
    public EmptyToOperationStatus(JSONObject obj) throws JSONException {
        super(obj);
    }
}
