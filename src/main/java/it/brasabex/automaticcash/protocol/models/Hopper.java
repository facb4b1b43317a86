/*
 * Builds a snapshot of the coin unit from a JSON status object: an error code, a message, the
 * recycle and stacker totals in cents, and counts per coin. The constructor fills every field
 * once, and a missing key falls back to 0, or to "0" for the message.
 */
package it.brasabex.automaticcash.protocol.models;

import it.brasabex.automaticcash.protocol.Precision;
import it.brasabex.automaticcash.protocol.acdenomination.ACDenomination;
import it.brasabex.automaticcash.protocol.acdenomination.IACDenomination;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che rappresenta l'hopper con lo stato e il tipo di monete da utilizzare
 */
public class Hopper {
    private final int stato;
    private final String messagioStato;
    private final long totalDispensabile;
    private final long totalStacker;
    private final ArrayList<ACDenomination> dispensabile;

    public Hopper(JSONObject obj) throws JSONException{
        stato = obj.has("error") ? obj.getInt("error"): 0;
        messagioStato = obj.has("mess") ? obj.getString("mess") : "0";
        totalDispensabile = obj.has("totalInRecycle") ? obj.getLong("totalInRecycle") : 0;
        totalStacker = obj.has("stacker") ? obj.getLong("stacker") : 0;
        dispensabile = traduceBanconote(obj);
    }

    public long getTotalStacker() {
        // Returned in raw cents, unlike getTotalDispensabile, which divides by 100.
        return totalStacker;
    }

    /**
     * Walks the denominations in enum order and keeps only those with a non-empty getName(), which
     * are the coins moneta_1 to moneta_200. When that name is a key in obj, it adds an entry
     * holding that integer count. Absent keys are skipped, so the result can be empty.
     */
    private ArrayList<ACDenomination> traduceBanconote(JSONObject obj) throws JSONException{
        ArrayList<ACDenomination> tmp = new ArrayList<>();
        for(IACDenomination de: IACDenomination.values()){
            if(!de.getName().isEmpty()){
                if(obj.has(de.getName())){
                    tmp.add(new ACDenomination(de, obj.getInt(de.getName())));
                }
            }
        }
        return tmp;
    }

    public String getMessagioStato() {
        return messagioStato;
    }

    public int getStato() {
        return stato;
    }

    public double getTotalDispensabile() {
        return Precision.round((totalDispensabile/100.00), 2, BigDecimal.ROUND_HALF_UP);
    }

    public ArrayList<ACDenomination> getDispensabile(){
        return dispensabile;
    }
}
