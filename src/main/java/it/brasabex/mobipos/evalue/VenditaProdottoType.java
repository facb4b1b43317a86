package it.brasabex.mobipos.evalue;

/**
 * How a product is sold: by weight or freely; the stored value is the ordinal.
 */
public enum VenditaProdottoType {
    PESO, LIBERO;

    public static VenditaProdottoType fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : LIBERO;
    }
}
