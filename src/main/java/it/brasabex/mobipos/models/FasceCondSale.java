package it.brasabex.mobipos.models;

import java.util.Date;

/**
 * A time band in which a till shares its rooms with the other tills (through the recovery node);
 * outside every band it works on its own tables.
 */
public class FasceCondSale {
    private final Date dataInizio;
    private final Date dataFine;

    public FasceCondSale(Date dataInizio, Date dataFine) {
        this.dataInizio = dataInizio;
        this.dataFine = dataFine;
    }

    public Date getDataInizio() {
        return dataInizio;
    }

    public Date getDataFine() {
        return dataFine;
    }
}
