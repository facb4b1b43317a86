package it.brasabex.cimalibrary.model;

import org.json.JSONObject;

/**
 * A source module of a transfer, sent as an element of the sources array.
 */
public class TransferSource {
    private final JSONObject data;

    public TransferSource(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
