/*
 * Holds the counters of one preparation queue (the number now served, how many wait, and a
 * numbering value), links it to a parent EliminaCode and serializes it to JSON. setCurrent and
 * setAttesa both recompute totale as current + attesa, so totale stays consistent only when it
 * changes through those two setters. The constructor starts current, attesa and numerazione at 1
 * but leaves totale at 0 until one of those setters runs.
 */
package it.brasabex.mobipos.models.eliminacode;

import it.brasabex.utilslibrary.Utils;

import org.json.JSONObject;

public class PreparazioneCode {

    private final long id;
    private final long idEliminaCode;
    private final String descrizione;
    private EliminaCode eliminaCode;
    private int current;
    private int numerazione;
    /**
     * Derived value: for example current 5 and attesa 3 give totale 8.
     */
    private int totale;
    private int attesa;

    public PreparazioneCode(long id, long idEliminaCode, String descrizione) {
        this.id = id;
        this.idEliminaCode = idEliminaCode;
        this.descrizione = descrizione;
        this.current = 1;
        this.attesa = 1;
        this.numerazione = 1;
    }

    public long getId() {
        return id;
    }

    public long getIdEliminaCode() {
        return idEliminaCode;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Trims the description, passes it through Utils.fixStringSf20 and then through
     * Utils.substring with the given index, while the plain getter returns the stored text
     * untouched.
     */
    public String getDescrizione(int index) {
        return Utils.substring(Utils.fixStringSf20(descrizione.trim()), index);
    }

    public int getNumerazione() {
        return numerazione;
    }

    public void setNumerazione(int numerazione) {
        this.numerazione = numerazione;
    }

    public EliminaCode getEliminaCode() {
        return eliminaCode;
    }

    public void setEliminaCode(EliminaCode eliminaCode) {
        this.eliminaCode = eliminaCode;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
        this.totale = current + attesa;
    }

    public int getTotale() {
        return totale;
    }

    public int getAttesa() {
        return attesa;
    }

    public void setAttesa(int attesa) {
        this.attesa = attesa;
        this.totale = current + attesa;
    }

    /**
     * "total" carries numerazione, not totale. "maxCounter" is recomputed from current + attesa
     * instead of read from totale, so it is right even before any setter ran. Color fields are
     * always empty and restartCoda is always 0. An exception is printed and the partly filled
     * object is still returned.
     */
    public JSONObject toJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", descrizione);
            obj.put("color", "");
            obj.put("foreground", "");
            obj.put("current", current);
            obj.put("total", numerazione);
            obj.put("maxCounter", current + attesa);
            obj.put("restartCoda", 0);
            obj.put("remaining", attesa);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }
}
