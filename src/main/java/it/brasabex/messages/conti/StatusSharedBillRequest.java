package it.brasabex.messages.conti;

import java.io.Serializable;

/**
 * Asks another till (by socket) which of its bills are open.
 */
public class StatusSharedBillRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int idPuntoCassa;

    public StatusSharedBillRequest(int idPuntoCassa) {
        this.idPuntoCassa = idPuntoCassa;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }
}
