/*
 * Holds a decimal amount with its currency code, parsed from or written as a device JSON object,
 * and compares amounts by numeric value rather than by scale.
 */
package it.brasabex.cimalibrary.model;

import java.math.BigDecimal;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An amount in a currency, as the CIMA device sends and reads it: {"value":12.50,"currency":"EUR"}.
 */
public class CurrencyAmount {
    private final BigDecimal value;
    private final String currency;

    public CurrencyAmount(BigDecimal value, String currency) {
        this.value = value;
        this.currency = currency;
    }

    public CurrencyAmount(JSONObject obj) throws JSONException {
        // A missing "currency" key falls back to "EUR", while a missing "value" throws
        // JSONException.
        this(new BigDecimal(obj.getString("value")), obj.optString("currency", "EUR"));
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyAmount that = (CurrencyAmount) o;
        // compareTo ignores scale, so 12.5 EUR equals 12.50 EUR, which equals() on BigDecimal
        // would reject.
        return value.compareTo(that.value) == 0 && Objects.equals(currency, that.currency);
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros turns 12.50 and 12.5 into the same 12.5, so equal amounts
        // always hash alike.
        return Objects.hash(value.stripTrailingZeros(), currency);
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("value", value);
            obj.put("currency", currency);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
