/*
 * Shared constants for the cash-device protocol: the command prefixes that PagAmico puts before
 * amounts, counts or terminal IDs, the reply markers, and the result codes that parsed replies are
 * compared against.
 */
package it.brasabex.pagaamicolibrary.protocol;

public interface DefinationProtocol {

    // Rx AMICO

    String RSP_INCASSO_PROGRESS = "p";
    String RSP_ERROR = "ER";

    // result codes
    int STD_SUCCESS = 0;
    int STD_FINISCH = 1;
    /**
     * Result of an intermediate reply; the read loops in PagAmico keep reading packets while a
     * parsed reply carries this value.
     */
    int STD_PROGRESS = 10;
    int STD_ERROR = -1;


    // TX AMICO

    String CMD_INCASSO = "IN";
    String CMD_INCASSOPOS = "PO";
    String CMD_FONDO_BANCONOTE = "R2";
    String CMD_FONDO_MONETE = "R3";
    String CMD_ANNULLO = "AN";
    String CMD_PAGAMENTO = "PA";
    String CMD_RICARICA_BANCONOTE = "RB";
    String CMD_RICARICA_MONETE = "RM";
    String CMD_SITUAZIONE = "ST";
    String CMD_RIAVVIA = "RI";
    String CMD_COMPLETE_INCASSO = "CM";
    String CMD_STOP_INSERIMENTO="FR";


    String CMD_PAGAMENTO_BANCONOTE = "PB";
    String CMD_PAGAMENTO_BANCONOTE_NEW = "P2";

    String CMD_PAGAMENTO_MONETE = "PM";


    String CMD_AGGIORNA_FONDO_CASSA = "AF";

    String CMD_PULISCI_SCHERMO = "CL";

    String CMD_TRASFERISCI_BANCONOTE = "MB";

    String CMD_TRASFERISCI_BANCONOTE_NEW = "M2";


    String CMD_AZZERA_BANCONOTE = "AZ2";

    String CMD_AZZERA_BTA = "BT";


}
