package it.brasabex.messages.conti;

import java.io.Serializable;

/**
 * Asks another till (by socket) for the rows of one of its bills. reqRow and reqTotal, when
 * above 0, are the row count and total the asking till expects; the answer is DIFFERENT_DATA when
 * they do not match.
 */
public class SharedBillRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int idPuntoCassa;
    private final int idConto;
    private final int reqRow;
    private final double reqTotal;

    public SharedBillRequest(int idPuntoCassa, int idConto, int reqRow, double reqTotal) {
        this.idPuntoCassa = idPuntoCassa;
        this.idConto = idConto;
        this.reqRow = reqRow;
        this.reqTotal = reqTotal;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public int getIdConto() {
        return idConto;
    }

    public int getReqRow() {
        return reqRow;
    }

    public double getReqTotal() {
        return reqTotal;
    }
}
