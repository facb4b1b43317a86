/*
 * Holds a comment with a fixed id and text and a selected flag that can change.
 */
package it.brasabex.mobipos.models;

/**
 * A kitchen comment that can be added under a table row.
 */
public class Commento {

    private final long id;
    private final String descrizione;
    /**
     * The only mutable field. setSelected changes it in place, so every holder of the same
     * instance sees the new state.
     */
    private boolean selected;

    public Commento(long id, String descrizione, boolean selected) {
        this.id = id;
        this.descrizione = descrizione;
        this.selected = selected;
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
