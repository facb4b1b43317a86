/*
 * Shared base for order-search filters: holds number, payment, status, delivery type, paging row,
 * two date ranges and customer. getJSonObj builds the request body and leaves out criteria that
 * are empty or below a threshold, and subclasses override or overload it to add their own keys or
 * replace orderStatus. ultimaRiga acts as a paging cursor, moved forward by incrementRow and
 * cleared by resetLastRow. getPlatformApi picks the API code from the concrete subclass.
 */
package it.brasabex.mobipos.models.filters.ordini;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FilterItemOrdiniAbstract {
    protected String numeroOrdine;
    protected int tipoPagamento;
    protected int statoOrdine;
    protected int tipoConsegna;
    /**
     * Sent as latestRow on every request; it counts rows already loaded rather than holding a row
     * id.
     */
    protected int ultimaRiga;
    protected String daDataOrdine;
    protected String aDataOrdine;
    protected String daDataConsegna;
    protected String aDataConsegna;
    protected String cliente;

    public FilterItemOrdiniAbstract(String numeroOrdine, int tipoPagamento, int statoOrdine, int tipoConsegna, int ultimaRiga, String daDataOrdine, String aDataOrdine, String daDataConsegna, String aDataConsegna, String cliente) {
        this.numeroOrdine = numeroOrdine;
        this.tipoPagamento = tipoPagamento;
        this.statoOrdine = statoOrdine;
        this.tipoConsegna = tipoConsegna;
        this.ultimaRiga = ultimaRiga;
        this.daDataOrdine = daDataOrdine;
        this.aDataOrdine = aDataOrdine;
        this.daDataConsegna = daDataConsegna;
        this.aDataConsegna = aDataConsegna;
        this.cliente = cliente;
    }

    /**
     * Adds to the cursor instead of setting it: starting at 0, incrementRow(25) then
     * incrementRow(25) leaves 50.
     */
    public void incrementRow(int ultimaRigaTrovata) {
        this.ultimaRiga += ultimaRigaTrovata;
    }

    public void resetLastRow() {
        this.ultimaRiga = 0;
    }

    public String getNumeroOrdine() {
        return numeroOrdine;
    }

    public void setNumeroOrdine(String numeroOrdine) {
        this.numeroOrdine = numeroOrdine;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public int getStatoOrdine() {
        return statoOrdine;
    }

    public void setStatoOrdine(int statoOrdine) {
        this.statoOrdine = statoOrdine;
    }

    public int getTipoConsegna() {
        return tipoConsegna;
    }

    public void setTipoConsegna(int tipoConsegna) {
        this.tipoConsegna = tipoConsegna;
    }

    public int getUltimaRiga() {
        return ultimaRiga;
    }

    public void setUltimaRiga(int ultimaRiga) {
        this.ultimaRiga = ultimaRiga;
    }

    public String getDaDataOrdine() {
        return daDataOrdine;
    }

    public void setDaDataOrdine(String daDataOrdine) {
        this.daDataOrdine = daDataOrdine;
    }

    public String getaDataOrdine() {
        return aDataOrdine;
    }

    public void setaDataOrdine(String aDataOrdine) {
        this.aDataOrdine = aDataOrdine;
    }

    public String getDaDataConsegna() {
        return daDataConsegna;
    }

    public void setDaDataConsegna(String daDataConsegna) {
        this.daDataConsegna = daDataConsegna;
    }

    public String getaDataConsegna() {
        return aDataConsegna;
    }

    public void setaDataConsegna(String aDataConsegna) {
        this.aDataConsegna = aDataConsegna;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    /**
     * Chooses the code from the runtime class: Deliverect gives 20, MenuDigitale gives 30, and
     * Estore, Calendar or any other subclass falls back to 10.
     */
    public static int getPlatformApi(FilterItemOrdiniAbstract filter) {
        if (filter instanceof FilterItemOrdiniDeliverect)
            return 20;
        else if (filter instanceof FilterItemOrdiniMenuDigitale)
            return 30;
        else
            return 10;
    }

    /**
     * isEmpty is called on the four date strings and numeroOrdine, so these must be non-null; an
     * empty string leaves its key out.
     */
    public JSONObject getJSonObj(){
        JSONObject out= new JSONObject();

        try {
                if (!daDataOrdine.isEmpty())
                    out.put("fromDateOrder", daDataOrdine);

                if (!aDataOrdine.isEmpty())
                    out.put("toDateOrder", aDataOrdine);

                if (!daDataConsegna.isEmpty())
                        out.put("fromDateDelivery", daDataConsegna);

                if (!aDataConsegna.isEmpty())
                        out.put("toDateDelivery", aDataConsegna);

                if (!numeroOrdine.isEmpty())
                    out.put("orderNumber", numeroOrdine);

                // Negative values mark "any": tipoConsegna is sent when at least 0, but
                // tipoPagamento only when above 0, so a payment type of 0 is also left out.
                if (tipoConsegna >= 0)
                    out.put("shipmentType", tipoConsegna);

                if (tipoPagamento > 0)
                    out.put("paymentType", tipoPagamento);

                // A single status is wrapped in a one-element array, for example 5 becomes [5]; -1
                // and -100 are both skipped here, and subclasses can replace the key afterwards.
                if (statoOrdine >= 0){
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(statoOrdine);
                    out.put("orderStatus", jsonArray);
                }

                // Unlike the other criteria, customer and latestRow are put without any emptiness
                // check.
                out.put("customer", cliente);

                out.put("latestRow",ultimaRiga);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return out;
    }
}
