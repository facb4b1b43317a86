package it.brasabex.ditronsafemoney.response;

import org.json.JSONObject;

/**
 * Reply of the SafeMoney device: result (0 done) and its description.
 */
public class DitronResponse {
    private final int result;
    private final String resDesc;

    public DitronResponse(JSONObject obj) {
        this.result = obj.optInt("result", -1);
        this.resDesc = obj.optString("resDesc");
    }

    public int getResult() {
        return result;
    }

    public String getResDesc() {
        return resDesc;
    }
}
