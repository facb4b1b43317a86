/*
 * Holds one online order waiting for its digital receipt. The order id and cloud order type are
 * fixed at construction, while the last error message can be replaced through setMessage.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;

/**
 * Ordine online in coda per l'emissione dello scontrino digitale, con l'ultimo errore avuto.
 */
public class OrdineCodaScDig {
    private final long idOrdine;
    private final TipoOrdineCloud tipo;
    private String message;

    public OrdineCodaScDig(long idOrdine, TipoOrdineCloud tipo) {
        this.idOrdine = idOrdine;
        this.tipo = tipo;
        // Starts as an empty string, not null, so the message can be read before any error is
        // recorded.
        this.message = "";
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public TipoOrdineCloud getTipo() {
        return tipo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
