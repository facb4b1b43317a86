package it.brasabex.mobipos.interfaces.cards;

import java.util.ArrayList;

import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;

/**
 * Elenco delle gift card o prepagate caricate dal web service, o l'errore della richiesta.
 */
public interface IListCards {
    void completeOperation(ArrayList<PayedCardBasic> cards, int totalRow);

    void errorResponse(int code, String message);
}
