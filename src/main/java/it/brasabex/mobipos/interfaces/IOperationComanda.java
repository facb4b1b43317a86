package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.printers.ComandaResponse;

/**
 * An order-ticket job (a ticket or a turn to print) that completes with the printers' response.
 */
public interface IOperationComanda {
    void completeOperation(ComandaResponse response);
}
