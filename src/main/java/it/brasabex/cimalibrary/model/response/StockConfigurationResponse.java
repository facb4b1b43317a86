/*
 * Keeps the stock configuration array as received; toString nests it under the class name, e.g.
 * {"StockConfigurationResponse":[...]}.
 */
package it.brasabex.cimalibrary.model.response;


import org.json.JSONArray;

/**
 * Stock configuration of the CIMA device modules.
 */
public class StockConfigurationResponse extends DefaultResponse {
    private final JSONArray data;

    public StockConfigurationResponse(JSONArray data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{\"StockConfigurationResponse\":" + data + "}";
    }
}
