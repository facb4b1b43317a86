/*
 * Wraps the given JSON object unchanged; toString returns its text, which CimaClient writes as the
 * transfer-all-but-kit start body.
 */
package it.brasabex.cimalibrary.model.request;

import org.json.JSONObject;

/**
 * Body of a transfer-all-but-kit start.
 */
public class StartTransferAllButKitClientReqData {
    private final JSONObject data;

    public StartTransferAllButKitClientReqData(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
