package it.brasabex.mobipos.evalue;

/**
 * Service kind of an order ticket; the value is what kitchen monitors receive as tipoServizio.
 */
public enum ServizioTipo {
    MANGIAQUI, ASPORTO;

    public int getValue() {
        return ordinal();
    }

    public static ServizioTipo getTipo(int value) {
        for (ServizioTipo t : values()) {
            if (t.getValue() == value) return t;
        }
        return MANGIAQUI;
    }
}
