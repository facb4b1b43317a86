package it.brasabex.mobipos.models.estore;

import java.io.Serializable;

/**
 * What online orders share (digital menu, e-store, Deliverect): id, state, kind and flag, and the
 * number shown to the customer.
 */
public abstract class AbstractOrdine implements Serializable {
    private long id;
    private int stato;
    private int tipo;
    private int flag;
    private int displayId;

    protected AbstractOrdine() {
    }

    public AbstractOrdine(long id, int stato, int tipo, int flag) {
        this.id = id;
        this.stato = stato;
        this.tipo = tipo;
        this.flag = flag;
    }

    public long getId() {
        return id;
    }

    public int getStato() {
        return stato;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getTipo() {
        return tipo;
    }

    public int getFlag() {
        return flag;
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }
}
