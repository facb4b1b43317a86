package it.brasabex.mobipos.models.estore;

import java.io.Serializable;

/**
 * One entry of the online orders' filter: its code and the text shown for it.
 */
public class OrderStatus implements Serializable {
    private final int id;
    private final String descrizione;

    public OrderStatus(int id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    @Override
    public String toString() {
        return descrizione;
    }
}
