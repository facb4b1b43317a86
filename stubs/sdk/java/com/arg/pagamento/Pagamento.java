package com.arg.pagamento;

import android.content.Context;

/**
 * Stand-in for the Argentea payment terminal SDK (com.arg.pagamento.Pagamento), which no registry
 * serves. It holds only the calls that MobiPOS makes, and no terminal answers them: every call
 * writes a KO reply, in the field layout that its caller reads, and the calls that return a
 * result return 0 (not done).
 */
public final class Pagamento {
    private static final String NON_DISPONIBILE = "Terminale Argentea non disponibile";

    private Pagamento() {
    }

    /** Card payment: reply fields ";" 2 cancel flag, 3 status, 4 message, 5 receipt. */
    public static void pagamentoPlus(long importoCentesimi, String[] riferimento, String[] risposta, Context context) {
        risposta[0] = "0;0;KO;KO;" + NON_DISPONIBILE + ";\n";
    }

    /** Meal voucher payment: reply fields ";" 0 status, 1 message. */
    public static void paymentBPE(long importoCentesimi, String[] riferimento, String[] risposta) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
    }

    /** Wallet payment: reply fields "-" 0 status, 1 message, 2 transaction id, 4 receipt. */
    public static void PagamentoADV(int tipoPagamento, long importoCentesimi, String[] customerID, String[] additionalData,
                                    String[] logicalID, String[] risposta) {
        risposta[0] = "KO-" + NON_DISPONIBILE + "---\n";
    }

    public static void PagamentoADVGetResult(int tipoPagamento, long importoCentesimi, String[] customerID, String[] additionalData,
                                             String transactionId, String[] risposta) {
        risposta[0] = "KO-" + NON_DISPONIBILE + "---\n";
    }

    /** Terminal closing: reply fields ";" 0 number of terminals closed, then six fields each. */
    public static void chiusura(String[] risposta, Context context) {
        risposta[0] = "0;KO;" + NON_DISPONIBILE;
    }

    /** Meal voucher closing: reply fields ";" 0 status, 1 message, 3 receipt. */
    public static void chiusuraBPE(String[] risposta) {
        risposta[0] = "KO;" + NON_DISPONIBILE + ";;\n";
    }

    /** Meal voucher balance: reply fields ";" 0 status. */
    public static void balanceBPE(String[] risposta) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
    }

    public static long riallineamentoDBPV2(long tipo, String codice, String richiesta, String[] risposta, String rupp) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
        return 0;
    }

    public static long openTicketBC(int progressivo, String codiceScontrino, String codiceTerminale, String[] risposta) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
        return 0;
    }

    public static long dematerializazioneBP(String chiamata, String[] risposta, int progressivo) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
        return 0;
    }

    public static long closeTicketBC(int progressivo, String codiceScontrino, String codiceTerminale, String[] risposta) {
        risposta[0] = "KO;" + NON_DISPONIBILE;
        return 0;
    }
}
