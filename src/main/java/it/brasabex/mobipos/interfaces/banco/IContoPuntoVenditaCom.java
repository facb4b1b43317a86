package it.brasabex.mobipos.interfaces.banco;

import it.brasabex.mobipos.models.ContiPuntoVendita;

/**
 * Result of a request about a bill of the shop (recalled or shared between tills).
 */
public interface IContoPuntoVenditaCom {
    void successCom(ContiPuntoVendita contoPuntoVendita);

    void errorComm(int code, String message);
}
