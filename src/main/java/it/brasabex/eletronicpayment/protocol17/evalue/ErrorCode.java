package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * Error of a command, from the state that EletronicProtocol ends in (its Esito codes).
 */
public enum ErrorCode {
    NONE(2, ""),
    ERR_INVIO(3, "Errore nell'invio del comando al POS"),
    ERR_RISPOSTA(4, "Errore nella lettura della risposta del POS"),
    ERR_NAK(5, "Comando rifiutato dal POS"),
    ERR_CONNESSIONE(7, "Connessione al POS non riuscita"),
    ERR_GENERIC(9, "Operazione non riuscita"),
    ANNULLATA(10, "Operazione annullata"),
    NEGATA(11, "Operazione negata"),
    TIMEOUT(1, "Il POS non ha risposto in tempo");

    private final int stato;
    private final String descrizione;

    ErrorCode(int stato, String descrizione) {
        this.stato = stato;
        this.descrizione = descrizione;
    }

    public String getDescrizione() {
        return descrizione;
    }

    /**
     * The error for a state of EletronicProtocol.getStatoDev(); a state not listed is a generic error.
     */
    public static ErrorCode fromStato(int stato) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.stato == stato) {
                return errorCode;
            }
        }
        return ERR_GENERIC;
    }
}
