/*
 * Three filter values; ALL is declared first, so its ordinal is 0.
 */
package it.brasabex.mobipos.evalue;

public enum FilterTotaleTavolo {
    ALL,
    NONINCONTO,
    INCONTO;
}
