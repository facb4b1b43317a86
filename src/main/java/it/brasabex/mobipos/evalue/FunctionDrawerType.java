/*
 * A fixed set of three named choices, with no values or methods.
 */
package it.brasabex.mobipos.evalue;


public enum FunctionDrawerType {

    APRI_CASSETTO, TUTTE_OPERAZIONI, IMPORTO_NEGATIVO_VENDITA;
}
