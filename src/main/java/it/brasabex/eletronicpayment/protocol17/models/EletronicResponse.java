/*
 * Immutable result of one protocol 17 command. PagamentoElettronic17.attendiRisposta builds it
 * once EletronicProtocol leaves the running state or the wait runs out. Status and error code come
 * from the same final state: COMPLETE goes only with ErrorCode.NONE, and every other code gives
 * COMPLETWERR.
 */
package it.brasabex.eletronicpayment.protocol17.models;

import it.brasabex.eletronicpayment.protocol17.evalue.ErrorCode;
import it.brasabex.eletronicpayment.protocol17.evalue.OperationCode;
import it.brasabex.eletronicpayment.protocol17.evalue.TranctionStatus;

/**
 * What the terminal answered to a command: the outcome, the error, the answer as text
 * ("ESITO: ok|DATA: ...|") and the receipt that the terminal sent for printing.
 */
public class EletronicResponse {
    private final TranctionStatus status;
    private final OperationCode operationCode;
    private final ErrorCode errorCode;
    /**
     * Holds the ErrorCode's description, which is "" for NONE, so a successful command carries an
     * empty error text.
     */
    private final String errTransazione;
    private final String ripostaTxt;
    /**
     * The receipt text as EletronicProtocol.getScontrinoDev returned it, with no changes.
     */
    private final String ricevutaPOS;
    /**
     * This field and numeroOperazione are cut out of ripostaTxt from its "STAN" and "NUMERO
     * OPERAZIONE" fields. Each is "" when the answer lacks that field.
     */
    private final String stan;
    private final String numeroOperazione;

    public EletronicResponse(TranctionStatus status, OperationCode operationCode, ErrorCode errorCode, String errTransazione,
                             String ripostaTxt, String ricevutaPOS, String stan, String numeroOperazione) {
        this.status = status;
        this.operationCode = operationCode;
        this.errorCode = errorCode;
        this.errTransazione = errTransazione;
        this.ripostaTxt = ripostaTxt;
        this.ricevutaPOS = ricevutaPOS;
        this.stan = stan;
        this.numeroOperazione = numeroOperazione;
    }

    public TranctionStatus getStatus() {
        return status;
    }

    public OperationCode getOperationCode() {
        return operationCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrTransazione() {
        return errTransazione;
    }

    public String getRipostaTxt() {
        return ripostaTxt;
    }

    public String getRicevutaPOS() {
        return ricevutaPOS;
    }

    public String getStan() {
        return stan;
    }

    public String getNumeroOperazione() {
        return numeroOperazione;
    }
}
