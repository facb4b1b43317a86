package it.brasabex.mobipos.evalue;


public enum OpCashierType {

    ALTRO, PRECONTO, COMANDA, SCONTRINO_FATT;
}
