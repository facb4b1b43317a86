package it.brasabex.cimalibrary.model.request;

import org.json.JSONObject;

/**
 * Body of a payment end: cancel true stops the payment and gives back what was inserted.
 */
public class StopPaymentReqData {
    private final boolean cancel;

    public StopPaymentReqData(boolean cancel) {
        this.cancel = cancel;
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cancel", cancel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
