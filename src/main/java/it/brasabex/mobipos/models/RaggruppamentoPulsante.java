package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.R;

/**
 * Category button of the counter screen (raggruppamento pulsanti). The tree of categories is read
 * per price list; a button template of BOOKMARKS marks the favourites category.
 */
public class RaggruppamentoPulsante {

    /**
     * Id of the favourites category, which lists the products shown as favourites.
     */
    public static final int ID_PREFERITI = -11;

    private final int id;
    private final int idPadre;
    private final String descrizione;
    private final String buttonTemplate;
    private final String colore;
    private final int ordinamento;

    public RaggruppamentoPulsante(int id, int idPadre, String descrizione, String buttonTemplate, String colore, int ordinamento) {
        this.id = id;
        this.idPadre = idPadre;
        this.descrizione = descrizione;
        this.buttonTemplate = buttonTemplate;
        this.colore = colore;
        this.ordinamento = ordinamento;
    }

    /**
     * The favourites category, put first among the categories when the till shows favourites.
     */
    public static RaggruppamentoPulsante Preferiti(Context context) {
        return new RaggruppamentoPulsante(ID_PREFERITI, 0, context.getString(R.string.preferiti), "BOOKMARKS", "", 0);
    }

    public int getId() {
        return id;
    }

    public int getIdPadre() {
        return idPadre;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getButtonTemplate() {
        return buttonTemplate == null ? "" : buttonTemplate;
    }

    public String getColore() {
        return colore;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    @Override
    public String toString() {
        return descrizione;
    }
}
