package it.brasabex.messages.operatori;

import java.io.Serializable;

/**
 * Asks another till (by socket, OperatoriService) for the open bills of a cashier, to move them
 * to the asking till.
 */
public class GestioneOperatoriRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int reqCassiere;

    public GestioneOperatoriRequest(int reqCassiere) {
        this.reqCassiere = reqCassiere;
    }

    public int getReqCassiere() {
        return reqCassiere;
    }
}
