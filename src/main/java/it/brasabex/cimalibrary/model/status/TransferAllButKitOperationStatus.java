/*
 * Adds nothing to OperationStatus; only the class name differs, which also labels its toString
 * output.
 */
package it.brasabex.cimalibrary.model.status;

import it.brasabex.cimalibrary.model.response.OperationStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a transfer-all-but-kit.
 */
public class TransferAllButKitOperationStatus extends OperationStatus {
    public TransferAllButKitOperationStatus(JSONObject obj) throws JSONException {
        super(obj);
    }
}
