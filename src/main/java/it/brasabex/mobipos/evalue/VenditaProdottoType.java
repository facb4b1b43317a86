package it.brasabex.mobipos.evalue;

/**
 * How a product is sold: at its list price, by weight or at a free price; the stored value is the ordinal.
 */
public enum VenditaProdottoType {
    LISTINO, PESO, LIBERO;

    public static VenditaProdottoType fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : LIBERO;
    }
}
