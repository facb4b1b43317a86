/*
 * Links an idListino and a set of idSale under one id. The idSale come either as a list or as a
 * comma-separated string that is parsed into one.
 */
package it.brasabex.mobipos.models;

import it.brasabex.utilslibrary.DateController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PianificazioneListini {

    public static final SimpleDateFormat formatOre = DateController.getInternationalPatterHour();
    private final long id;
    private final long idListino;
    private final String descrizione;
    private final ArrayList<Long> idSale;

    public PianificazioneListini(long id, long idListino, String descrizione, ArrayList<Long> idSale) {
        this.id = id;
        this.idListino = idListino;
        this.descrizione = descrizione;
        this.idSale = idSale;
    }

    public PianificazioneListini(long id, long idListino, String descrizione, String idSale) {
        this(id, idListino, descrizione, traduceStringToInteger(idSale));
    }

    private static ArrayList<Long> traduceStringToInteger(String sale) {
        ArrayList<Long> out = new ArrayList<>();
        // Parses "1,2,3" into [1, 2, 3]. Pieces are not trimmed, so "1, 2" throws
        // NumberFormatException, as does an empty or non-numeric piece; a null string throws
        // NullPointerException.
        String[] saleSplit = sale.split(",");
        for (String sal : saleSplit) {
            out.add(Long.parseLong(sal));
        }
        return out;
    }

    public long getId() {
        return id;
    }

    public long getIdListino() {
        return idListino;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * Returns the list passed to the constructor, not a copy, so a change made through any holder
     * shows here.
     */
    public ArrayList<Long> getIdSale() {
        return idSale;
    }
}
