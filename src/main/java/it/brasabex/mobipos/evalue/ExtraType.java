package it.brasabex.mobipos.evalue;

/**
 * Kind of a product extra; the value is the stored id_tipo (1 variant, 2 ingredient, 3 both: it
 * may be added or taken away, 4 a custom variant of the till).
 */
public enum ExtraType {
    VARIANTE(1), INGREDIENTE(2), ALL(3), PERSONALIZZATA(4);

    private final int val;

    ExtraType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    public static ExtraType fromVal(int val) {
        for (ExtraType t : values()) {
            if (t.val == val) return t;
        }
        return VARIANTE;
    }
}
