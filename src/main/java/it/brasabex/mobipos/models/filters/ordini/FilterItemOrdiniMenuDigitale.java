/*
 * Order filter that carries an order identifier and a caller-supplied array of statuses.
 * getJSonObj always writes that array over whatever orderStatus the base produced, so statoOrdine
 * has no effect on the JSON.
 */
package it.brasabex.mobipos.models.filters.ordini;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterItemOrdiniMenuDigitale extends FilterItemOrdiniAbstract {
    private final String identificativoOrdine;
    private final JSONArray statiOrdine;

    @Override
    public JSONObject getJSonObj() {
        JSONObject out = super.getJSonObj();
        try {
            // StringUtils.isEmpty accepts null as well as "", so a missing identifier leaves the
            // key out.
            if (!StringUtils.isEmpty(identificativoOrdine))
                out.put("identificativo", identificativoOrdine);
            // Puts the array object passed to the constructor, so changes the caller makes to that
            // array later appear in later requests.
            out.put("orderStatus", statiOrdine);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return out;
    }

    public String getIdentificativoOrdine() {
        return identificativoOrdine;
    }

    public FilterItemOrdiniMenuDigitale(String numeroOrdine, int tipoPagamento, int statoOrdine, int tipoConsegna, int ultimaRiga, String daDataOrdine, String aDataOrdine, String daDataConsegna, String aDataConsegna, String cliente, String identificativoOrdine, JSONArray statiOrdine) {
        super(numeroOrdine, tipoPagamento, statoOrdine, tipoConsegna, ultimaRiga, daDataOrdine, aDataOrdine, daDataConsegna, aDataConsegna, cliente);
        this.identificativoOrdine = identificativoOrdine;
        this.statiOrdine = statiOrdine;
    }
}
