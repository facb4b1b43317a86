/*
 * Immutable base: the id and description are fixed in the constructor and have no setters, so
 * subclasses only add their own data.
 */
package it.brasabex.mobipos.models.extra;

import java.io.Serializable;

/**
 * What variants and ingredients share: id and description.
 */
public abstract class ExtraAbstract implements Serializable {
    private final long id;
    private final String descrizione;

    public ExtraAbstract(long id, String descrizione) {
        this.id = id;
        this.descrizione = descrizione;
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
