/*
 * Filter for a calendar view that sets only a delivery-date range; every other criterion is "" or
 * -1, so the base JSON leaves them out except for customer and latestRow. The range can be moved
 * one day at a time. An overload of getJSonObj, not an override, takes a platform code and sets a
 * fixed status list for that platform.
 */
package it.brasabex.mobipos.models.filters.ordini;

import it.brasabex.utilslibrary.DateController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterItemOrdiniCalendar extends FilterItemOrdiniAbstract {


    public FilterItemOrdiniCalendar(String daDataConsegna, String aDataConsegna) {
        // ultimaRiga starts at -1 here, unlike the other subclasses, so latestRow is sent as -1.
        super("", -1, -1, -1, -1,  "", "", daDataConsegna, aDataConsegna, "");
    }

    public void add1Day(){
        updateDayFilter(1);
    }

    public void remove1Day(){
        updateDayFilter(-1);
    }

    /**
     * Both bounds are parsed before either is assigned, so a bad string leaves the range unshifted
     * and only prints the stack trace.
     */
    private void updateDayFilter(int daysAppend){
        SimpleDateFormat df = DateController.getInternationalPatternData();
        try {
            Date newConsegnatoDa = df.parse(daDataConsegna);
            Date newConsegnatoA = df.parse(aDataConsegna);
            daDataConsegna = df.format(DateController.appendsDay(newConsegnatoDa,daysAppend));
            aDataConsegna = df.format(DateController.appendsDay(newConsegnatoA,daysAppend));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a code such as the one from getPlatformApi. For 20 it sets orderStatus to
     * [20,50,10,2], matching the Deliverect default, and for 10 it sets [20,8,10], matching the
     * Estore default. Any other code, for example 30, adds no orderStatus, because statoOrdine is
     * -1. Calling getJSonObj() with no argument skips this list.
     */
    public JSONObject getJSonObj(int platformApi){
        JSONObject out = super.getJSonObj();
        try {
            if (platformApi == 20){
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(20);
                jsonArray.put(50);
                jsonArray.put(10);
                jsonArray.put(2);
                out.put("orderStatus", jsonArray);
            } else if (platformApi == 10){
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(20);
                jsonArray.put(8);
                jsonArray.put(10);
                out.put("orderStatus", jsonArray);
            }
        }catch (JSONException e){
            e.printStackTrace();
        }

        return out;
    }
}
