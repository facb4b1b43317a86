package it.brasabex.mobipos.interfaces;

import android.content.Context;

import it.brasabex.mobipos.models.Causale;

public interface IFiscalOp {
    void commandoToFiscal(String operation, String mod, String testo1, Causale causale);

    /** Where the cash-operation dialog opens. */
    Context getContext();

    /** True when only a withdrawal may be entered (a withdrawal paid from the bill). */
    default boolean isOnlyPrelievo() {
        return false;
    }
}
