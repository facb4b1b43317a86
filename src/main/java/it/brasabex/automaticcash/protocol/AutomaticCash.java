/*
 * Drives a cash machine through a request/response protocol addressed by an IP string. Each public
 * method creates a fresh AutomatiCashProtocol for the stored ip, sends the toString() of a request
 * model and wraps the reply string in a response model. Single-step commands make one round trip.
 * Payment, dispensing, deposit and emptying first send a start request and return at once if its
 * req_status is 2; otherwise they poll, sleeping between polls, until the poll response is no
 * longer in progress. Payment and deposit report progress to caller-supplied IPayment or
 * IVersamento callbacks.
 */
package it.brasabex.automaticcash.protocol;

import it.brasabex.automaticcash.protocol.acdenomination.ACDenomination;
import it.brasabex.automaticcash.protocol.interfaces.IPayment;
import it.brasabex.automaticcash.protocol.interfaces.IVersamento;
import it.brasabex.automaticcash.protocol.models.evalue.StatoPagamento;
import it.brasabex.automaticcash.protocol.models.request.AcReqCancellaStacker;
import it.brasabex.automaticcash.protocol.models.request.AcReqLogOut;
import it.brasabex.automaticcash.protocol.models.request.AcReqLogin;
import it.brasabex.automaticcash.protocol.models.request.AcReqPagamentoAnnulla;
import it.brasabex.automaticcash.protocol.models.request.AcReqPagamentoStart;
import it.brasabex.automaticcash.protocol.models.request.AcReqPrelievoStart;
import it.brasabex.automaticcash.protocol.models.request.AcReqSblocca;
import it.brasabex.automaticcash.protocol.models.request.AcReqStato;
import it.brasabex.automaticcash.protocol.models.request.AcReqStopMachine;
import it.brasabex.automaticcash.protocol.models.request.AcReqSvuotaBanconote;
import it.brasabex.automaticcash.protocol.models.request.AcReqSvuotaMonete;
import it.brasabex.automaticcash.protocol.models.request.AcReqVersamentoStart;
import it.brasabex.automaticcash.protocol.models.request.AcReqVersamentoStop;
import it.brasabex.automaticcash.protocol.models.request.AcReqVersione;
import it.brasabex.automaticcash.protocol.models.request.polling.AcReqPagamentoPoll;
import it.brasabex.automaticcash.protocol.models.request.polling.AcReqPrelievoPoll;
import it.brasabex.automaticcash.protocol.models.request.polling.AcReqSvuotamentoPoll;
import it.brasabex.automaticcash.protocol.models.request.polling.AcReqVersamentoPoll;
import it.brasabex.automaticcash.protocol.models.response.ACBasicResponse;
import it.brasabex.automaticcash.protocol.models.response.AcResPagamentoAnnulla;
import it.brasabex.automaticcash.protocol.models.response.AcResPagamentoStart;
import it.brasabex.automaticcash.protocol.models.response.AcResPrelievoStart;
import it.brasabex.automaticcash.protocol.models.response.AcResStato;
import it.brasabex.automaticcash.protocol.models.response.AcResVersione;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResPagamentoPoll;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResPrelievoPoll;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResSvuotamentoPoll;
import it.brasabex.automaticcash.protocol.models.response.polling.AcResVersamentoPoll;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONException;

public class AutomaticCash {

    /**
     * This is the only state the class keeps; every method builds its own protocol object from it,
     * so no protocol object outlives a single call.
     */
    private final String ip;

    public AutomaticCash(String valueIP) {
        this.ip = valueIP;
    }

    /**
     * Runs a full payment: start, a StartPagamento callback with the operation id, then a poll
     * every 500 ms that reports the inserted amount through UpdatePagamento while the machine
     * reports the payment as in progress. Returns the start response on status 2, the last poll
     * response on a normal end, or a cancel response if anything in the try throws.
     */
    public ACBasicResponse pagamento(double importo, String nome_cassetto, IPayment payment) throws JSONException, InterruptedException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String p = acp.sendData(new AcReqPagamentoStart(nome_cassetto, importo).toString());
        AcResPagamentoStart m = new AcResPagamentoStart(p);
        // Stays empty until the start response yields an id, so the cancel in the catch block is
        // still sent if a step before the id is read fails.
        String id = "";
        try {
            // 2 equals ACParam.NACK; the start response is returned as it is and no callback is
            // made.
            if (m.getReq_status() == 2) {
                return m;
            }
            id = m.getId();
            payment.StartPagamento(id);
            Thread.sleep(500);
            String m1 = acp.sendData(new AcReqPagamentoPoll(nome_cassetto, id).toString());
            AcResPagamentoPoll cm = new AcResPagamentoPoll(m1);
            // Each pass reports the amount from the poll fetched in the previous pass, then sleeps
            // and fetches the next one.
            while (cm.isInCorso()) {
                payment.UpdatePagamento(cm.getDettaglioPagamento().getImportoIserito());
                Thread.sleep(500);
                // On NOTCOMPLED a cancel with code 1 is sent and its reply ignored; polling then
                // continues, so the loop ends only when the machine itself stops reporting the
                // payment as in progress.
                if (cm.getDettaglioPagamento().getStato() == StatoPagamento.NOTCOMPLED) {
                    acp.sendData(new AcReqPagamentoAnnulla(nome_cassetto, id, 1).toString());
                    Thread.sleep(500);
                }
                p = acp.sendData(new AcReqPagamentoPoll(nome_cassetto, id).toString());
                cm = new AcResPagamentoPoll(p);
            }
            return cm;
        } catch (Exception e) {
            e.printStackTrace();
            Thread.sleep(500);
            // Code 2 is also the default of the two-argument annullaPagamento.
            p = acp.sendData(new AcReqPagamentoAnnulla(nome_cassetto, id, 2).toString());
            return new AcResPagamentoAnnulla(p);
        }
    }

    public AcResPagamentoAnnulla annullaPagamento(String nome_cassetto, String id_operazione, int codice_annulla) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String p = acp.sendData(new AcReqPagamentoAnnulla(nome_cassetto, id_operazione, codice_annulla).toString());
        return new AcResPagamentoAnnulla(p);
    }

    /**
     * Fixes the cancel code at 2.
     */
    public AcResPagamentoAnnulla annullaPagamento(String nome_cassetto, String id_operazione) throws JSONException {
        return annullaPagamento(nome_cassetto, id_operazione, 2);
    }

    public AcResStato statoCassetto(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String p = acp.sendData(new AcReqStato(nome_cassetto).toString());
        AcResStato m = new AcResStato(p);
        return m;
    }

    /**
     * Dispenses one denomination. The amount sent is value times pieces divided by 100, rounded
     * half-up to two places: value 500 with 3 pieces gives 15.0, and value 20 with 7 pieces gives
     * 1.4. Returns the start response on status 2 or on any exception after the start; otherwise
     * it returns the last poll, which is no longer in progress.
     */
    private ACBasicResponse prelievo(AutomatiCashProtocol acp, ACDenomination ab, String nome_cassetto) throws JSONException {
        double v = Precision.round((ab.getValue() * ab.getPiece()) / 100.0, 2, BigDecimal.ROUND_HALF_UP);
        // Values of 500 and above are labelled as notes and lower ones as coins: 500 gives
        // "banconota_500" and 200 gives "monete_200".
        String aa = ab.getValue() >= 500 ? "banconota_" + ab.getValue() : "monete_" + ab.getValue();
        String p = acp.sendData(new AcReqPrelievoStart(nome_cassetto, v, aa).toString());
        AcResPrelievoStart m = new AcResPrelievoStart(p);
        try {
            if (m.getReq_status() == 2) {
                return m;
            }
            String id = m.getId();
            // The first poll comes 1.5 s after the start; later polls are 1.1 s apart.
            Thread.sleep(1500);
            p = acp.sendData(new AcReqPrelievoPoll(nome_cassetto, id).toString());
            AcResPrelievoPoll cm = new AcResPrelievoPoll(p);
            while (cm.isInCorso()) {
                Thread.sleep(1100);
                cm = new AcResPrelievoPoll(acp.sendData(new AcReqPrelievoPoll(nome_cassetto, id).toString()));
            }
            return cm;
        } catch (Exception e) {
            e.printStackTrace();
            return m;
        }
    }

    /**
     * Dispenses a total amount with type "all". The amount is divided by 100, so importo 1234
     * becomes 12.34. Polling and error handling match the denomination overload.
     */
    private ACBasicResponse prelievo(AutomatiCashProtocol acp, double importo, String nome_cassetto) throws JSONException {
        double v = Precision.round((importo / 100.0), 2, BigDecimal.ROUND_HALF_UP);
        String p = acp.sendData(new AcReqPrelievoStart(nome_cassetto, v, "all").toString());
        AcResPrelievoStart m = new AcResPrelievoStart(p);
        try {
            if (m.getReq_status() == 2) {
                return m;
            }
            String id = m.getId();
            Thread.sleep(1500);
            p = acp.sendData(new AcReqPrelievoPoll(nome_cassetto, id).toString());
            AcResPrelievoPoll cm = new AcResPrelievoPoll(p);
            while (cm.isInCorso()) {
                Thread.sleep(1100);
                cm = new AcResPrelievoPoll(acp.sendData(new AcReqPrelievoPoll(nome_cassetto, id).toString()));
            }
            return cm;
        } catch (Exception e) {
            e.printStackTrace();
            return m;
        }
    }

    /**
     * Dispenses denominations in list order with a 1 s pause between them. Returns the last
     * response, or null for an empty list. If a start request throws, the error is printed here
     * and null is returned.
     */
    public ACBasicResponse prelievo(ArrayList<ACDenomination> dp, String nome_cassetto) throws JSONException {
        ACBasicResponse m = null;
        // One protocol object is reused for every denomination in the list.
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);

        try {
            for (ACDenomination b : dp) {
                m = prelievo(acp, b, nome_cassetto);
                // Stops when the helper returned a start response (status 2, or an exception
                // during polling), a poll still in progress, or a poll whose req_status is NACK.
                // The remaining denominations are then not dispensed, and m is that response.
                if ((m instanceof AcResPrelievoStart) || (m instanceof AcResPrelievoPoll && (((AcResPrelievoPoll) m).isInCorso() || m.getReq_status() == ACParam.NACK))) {
                    break;
                } else {
                    Thread.sleep(1000);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            m = null;
        }
        return m;
    }

    /**
     * Dispenses a total amount in one request. Returns the helper's response, or null if the start
     * request throws; the error is printed first.
     */
    public ACBasicResponse prelievo(double importo, String nome_cassetto) throws JSONException {
        ACBasicResponse m = null;
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        try {
            m = prelievo(acp, importo, nome_cassetto);
            if ((m instanceof AcResPrelievoStart) || (m instanceof AcResPrelievoPoll && (((AcResPrelievoPoll) m).isInCorso() || m.getReq_status() == ACParam.NACK))) {
                return m;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Starts a deposit of valoreVersamento and waits 3 s before calling StartPagamento. It then
     * polls every 700 ms until the deposit is no longer in progress and returns that poll. A start
     * with status 2 is returned without calling the callback.
     */
    public ACBasicResponse versamento(String nome_cassetto, int valoreVersamento, IVersamento versamento) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqVersamentoStart(nome_cassetto, valoreVersamento).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        try {
            if (cm.getReq_status() == 2) {
                return cm;
            }
            Thread.sleep(3000);
            versamento.StartPagamento();
            // The poll request takes no arguments, so it does not carry nome_cassetto.
            m = acp.sendData(new AcReqVersamentoPoll().toString());
            AcResVersamentoPoll b = new AcResVersamentoPoll(m);
            while (b.isInCorso()) {
                Thread.sleep(700);
                m = acp.sendData(new AcReqVersamentoPoll().toString());
                b = new AcResVersamentoPoll(m);
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure this stops the deposit and returns the stop response.
            m = acp.sendData(new AcReqVersamentoStop(nome_cassetto).toString());
            return new ACBasicResponse(m);
        }
    }

    /**
     * Sends the same stop request that versamento sends when it fails.
     */
    public ACBasicResponse fermaVersamento(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqVersamentoStop(nome_cassetto).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    /**
     * Shutdown and restart send the same AcReqStopMachine request and differ only in its second
     * argument: 0 here, 1 in riavvia.
     */
    public ACBasicResponse spegnimento(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqStopMachine(nome_cassetto, 0).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    public ACBasicResponse riavvia(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqStopMachine(nome_cassetto, 1).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    public ACBasicResponse login(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqLogin(nome_cassetto).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    public ACBasicResponse logout(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqLogOut(nome_cassetto).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    public AcResVersione versione(String nome_cassetto) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqVersione(nome_cassetto).toString());
        AcResVersione cm = new AcResVersione(m);
        return cm;
    }

    /**
     * codice_cancella is passed through unchanged, with no check on its value.
     */
    public ACBasicResponse cancellaStacker(String nome_cassetto, int codice_cancella) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqCancellaStacker(nome_cassetto, codice_cancella).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }

    /**
     * Starts emptying coins of the given tipo, then polls every 500 ms with an argument-less poll
     * until it is no longer in progress, and returns that poll. Returns the start response on
     * status 2 or if anything after the start throws.
     */
    public ACBasicResponse svuotaMonete(String nome_cassetto, int tipo) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqSvuotaMonete(nome_cassetto, tipo).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        try {
            if (cm.getReq_status() == 2) {
                return cm;
            }
            Thread.sleep(500);
            m = acp.sendData(new AcReqSvuotamentoPoll().toString());
            AcResSvuotamentoPoll b = new AcResSvuotamentoPoll(m);
            while (b.isInCorso()) {
                Thread.sleep(500);
                m = acp.sendData(new AcReqSvuotamentoPoll().toString());
                b = new AcResSvuotamentoPoll(m);
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return cm;
        }
    }

    /**
     * Follows the same flow as svuotaMonete with a notes-emptying start request; both use the same
     * poll request type.
     */
    public ACBasicResponse svuotaBanconote(String nome_cassetto, int tipo) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqSvuotaBanconote(nome_cassetto, tipo).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        try {
            if (cm.getReq_status() == 2) {
                return cm;
            }
            Thread.sleep(500);
            m = acp.sendData(new AcReqSvuotamentoPoll().toString());
            AcResSvuotamentoPoll b = new AcResSvuotamentoPoll(m);
            while (b.isInCorso()) {
                Thread.sleep(500);
                m = acp.sendData(new AcReqSvuotamentoPoll().toString());
                b = new AcResSvuotamentoPoll(m);
            }
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return cm;
        }
    }

    public ACBasicResponse sbloccaPorta(String nome_cassetto, int tipo) throws JSONException {
        AutomatiCashProtocol acp = new AutomatiCashProtocol(ip);
        String m = acp.sendData(new AcReqSblocca(nome_cassetto, tipo).toString());
        ACBasicResponse cm = new ACBasicResponse(m);
        return cm;
    }
}
