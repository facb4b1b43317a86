/*
 * Builds a snapshot of the note recycler from a JSON status object: an error code, a message, the
 * stacker and recycle totals in cents, the notes in the stacker and the notes that can be
 * dispensed. The two lists come from two JSON shapes: a map of value to count under
 * "detailNotesStacker", and numbered "banconota_N" objects at the top level.
 */
package it.brasabex.automaticcash.protocol.models;

import it.brasabex.automaticcash.protocol.Precision;
import it.brasabex.automaticcash.protocol.acdenomination.ACDenomination;
import it.brasabex.automaticcash.protocol.acdenomination.IACDenomination;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che rappresenta il riciclatore con lo stato e il tipo di banconote da utilizzare
 */
public class Ricilatore {
    private final int stato;
    private final String messagioStato;
    private final long totalStacker;
    private final long totalDispensabile;
    private final ArrayList<ACDenomination> stacker;
    private final ArrayList<ACDenomination> dispensabile;

    public Ricilatore(JSONObject obj) throws JSONException {
        stato = obj.has("error") ? obj.getInt("error") : 0;
        messagioStato = obj.has("mess") ? obj.getString("mess") : "0";
        totalStacker = obj.has("stacker") ? obj.getLong("stacker") : 0;
        totalDispensabile = obj.has("totalInRecycle") ? obj.getLong("totalInRecycle") : 0;
        stacker = obj.has("detailNotesStacker") ? traduceChiaveValore(obj.getJSONObject("detailNotesStacker")) : new ArrayList<>();
        dispensabile = traduceBanconote(obj);
    }

    /**
     * Reads banconota_1, banconota_2 and so on, and stops at the first missing index, so a gap
     * ends the scan. Each "valore" is mapped through getEnumByValue, which turns an unknown value
     * into E0D01. If that denomination is already in the list, its "quantita" is added to the
     * count; otherwise a new entry is created and named after the key. Example: banconota_1
     * {valore 500, quantita 3} and banconota_2 {valore 500, quantita 2} give one E005 entry with 5
     * pieces, named banconota_1.
     */
    private ArrayList<ACDenomination> traduceBanconote(JSONObject obj) throws JSONException{
        ArrayList<ACDenomination> tmp = new ArrayList<>();
        boolean carryOnFlag = true;
        int i = 1;
        while (carryOnFlag){
            String keyNote = "banconota_"+i;
            if(obj.has(keyNote)){
                JSONObject tmpJson = obj.getJSONObject(keyNote);
                IACDenomination nota = IACDenomination.getEnumByValue(tmpJson.getInt("valore"));

                ACDenomination acn = tmp.stream().filter(acDenomination -> acDenomination.getIACDenomination().equals(nota)).findFirst().orElse(null);
                if(acn != null){
                    acn.setPiece(acn.getPiece() + tmpJson.getInt("quantita"));
                }else {
                    tmp.add(new ACDenomination(IACDenomination.getEnumByValue(tmpJson.getInt("valore")), tmpJson.getInt("quantita"), keyNote));
                }
                i++;
            }else {
                carryOnFlag = false;
            }
        }
        return tmp;
    }

    /**
     * Each key is parsed as a long cents value and narrowed to int, and its count is read back
     * under the key's decimal form. A non-numeric key throws NumberFormatException, and an unknown
     * value becomes E0D01.
     */
    private ArrayList<ACDenomination> traduceChiaveValore(JSONObject obj) throws JSONException{
        Iterator<String> obIt = obj.keys();
        ArrayList<ACDenomination> array = new ArrayList<>();
        while (obIt.hasNext()){
            long key = Long.parseLong(obIt.next());
            array.add(new ACDenomination(IACDenomination.getEnumByValue((int) key), obj.getInt(String.valueOf(key))));
        }
        return array;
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

    public double getTotalStacker() {
        return Precision.round((totalStacker/100.00), 2, BigDecimal.ROUND_HALF_UP);
    }

    public ArrayList<ACDenomination> getDispensabile(){
        return dispensabile;
    }

    public ArrayList<ACDenomination> getStacker() {
        return stacker;
    }

}
