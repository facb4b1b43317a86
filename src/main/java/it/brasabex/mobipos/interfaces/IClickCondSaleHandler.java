package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;

import java.util.HashMap;

/**
 * Esito della comunicazione con le altre casse della sala.
 */
public interface IClickCondSaleHandler {
    void completeOperation(HashMap<PuntoCassa, StatoComunicazioneSale> status);

    void errorOperation(String message);
}
