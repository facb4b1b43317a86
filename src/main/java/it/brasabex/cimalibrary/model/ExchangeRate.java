package it.brasabex.cimalibrary.model;

import org.json.JSONObject;

/**
 * A currency exchange rate of the CIMA device, sent as it is read.
 */
public class ExchangeRate {
    private final JSONObject data;

    public ExchangeRate(JSONObject data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
