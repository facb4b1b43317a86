/*
 * Keeps the rates array as received; toString nests it under the class name, e.g.
 * {"ExchangeRatioResponse":[...]}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONArray;

/**
 * Currency exchange rates of the CIMA device.
 */
public class ExchangeRatioResponse extends DefaultResponse {
    private final JSONArray data;

    public ExchangeRatioResponse(JSONArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"ExchangeRatioResponse\":" + data + "}";
    }
}
