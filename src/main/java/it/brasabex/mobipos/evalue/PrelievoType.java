package it.brasabex.mobipos.evalue;

/**
 * How a withdrawal from the drawer is prepared: by an amount, or by the banknotes or the coins
 * chosen one by one, as the drawer libraries offer them.
 */
public enum PrelievoType {
    IMPORTO, BANCONOTE, MONETE
}
