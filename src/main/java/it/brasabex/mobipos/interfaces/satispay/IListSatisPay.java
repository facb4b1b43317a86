package it.brasabex.mobipos.interfaces.satispay;

import it.brasabex.mobipos.epayments.satispay.SatispayItem;

import java.util.ArrayList;

/**
 * Esito del caricamento di una pagina di pagamenti Satispay: la lista (e se ce ne sono altre) o
 * il codice e il messaggio d'errore.
 */
public interface IListSatisPay {
    void completeOperation(ArrayList<SatispayItem> items, boolean hasMore);

    void errorResponse(int code, String message);
}
