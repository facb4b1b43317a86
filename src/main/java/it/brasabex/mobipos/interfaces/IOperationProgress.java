package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;

/**
 * Esito di un'operazione con il dialog di attesa ancora aperto: codice (0 = completata) e messaggio.
 */
public interface IOperationProgress {
    void completeOperation(CustomProgressDialog pd, int code, String message);
}
