package it.brasabex.serializable;

import java.io.Serializable;

/**
 * Whether a bill of another till is open, as that till answers a StatusSharedBillRequest.
 */
public class ItemStatusContoSrz implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int idConto;
    private final boolean opened;

    public ItemStatusContoSrz(int idConto, boolean opened) {
        this.idConto = idConto;
        this.opened = opened;
    }

    public int getIdConto() {
        return idConto;
    }

    public boolean isOpened() {
        return opened;
    }
}
