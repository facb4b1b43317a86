package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import org.json.JSONObject;

/**
 * Una vendita letta dal cloud (movimenti di una fidelity card): cassa e cassiere per nome, data e
 * ora, numero, pezzi, totale e la sala e il tavolo su cui è stata fatta (0 al banco).
 */
public class MovVenbanOnline implements java.io.Serializable {

    private final String puntoCassa;
    private final String cassiere;
    private final String data;
    private final String ora;
    private final long numero;
    private final double pezzi;
    private final double totale;
    private final int idSala;
    private final int idTavolo;

    public MovVenbanOnline(JSONObject o) {
        this.puntoCassa = o.optString("puntoCassa");
        this.cassiere = o.optString("cassiere");
        this.data = o.optString("data");
        this.ora = o.optString("ora");
        this.numero = o.optLong("numero");
        this.pezzi = o.optDouble("pezzi", 0);
        this.totale = o.optDouble("totale", 0);
        this.idSala = o.optInt("idSala");
        this.idTavolo = o.optInt("idTavolo");
    }

    public String getPuntoCassa() {
        return puntoCassa;
    }

    public String getCassiere() {
        return cassiere;
    }

    public String getData() {
        return data;
    }

    public String getOra() {
        return ora;
    }

    public long getNumero() {
        return numero;
    }

    public double getPezzi() {
        return pezzi;
    }

    public double getTotale() {
        return totale;
    }

    /**
     * "Sala - Tavolo" con i nomi di questa cassa; vuoto per una vendita al banco.
     */
    public String getSalaTav(Context context) {
        if (idTavolo == 0)
            return "";
        DBHandler dbHandler = DBHandler.getInstance(context);
        Sala sala = dbHandler.getSalaById(idSala);
        Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
        return (sala != null ? sala.getDescrizione() : String.valueOf(idSala)) + " - " + (tavolo != null ? tavolo.getDescrizione() : String.valueOf(idTavolo));
    }
}
