package it.brasabex.mobipos.evalue;


public enum AxonOpType {

    PAGAMENTI, INTESTAZIONE, PIE;
}
