package it.brasabex.mobipos.evalue;


public enum OpCashierType {

    ALTRO, PRECONTO, COMANDA, SCONTRINO_FATT;

    /** The operation's name, as the log shows it. */
    public String getOp() {
        return name();
    }
}
