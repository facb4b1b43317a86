/*
 * Parses the status and error code common to every operation reply. Subclasses add their own
 * fields after calling this constructor.
 */
package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.evalue.ErrorCode;
import it.brasabex.cimalibrary.evalue.OperationStatusEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a CIMA operation: its overall status and error description.
 */
public class OperationStatus extends DefaultResponse {
    private final OperationStatusEnum status;

    public OperationStatus(JSONObject obj) throws JSONException {
        // Both "status" and "errorDescription" are required: getString throws JSONException if
        // either is missing.
        this.status = OperationStatusEnum.fromValue(obj.getString("status"));
        setErrorDescription(ErrorCode.fromValue(obj.getString("errorDescription")));
    }

    public OperationStatusEnum getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a RefillOperationStatus prints as
        // {"RefillOperationStatus":{"status":"...","errorDescription":"..."}}.
        return "{\"" + getClass().getSimpleName() + "\":{\"status\":\"" + status + "\",\"errorDescription\":\"" + getErrorDescription() + "\"}}";
    }
}
