/*
 * Three filter constants, ALL, NONINCONTO and INCONTO, with no fields or methods.
 */
package it.brasabex.mobipos.evalue;

public enum FilterMovTavolo {
    ALL,
    NONINCONTO,
    INCONTO
}
