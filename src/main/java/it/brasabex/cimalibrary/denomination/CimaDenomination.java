/*
 * Holds one counted denomination of the CIMA device, an exact BigDecimal amount with its currency
 * and piece count, parsed from and printed back to JSON.
 */
package it.brasabex.cimalibrary.denomination;

import java.math.BigDecimal;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A denomination with its number of pieces, as the CIMA device counts them:
 * {"value":5.00,"currency":"EUR","quantity":2}.
 */
public class CimaDenomination {
    private final BigDecimal value;
    private final String currency;
    private final int quantita;

    public CimaDenomination(BigDecimal value, String currency, int quantita) {
        this.value = value;
        this.currency = currency;
        this.quantita = quantita;
    }

    public CimaDenomination(JSONObject obj) throws JSONException {
        // A missing currency defaults to EUR, while a missing value or quantity throws
        // JSONException.
        this(new BigDecimal(obj.getString("value")), obj.optString("currency", "EUR"), obj.getInt("quantity"));
    }

    public BigDecimal getValue() {
        return value;
    }

    public int getQuantita() {
        return quantita;
    }

    /**
     * The denomination constant of this value.
     */
    public ICimaDenomination getType() {
        // Returns null when the value matches no euro denomination, e.g. 0.03.
        return ICimaDenomination.fromAmount(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CimaDenomination that = (CimaDenomination) o;
        // compareTo makes 5.0 and 5.00 equal, which BigDecimal.equals would not, since it also
        // compares scale.
        return quantita == that.quantita && value.compareTo(that.value) == 0 && Objects.equals(currency, that.currency);
    }

    @Override
    public int hashCode() {
        // stripTrailingZeros keeps the hash consistent with equals: 5.0 and 5.00 both become 5
        // before hashing.
        return Objects.hash(value.stripTrailingZeros(), currency, quantita);
    }

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("value", value);
            obj.put("currency", currency);
            obj.put("quantity", quantita);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
