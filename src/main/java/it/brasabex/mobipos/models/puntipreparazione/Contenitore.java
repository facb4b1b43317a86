package it.brasabex.mobipos.models.puntipreparazione;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

import it.brasabex.mobipos.evalue.StatoPreparazioneType;

/**
 * A container prepared at a preparation point, known by its barcode. Its body (the rows) is read
 * from the container's file; moving it into a sale changes its state and remembers the old one.
 */
public class Contenitore {

    private final long id;
    private final String barcode;
    private final String descrizione;
    private StatoPreparazioneType stato;
    private final StatoPreparazioneType oldStato;
    private final ArrayList<Riga> corpo = new ArrayList<>();

    public Contenitore(long id, String barcode, String descrizione, StatoPreparazioneType stato) {
        this.id = id;
        this.barcode = barcode;
        this.descrizione = descrizione;
        this.stato = stato;
        this.oldStato = stato;
    }

    public long getId() {
        return id;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public StatoPreparazioneType getStato() {
        return stato;
    }

    public void setStato(StatoPreparazioneType stato) {
        this.stato = stato;
    }

    public StatoPreparazioneType getOldStato() {
        return oldStato;
    }

    public ArrayList<Riga> getCorpo() {
        return corpo;
    }

    public void addAllRighe(JSONArray righe) throws JSONException {
        for (int i = 0; i < righe.length(); i++)
            corpo.add(new Riga(righe.getJSONObject(i)));
    }
}
