/*
 * Adds the refill amount and the per-denomination counting on top of the common operation status.
 */
package it.brasabex.cimalibrary.model.response;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.protocol.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status of a refill: the amount inserted so far and its denominations.
 */
public class RefillOperationStatus extends OperationStatus {
    private final double amount;
    private final List<CimaDenomination> counting;

    public RefillOperationStatus(JSONObject obj) throws JSONException {
        super(obj);
        // isNull is true both for a missing key and for JSON null, so either case gives 0.
        // Otherwise the number is read from amount.value.
        this.amount = obj.isNull("amount") ? 0 : obj.getJSONObject("amount").getDouble("value");
        // A missing or null "counting" becomes an empty array, so the list is empty rather than
        // null.
        this.counting = Utils.traduceDenominationCounting(obj.isNull("counting") ? new JSONArray() : obj.getJSONArray("counting"));
    }

    public double getAmount() {
        return amount;
    }

    public List<CimaDenomination> getCounting() {
        return counting;
    }
}
