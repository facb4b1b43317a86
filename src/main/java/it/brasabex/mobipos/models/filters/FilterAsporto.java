/*
 * Holds a delivery-date window plus customer, rider, number, type and status criteria for takeaway
 * orders, built directly, from JSON, or as a preset sync window. Only the two date bounds can
 * change after construction: add1Day and remove1Day shift both together through the same
 * parse-and-format routine. toJson sends only the two dates and the status, so cliente, rider, num
 * and tipo never reach the JSON.
 */
package it.brasabex.mobipos.models.filters;

import it.brasabex.utilslibrary.DateController;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FilterAsporto {
    /**
     * Not final because updateDayFilter rewrites both bounds in place; each must parse with
     * DateController's international date pattern for shifting to work.
     */
    private String consegnatoDa;
    private String consegnatoA;
    private final String cliente;
    private final int num;
    private final String rider;
    private final int tipo;
    private final int stato;

    public FilterAsporto(String consegnatoDa, String consegnatoA, String cliente, String rider, int num, int stato, int tipo) {
        this.consegnatoDa = consegnatoDa;
        this.consegnatoA = consegnatoA;
        this.cliente = cliente;
        this.num = num;
        this.rider = rider;
        this.tipo = tipo;
        this.stato = stato;
    }

    public FilterAsporto(JSONObject j) throws JSONException {
        // The JSON form carries only dates and status, so cliente and rider become "" and num and
        // tipo become 0; a missing key makes org.json throw JSONException.
        this(j.getString("consegnatoDa"), j.getString("consegnatoA"), "", "", 0, j.getInt("stato"), 0);
    }

    /**
     * Builds a seven-day window centred on today: with today at day D, consegnatoDa is D-3 and
     * consegnatoA is D+3, with stato 3 and every other criterion blank or zero.
     */
    public static FilterAsporto syncFilter(){
        String da = DateController.formatToInternationalData(DateController.todayAppendsDay(-3));
        String a = DateController.formatToInternationalData(DateController.todayAppendsDay(3));
        return new FilterAsporto(da, a, "", "", 0, 3, 0);
    }

    public String getConsegnatoDa() {
        return consegnatoDa;
    }

    public String getConsegnatoA() {
        return consegnatoA;
    }

    public String getCliente() {
        return cliente;
    }

    public void add1Day(){
        updateDayFilter(1);
    }

    public void remove1Day(){
        updateDayFilter(-1);
    }

    /**
     * Both strings are parsed before either field is assigned. A value that fails to parse
     * therefore leaves both bounds unchanged, and the only sign of failure is the printed stack
     * trace.
     */
    private void updateDayFilter(int daysAppend){
        SimpleDateFormat df = DateController.getInternationalPatternData();
        try {
            Date newConsegnatoDa = df.parse(consegnatoDa);
            Date newConsegnatoA = df.parse(consegnatoA);
            consegnatoDa = df.format(DateController.appendsDay(newConsegnatoDa, daysAppend));
            consegnatoA = df.format(DateController.appendsDay(newConsegnatoA, daysAppend));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getStato() {
        return stato;
    }

    public int getNum() {
        return num;
    }

    public int getTipo() {
        return tipo;
    }

    public String getRider() {
        return rider;
    }

    /**
     * Writes the same three keys the JSONObject constructor reads, so toJson output can be passed
     * back into that constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("consegnatoA", consegnatoA);
        json.put("consegnatoDa", consegnatoDa);
        json.put("stato", stato);
        return json;
    }
}
