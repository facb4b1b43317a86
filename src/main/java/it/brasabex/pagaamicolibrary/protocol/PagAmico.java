/*
 * Builds text commands for the cash device, sends them over the shared PagAmicoProtocol connection
 * and turns each JSON reply into a PagAmicoResultAbstract through Parser.parse, keyed by the
 * command code. Single-reply operations use sendCommand. Payment, transfer and insertion
 * operations use sendCommandWithMultyResponse and then pull replies one packet at a time with
 * readReplyPacket, looping while a reply reports STD_PROGRESS. Longer operations raise the socket
 * read timeout to two minutes with updateTimeoutPagamento(true) and set it back to one minute
 * afterwards. Several methods close the connection when they finish, so the next command opens a
 * new one.
 */
package it.brasabex.pagaamicolibrary.protocol;

import static it.brasabex.pagaamicolibrary.protocol.DefinationProtocol.*;

import com.google.common.collect.Iterables;

import it.brasabex.pagaamicolibrary.amicodenomination.AmicoDenomination;
import it.brasabex.pagaamicolibrary.amicodenomination.IAmicoDenomination;
import it.brasabex.pagaamicolibrary.interfaces.IUpdateState;
import it.brasabex.pagaamicolibrary.interfaces.UpdateAmountInsert;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultAbstract;
import it.brasabex.pagaamicolibrary.model.PagAmicoResultIncasso;
import it.brasabex.pagaamicolibrary.model.Parser;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class PagAmico {

    // default value stacker
    private static final int DEFAULT_STACKER = 6;

    // protocol
    private final PagAmicoProtocol pagAmicoProtocol;

    /**
     * Reply stream of the last collect or complete command; pagamento sets it and reads from it,
     * and completePagamento replaces it without reading.
     */
    private BufferedInputStream inputStream = null;


    /**
     * Every PagAmico built while a shared protocol instance exists reuses that instance, so the
     * address and logger passed here take effect only when none is held.
     */
    public PagAmico(String ipAndress, IPagamicoLogger iPagamicoLogger) {
        this.pagAmicoProtocol = PagAmicoProtocol.getInstance(ipAndress, iPagamicoLogger);
    }

    /**
     * Sends one payment command and parses its single reply; the connection is left open
     * afterwards.
     */
    public PagAmicoResultAbstract prelievo(String terminalID, double amount) throws Exception {
        // Amount in cents, rounded, then padded with '0' to 10 characters. Example: 12.50 gives
        // 1250, sent as "0000001250".
        String command = CMD_PAGAMENTO + Utils.addCharFirst(String.valueOf(Math.round(amount * 100)), 10, '0') + terminalID;
        return Parser.parse(new JSONObject(this.pagAmicoProtocol.sendCommand(command)), CMD_PAGAMENTO);
    }

    /**
     * Builds P2, then six 3-digit piece counts for stackers 0 through 5 in order, then the
     * terminal ID. Iterables.find takes the first entry for each stacker, so later duplicates are
     * ignored, and entries for stackers outside 0–5 are never read. Example: only stacker 1 with 2
     * pieces gives "P2" + "000002000000000000" + terminalID. The finally block sets the timeout
     * back to one minute whether or not parsing succeeds.
     */
    public PagAmicoResultAbstract prelievoBanconote(String terminalID, ArrayList<AmicoDenomination> amicoDenominationArrayList) throws Exception {
        try {
            StringBuilder command = new StringBuilder(CMD_PAGAMENTO_BANCONOTE_NEW);
            // default 6 stacker
            for (int i = 0; i < DEFAULT_STACKER; i++) {
                // Copied into an effectively final local so the lambda can capture it.
                int currStacker = i;
                AmicoDenomination currentDenomination = Iterables.find(amicoDenominationArrayList, input -> input.getStacker() == currStacker, null);
                if (currentDenomination != null) {
                    command.append(Utils.addCharFirst(String.valueOf(currentDenomination.getPiece()), 3, '0'));
                } else {
                    // An absent stacker is still sent as a zero field, so each count keeps its
                    // position.
                    command.append(Utils.addCharFirst("", 3, '0'));
                }
            }
            // add terminal id
            command.append(terminalID);
            return Parser.parse(new JSONObject(this.pagAmicoProtocol.sendCommand(command.toString())), CMD_PAGAMENTO_BANCONOTE_NEW);
        } finally {
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
        }
    }

    /**
     * Uses the same six-stacker payload as prelievoBanconote with the M2 code, sent on the
     * multi-reply path with the two-minute timeout. A first result of 0 means the command was
     * accepted: replies are then read until one is non-null and not STD_PROGRESS, and that final
     * reply is returned. Any other first result closes the connection and is returned as it is.
     */
    public PagAmicoResultAbstract trasferisciBanconote(String terminalID, ArrayList<AmicoDenomination> amicoDenominationArrayList) throws Exception {
        PagAmicoResultAbstract result = null;
        try {
            StringBuilder command = new StringBuilder(CMD_TRASFERISCI_BANCONOTE_NEW);
            // default 6 stacker
            for (int i = 0; i < DEFAULT_STACKER; i++) {
                int currStacker = i;
                AmicoDenomination currentDenomination = Iterables.find(amicoDenominationArrayList, input -> input.getStacker() == currStacker, null);
                if (currentDenomination != null) {
                    command.append(Utils.addCharFirst(String.valueOf(currentDenomination.getPiece()), 3, '0'));
                } else {
                    command.append(Utils.addCharFirst("", 3, '0'));
                }
            }
            // add terminal id
            command.append(terminalID);
            this.pagAmicoProtocol.updateTimeoutPagamento(true);
            BufferedInputStream _INPUTSTREAM = this.pagAmicoProtocol.sendCommandWithMultyResponse(command.toString());
            // readReplyPacket reads until the packet's JSON object closes. The first read comes
            // after a pause.
            Thread.sleep(1300);
            result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_TRASFERISCI_BANCONOTE_NEW);
            if (result != null && result.getResult() == 0) {
                do {
                    result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_TRASFERISCI_BANCONOTE_NEW);
                } while (result == null || result.getResult() == STD_PROGRESS);
            } else {
                this.pagAmicoProtocol.updateTimeoutPagamento(false);
                this.pagAmicoProtocol.disconnect();
            }
            return result;
        } finally {
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
        }
    }

    /**
     * Sends PM, then one 3-digit count for each IAmicoDenomination in enum declaration order, then
     * the terminal ID. E0D01, E0D02 and any denomination whose getValue() is 500 or more are
     * skipped. Counts are matched by value, not by stacker, and a denomination missing from the
     * list is sent as a zero field. One reply is read and parsed.
     */
    public PagAmicoResultAbstract prelievoMonete(String terminalID, ArrayList<AmicoDenomination> amicoDenominationArrayList) throws Exception {
        try {
            StringBuilder command = new StringBuilder(CMD_PAGAMENTO_MONETE);
            for (IAmicoDenomination amicoDenomination : IAmicoDenomination.values()) {
                if (!amicoDenomination.equals(IAmicoDenomination.E0D01) && !amicoDenomination.equals(IAmicoDenomination.E0D02)
                        && amicoDenomination.getValue() < 500) {
                    AmicoDenomination currentDenomination = Iterables.find(amicoDenominationArrayList, input -> input.getValue() == amicoDenomination.getValue(), null);
                    if (currentDenomination != null) {
                        command.append(Utils.addCharFirst(String.valueOf(currentDenomination.getPiece()), 3, '0'));
                    } else {
                        command.append(Utils.addCharFirst("", 3, '0'));
                    }
                }
            }
            // add terminal id
            command.append(terminalID);
            this.pagAmicoProtocol.updateTimeoutPagamento(true);
            return Parser.parse(new JSONObject(this.pagAmicoProtocol.sendCommand(command.toString())), CMD_PAGAMENTO_MONETE);
        } finally {
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
        }
    }


    /**
     * Starts a collection of the given amount: IN plus the cents padded to six digits, so 3.20 is
     * sent as "IN000320". After a 1300 ms pause the first reply is read, and only a result of 0
     * starts the operation on the callback. Progress replies then report the amount collected so
     * far until a final reply arrives, which is returned after the connection is closed. A failure
     * inside the exchange sends a cancel and returns the parsed cancel reply instead; a failure
     * while cancelling propagates to the caller.
     */
    public PagAmicoResultAbstract pagamento(double amount, UpdateAmountInsert iSingleton) throws Exception {
        String command = CMD_INCASSO + Utils.addCharFirst(String.valueOf(Math.round(amount * 100)), 6, '0');
        PagAmicoResultAbstract result = null;
        try {
            this.pagAmicoProtocol.updateTimeoutPagamento(true);
            inputStream = this.pagAmicoProtocol.sendCommandWithMultyResponse(command);
            Thread.sleep(1300);
            result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(inputStream)), CMD_INCASSO);
            if (result != null && result.getResult() == 0) {
                iSingleton.startOperation();
                // only progress packets update the inserted amount
                result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(inputStream)), CMD_INCASSO);
                while (result == null || result.getResult() == STD_PROGRESS) {
                    if (result != null) {
                        // The cast holds only if Parser.parse returns a PagAmicoResultIncasso for
                        // CMD_INCASSO replies; otherwise the ClassCastException is caught below
                        // and leads to the cancel path.
                        iSingleton.updateStatusAmount(((PagAmicoResultIncasso) result).getAmountIncassato());
                    }
                    result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(inputStream)), CMD_INCASSO);
                }
            } else {
                // A non-zero first reply ends the operation: the timeout is restored, the
                // connection is closed and the reply is returned without calling the callback.
                this.pagAmicoProtocol.updateTimeoutPagamento(false);
                this.pagAmicoProtocol.disconnect();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
            // The cancel is written on the current connection, and its reply is then read from the
            // stream that the collect command returned.
            annulloPagamento();
            if (inputStream != null) {
                result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(inputStream)), CMD_ANNULLO);
            }
        }
        this.pagAmicoProtocol.updateTimeoutPagamento(false);
        this.pagAmicoProtocol.disconnect();
        return result;
    }

    /**
     * Sends PO plus the cents padded to six digits and reads at most two replies: the
     * acknowledgement and, when that is 0, one more reply that becomes the outcome. StartOperation
     * is called after the first reply whatever its result. If the reply to return is null, the
     * operation is stopped and cancelled and the cancel reply is returned; any exception takes the
     * same path.
     */
    public PagAmicoResultAbstract pagamentoPos(double amount, IUpdateState iUpdateState) throws Exception {
        // The cents value is rounded before the cast, as in pagamento.
        String command = CMD_INCASSOPOS + Utils.addCharFirst(String.valueOf((int) Precision.round((amount * 100), 0, 4)), 6, '0');
        PagAmicoResultAbstract result = null;
        BufferedInputStream _INPUTSTREAM = null;
        try {
            this.pagAmicoProtocol.updateTimeoutPagamento(true);
            _INPUTSTREAM = this.pagAmicoProtocol.sendCommandWithMultyResponse(command);
            Thread.sleep(1300);
            result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_INCASSOPOS);
            iUpdateState.StartOperation();
            if (result != null && result.getResult() == 0) {
                result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_INCASSOPOS);
            }
            if (result == null) {
                this.pagAmicoProtocol.updateTimeoutPagamento(false);
                iUpdateState.StoppedOperation();
                annulloPagamento();
                if (_INPUTSTREAM != null) {
                    result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_ANNULLO);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            iUpdateState.StoppedOperation();
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
            annulloPagamento();
            if (_INPUTSTREAM != null) {
                result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_ANNULLO);
            }
        }
        this.pagAmicoProtocol.updateTimeoutPagamento(false);
        this.pagAmicoProtocol.disconnect();
        return result;
    }


    /**
     * Sends BT with the terminal ID and parses its single reply; the connection is left open.
     */
    public PagAmicoResultAbstract azzerraCassettoBanconote(String terminalId) throws Exception {
        String command = CMD_AZZERA_BTA + terminalId;
        String result = this.pagAmicoProtocol.sendCommand(command);
        return Parser.parse(new JSONObject(result), CMD_AZZERA_BTA);
    }

    /**
     * Sends AZ2 with the terminal ID and parses its single reply; the connection is left open.
     */
    public PagAmicoResultAbstract azzerraBanconoteStacker(String terminalId) throws Exception {
        String command = CMD_AZZERA_BANCONOTE + terminalId;
        String result = this.pagAmicoProtocol.sendCommand(command);
        return Parser.parse(new JSONObject(result), CMD_AZZERA_BANCONOTE);
    }

    /**
     * The command text is the AF code followed by '9' and the terminal ID; the reply is parsed
     * under CMD_AGGIORNA_FONDO_CASSA.
     */
    public PagAmicoResultAbstract aggiornaFondoCassa(String terminalId) throws Exception {
        String command = "AF9" + terminalId;
        String result = this.pagAmicoProtocol.sendCommand(command);
        return Parser.parse(new JSONObject(result), CMD_AGGIORNA_FONDO_CASSA);
    }

    public void disconnect() {
        this.pagAmicoProtocol.disconnect();
    }

    /**
     * The refill and fund commands and the restart all go through genericNoResponse, so each
     * returns 0 once the write succeeds.
     */
    public int versamentoMonete() throws Exception {
        return genericNoResponse(CMD_RICARICA_MONETE);
    }

    public int versamentoBanconote() throws Exception {
        return genericNoResponse(CMD_RICARICA_BANCONOTE);
    }

    public int fondoMonete() throws Exception {
        return genericNoResponse(CMD_FONDO_MONETE);
    }

    public int fondoBanconote() throws Exception {
        return genericNoResponse(CMD_FONDO_BANCONOTE);
    }

    public int riavvia() throws Exception {
        return genericNoResponse(CMD_RIAVVIA);
    }

    /**
     * The reply is parsed but its result is discarded; 0 is returned whenever parsing does not
     * throw.
     */
    public int cancellaMonitor() throws Exception {
        String result = this.pagAmicoProtocol.sendCommand(CMD_PULISCI_SCHERMO);
        Parser.parse(new JSONObject(result), CMD_PULISCI_SCHERMO);
        this.pagAmicoProtocol.disconnect();
        return 0;
    }

    /**
     * Writes the command and returns 0 without reading; any reply stays in the input stream, where
     * the next read on this connection will find it.
     */
    private int genericNoResponse(String genericCommand) throws Exception {
        this.pagAmicoProtocol.sendCommandWithMultyResponse(genericCommand);
        return 0;
    }

    /**
     * Sends FR and reads replies the way the transfer does: a first result of 0 leads to reading
     * until a non-null, non-progress reply arrives, which is returned. Both paths close the
     * connection before returning, and only the rejected path also restores the one-minute
     * timeout.
     */
    public PagAmicoResultAbstract completaInserimento() throws Exception {

        BufferedInputStream _INPUTSTREAM = this.pagAmicoProtocol.sendCommandWithMultyResponse(CMD_STOP_INSERIMENTO);
        PagAmicoResultAbstract result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_STOP_INSERIMENTO);
        if (result != null && result.getResult() == 0) {
            result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_STOP_INSERIMENTO);
            while (result == null || result.getResult() == STD_PROGRESS) {
                result = Parser.parse(new JSONObject(this.pagAmicoProtocol.readReplyPacket(_INPUTSTREAM)), CMD_INCASSO);
            }
        } else {
            this.pagAmicoProtocol.updateTimeoutPagamento(false);
            this.pagAmicoProtocol.disconnect();
            return result;
        }
        this.pagAmicoProtocol.disconnect();
        return result;

    }

    /**
     * Sends AN without reading; the callers in this class read the cancel reply from their own
     * stream.
     */
    public void annulloPagamento() throws Exception {
        this.pagAmicoProtocol.sendCommandWithMultyResponse(CMD_ANNULLO);
    }

    /**
     * Sends CM and replaces the stored stream, so later reads use this command's replies; nothing
     * is read here.
     */
    public void completePagamento() throws Exception {
        this.inputStream = this.pagAmicoProtocol.sendCommandWithMultyResponse(CMD_COMPLETE_INCASSO);
    }

    /**
     * Reads the state reply, then closes the connection before returning the parsed result.
     */
    public PagAmicoResultAbstract controllatoStato() throws Exception {
        String result = this.pagAmicoProtocol.sendCommand(CMD_SITUAZIONE);
        PagAmicoResultAbstract amicoMessage = Parser.parse(new JSONObject(result), CMD_SITUAZIONE);
        this.pagAmicoProtocol.disconnect();
        return amicoMessage;
    }
}
