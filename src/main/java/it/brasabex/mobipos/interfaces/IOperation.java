package it.brasabex.mobipos.interfaces;

/**
 * Esito di un'operazione: codice (0 = completata) e messaggio.
 */
public interface IOperation {
    void completeOperation(int code, String message);
}
