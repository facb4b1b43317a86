package it.brasabex.mobipos.evalue;


/**
 * Sezioni di configurazione della stampante Axon: SF20Printer.readConfiguration sceglie il comando
 * di lettura dall'ordine di questi valori.
 */
public enum AxonOpType {

    IVA, INTESTAZIONE, PIE, PAGAMENTI, REPARATI, PARAMETRIS, LOGO;
}
