/*
 * Order filter that adds an optional rider type. The no-argument constructor gives today's
 * delivery range and uses -100 for status, which getJSonObj expands to a fixed three-status list.
 * tipoRider is final, so a filter's rider type is set once when it is built.
 */
package it.brasabex.mobipos.models.filters.ordini;

import it.brasabex.utilslibrary.DateController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterItemOrdiniEstore extends FilterItemOrdiniAbstract {
    private final int tipoRider;

    public FilterItemOrdiniEstore(String numeroOrdine, int tipoPagamento, int statoOrdine, int tipoConsegna, int ultimaRiga, String daDataOrdine, String aDataOrdine, String daDataConsegna, String aDataConsegna, String cliente, int tipoRider) {
        super(numeroOrdine, tipoPagamento, statoOrdine, tipoConsegna, ultimaRiga, daDataOrdine, aDataOrdine, daDataConsegna, aDataConsegna, cliente);
        this.tipoRider = tipoRider;
    }

    public FilterItemOrdiniEstore() {
        super("", -1, -100, -1,0, "", "", DateController.internTodayDate(), DateController.internTodayDate(), "");
        this.tipoRider = -1;
    }

    public int getTipoRider() {
        return tipoRider;
    }

    @Override
    public JSONObject getJSonObj() {
        JSONObject out = super.getJSonObj();
        try {
            // -1, the default, leaves riderType out, and any value of 0 or more is sent as is.
            if (tipoRider >= 0)
                out.put("riderType", tipoRider);
            // The -100 sentinel is replaced with [20,8,10]; the base skipped it because it is
            // negative.
            if (statoOrdine == -100){
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(20);
                jsonArray.put(8);
                jsonArray.put(10);
                out.put("orderStatus", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }
}
