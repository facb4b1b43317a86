/*
 * Wraps a Variante together with an ExtraType, a negative flag and a selection state. Description,
 * amount, custom flag and id are read through the wrapped Variante on each call, so a null extra
 * makes these getters throw NullPointerException. Both constructors start the selection state at
 * UNCHECK, and it is the only field that can change afterwards.
 */
package it.brasabex.mobipos.models.extra;

import it.brasabex.mobipos.evalue.ExtraType;

public class VariantiIngredienti {

    private final Variante extra;
    private final ExtraType type;
    private final boolean negativa;
    protected CheckType checkType;

    /**
     * The sign maps to negative only when segno is 1; any other value is positive. The type is
     * resolved through ExtraType.fromVal.
     */
    public VariantiIngredienti(Variante extra, int segno, int idTipo) {
        this.extra = extra;
        this.type = ExtraType.fromVal(idTipo);
        this.negativa = segno == 1;
        this.checkType = CheckType.UNCHECK;
    }

    public VariantiIngredienti(Variante extra, boolean negativa, int idTipo) {
        this.extra = extra;
        this.type = ExtraType.fromVal(idTipo);
        this.negativa = negativa;
        this.checkType = CheckType.UNCHECK;
    }

    public String getDescrizione() {
        return getExtra().getDescrizione();
    }

    public double getImporto() {
        return getExtra().getImporto();
    }

    public boolean isPersonalizzata() {
        return getExtra().isPersonalizzata();
    }

    public long getId() {
        return getExtra().getId();
    }

    public Variante getExtra() {
        return extra;
    }

    public ExtraType getType() {
        return type;
    }

    public boolean isNegativa() {
        return negativa;
    }

    public CheckType getCheckType() {
        return checkType;
    }

    public void setCheckType(CheckType checkType) {
        this.checkType = checkType;
    }

    /**
     * UNCHECK is the starting state, and POSITIVE and NEGATIVE are set only through setCheckType.
     */
    public enum CheckType {UNCHECK, POSITIVE, NEGATIVE}
}
