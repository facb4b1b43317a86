package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.models.anagrafica.Cliente;

/**
 * Interfaccia per la gestione dell'aggiornamento del cliente su altri controller
 */
public interface IChangeCustomer {
    /**
     * Metodo per la gestione del cambio cliente
     */
    void updateCustomer(Cliente cliente);
}
