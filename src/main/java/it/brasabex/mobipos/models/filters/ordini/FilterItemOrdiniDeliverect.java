/*
 * Order filter for one platform family that adds an optional platform type. The no-argument
 * constructor gives a today-only delivery range with every other criterion disabled, and uses -100
 * for status to request the platform's default status list in place of a single status.
 */
package it.brasabex.mobipos.models.filters.ordini;

import it.brasabex.utilslibrary.DateController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterItemOrdiniDeliverect extends FilterItemOrdiniAbstract {
    private int piattaforma;

    public FilterItemOrdiniDeliverect(String numeroOrdine, int tipoPagamento, int statoOrdine, int tipoConsegna, int ultimaRiga, String daDataOrdine, String aDataOrdine, String daDataConsegna, String aDataConsegna, String cliente, int piattaforma) {
        super(numeroOrdine, tipoPagamento, statoOrdine, tipoConsegna, ultimaRiga, daDataOrdine, aDataOrdine, daDataConsegna, aDataConsegna, cliente);
        this.piattaforma = piattaforma;
    }

    public FilterItemOrdiniDeliverect() {
        // -100 is a sentinel for status: the base skips it because it is negative, and the
        // override below turns it into a fixed list.
        super("",-1,-100,-1,0,"","",DateController.internTodayDate(),DateController.internTodayDate(),"");
        this.piattaforma = -1;
    }

    public int getPiattaforma() {
        return piattaforma;
    }

    public void setPiattaforma(int piattaforma) {
        this.piattaforma = piattaforma;
    }

    @Override
    public JSONObject getJSonObj(){
        JSONObject out = super.getJSonObj();

        try {
            // -1, the default, means no platform restriction, so the key is left out.
            if (piattaforma >= 0)
                out.put("platformType",piattaforma);

            // Applies only to the sentinel; any other negative status sends no orderStatus, and a
            // status of 0 or more stays as the base's one-element array.
            if (statoOrdine == -100){
                JSONArray jsonArray = new JSONArray();
                jsonArray.put(20);
                jsonArray.put(50);
                jsonArray.put(10);
                jsonArray.put(2);
                out.put("orderStatus",jsonArray);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }

        return out;
    }
}
