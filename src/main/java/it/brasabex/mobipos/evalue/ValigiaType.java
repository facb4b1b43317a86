/*
 * A fixed set of three named choices, with no values or methods.
 */
package it.brasabex.mobipos.evalue;


public enum ValigiaType {

    NESSUNA, BANCONOTE, MONETE;
}
