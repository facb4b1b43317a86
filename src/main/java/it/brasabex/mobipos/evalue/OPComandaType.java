package it.brasabex.mobipos.evalue;

import android.content.Context;

import it.brasabex.mobipos.R;

/**
 * Operations sent to the kitchen printers (comande), each with the message shown when it is done
 * and the one shown when there was nothing to print.
 */
public enum OPComandaType {
    SENDCOMANDA(R.string.opComandaSend, R.string.opComandaSendOk, R.string.opComandaSendNone),
    CANCELMOV(R.string.opComandaCancelMov, R.string.opComandaCancelMovOk, R.string.opComandaCancelMovNone),
    CANCELCOMANDA(R.string.opComandaCancel, R.string.opComandaCancelOk, R.string.opComandaCancelNone),
    CANCELALLCONTI(R.string.opComandaCancelConti, R.string.opComandaCancelContiOk, R.string.opComandaCancelContiNone),
    AVANZATURNO(R.string.opComandaTurno, R.string.opComandaTurnoOk, R.string.opComandaTurnoNone),
    PRINTTURNO(R.string.opComandaPrintTurno, R.string.opComandaPrintTurnoOk, R.string.opComandaPrintTurnoNone);

    private final int title;
    private final int successMessage;
    private final int notFoundMessage;

    OPComandaType(int title, int successMessage, int notFoundMessage) {
        this.title = title;
        this.successMessage = successMessage;
        this.notFoundMessage = notFoundMessage;
    }

    /**
     * Name of the operation, shown in the title of its error dialog.
     */
    public int getTitle() {
        return title;
    }

    public String getSuccessMessage(Context context) {
        return context.getString(successMessage);
    }

    public String getNotFoundMessage(Context context) {
        return context.getString(notFoundMessage);
    }
}
