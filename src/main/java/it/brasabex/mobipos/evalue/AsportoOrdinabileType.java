package it.brasabex.mobipos.evalue;


public enum AsportoOrdinabileType {

    PRODOTTI_PRODUZIONE;
}
