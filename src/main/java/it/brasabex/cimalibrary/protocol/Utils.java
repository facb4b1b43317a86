/*
 * Converts device JSON arrays into Java lists, one element per array entry and in array order.
 */
package it.brasabex.cimalibrary.protocol;

import it.brasabex.cimalibrary.denomination.CimaDenomination;
import it.brasabex.cimalibrary.model.CurrencyAmount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parsing of the arrays in the CIMA replies.
 */
public class Utils {

    /**
     * An empty array gives an empty list; an element that is not an object throws JSONException.
     */
    public static List<CimaDenomination> traduceDenominationCounting(JSONArray array) throws JSONException {
        List<CimaDenomination> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(new CimaDenomination(array.getJSONObject(i)));
        return list;
    }

    /**
     * Each element goes through CurrencyAmount's JSON constructor, so an element without
     * "currency" is taken as EUR.
     */
    public static List<CurrencyAmount> trauceCurrency(JSONArray array) throws JSONException {
        List<CurrencyAmount> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(new CurrencyAmount(array.getJSONObject(i)));
        return list;
    }
}
