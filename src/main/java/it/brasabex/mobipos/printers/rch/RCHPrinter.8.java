package it.brasabex.mobipos.printers.rch;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.library.printerlibrary.rch.RchHidleStatus;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Builds RCH XML Service documents as strings and sends them through rchProtocol. The
 * receipt-style documents open and close with =o.
 */
public class RCHPrinter {
    private final RCHProtocol rchProtocol;
    private final Context mContext;
    private final ActivationObject ao;
    private final PuntoCassa pc;

    public RCHReplyPackedData stampaTraferimentoCard(PayedCardBasic fromCard, PayedCardBasic cd, Cassiere user) {
        try {
            StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(")
                    .append(Utils.centerString("TRASFERIMENTO CREDITO  " + (cd instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48))
                    .append(")*2</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");

            msg.append("<cmd>=\"/(").append("IMPORTO TRASFERITO EURO : " + ")</cmd>")
                    .append("<cmd>=\"/(")
                    .append((String.format("%-16s", Utils.decimalFormat(fromCard.getSaldoInConto()))))
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append("DALLA CARD : ")
                    .append(")</cmd>")
                    .append("<cmd>=\"/(")
                    .append(fromCard.getNumCard())
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append(fromCard.getNome() + " " + fromCard.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(")
                    .append("ALLA CARD : ")
                    .append(")</cmd>")
                    .append("<cmd>=\"/(")
                    .append(cd.getNumCard())
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append(cd.getNome() + " " + cd.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(Operatore)</cmd><cmd>=\"/(").append(
                            String.format("%8s", user.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            msg.append("<cmd>=o</cmd></Service>");
            return this.rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("STAMPA TRASFERIMENTO GIFT-PREPAGATA RCH EXCEPTION " + e.getMessage());
            // Any exception, including one raised while building the text, is logged and turned
            // into a reply with -2 in the fourth field. Callers receive a reply instead of an
            // exception.
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Stampa tallon
     *
     * @param p card da stampare
     */
    public RCHReplyPackedData stampaTallonsPayedCard(PayedCardBasic p) {
        try {
            StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            // Operation types other than these three print no title line. A null type throws and
            // ends in the -2 reply below.
            switch (p.getTypeOperazione()) {
                case RICARICA:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RICARICA " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
                case EMISSIONE:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RILASCIO " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
                case PAGAMENTO:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RIEPILOGO " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
            }
            msg.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append("NOMINATIVO : ").append(")</cmd>").append("<cmd>=\"/(").append(p.getNome() + " " + p.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            if (p.haveScadenza()) {
                msg.append("<cmd>=\"/(").append("VALIDA FINO AL : ").append(")</cmd>")
                        .append("<cmd>=\"/(").append(p.getDataScadenzaStr(mContext).replace("/", "-")).append(")</cmd>")
                        .append("<cmd>=\"/( )</cmd>");
            }
            switch (p.getTypeOperazione()) {
                case RICARICA:
                case EMISSIONE:
                    msg.append("<cmd>=\"/(")
                            .append(String.format("%-16s", "IMPORTO EUR : "))
                            .append(String.format("%16s", Utils.decimalFormat(p.getSaldo())))
                            .append(")</cmd>");
                    break;
                case PAGAMENTO:
                    msg.append("<cmd>=\"/(")
                            .append(String.format("%-16s", "SALDO RESIDUO : "))
                            .append(String.format("%16s", Utils.decimalFormat(Utils.substract(p.getSaldo(), p.getSaldoInConto()))))
                            .append(")</cmd>");
                    break;
            }
            msg.append("<cmd>=\"/( )</cmd>");
            // The card number prints for every operation except EMISSIONE, where the card profile
            // decides.
            if (!p.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || p.getProfilo().isStampaNumCard()) {
                msg.append("<cmd>=\"/$8/(")
                        .append(p.getNumCard())
                        .append(")</cmd><cmd>=\"/( )</cmd>");
            }
            msg.append("<cmd>=o</cmd></Service>");
            return this.rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("STAMPA SITUAZIONE GIFT-PREPAGATA RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Stampa del tavolo
     */
    public static String stampaAsportoTavolo(Context mContext, Asporto asporto, Cliente customer) throws Exception {
        // Returns only a run of cmd elements, with no XML header and no Service wrapper, to be
        // placed inside a document built by the caller. Exceptions from the getters propagate to
        // the caller.
        StringBuilder msg = new StringBuilder("<cmd>=\"/( )</cmd>");
        msg.append("<cmd>=\"/(  ")
                .append(Utils.centerString(mContext.getString(R.string.takeAway1).toUpperCase(), 48))
                .append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(Utils.centerString("NUM #" + asporto.getNumero(), 48)).append(")</cmd>");
        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.customerUpper)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getDescrizionePrint()).append(")</cmd>");
        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.typeConsegnaUpper)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getTipoDesc(mContext)).append(")</cmd>");

        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.prDataDelivery)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getDataOraConsegnaCurrent(mContext)).append(")</cmd>");

        // The phone line prints only for a known customer with a non-empty number.
        if (customer != null && !customer.getPhone().isEmpty()) {
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.phone)).append(")</cmd>");
            msg.append("<cmd>=\"/(  ").append(customer.getPhone()).append(")</cmd>");
        }

        if (asporto.getIndirizzo() != null && !asporto.getIndirizzo().isEmpty()) {
            msg.append("<cmd>=\"/(-  ").append(mContext.getString(R.string.adress)).append(")</cmd>");
            msg.append(stampaNote(asporto.getIndirizzo()));
        }

        // Rider, payment and change lines print only for home delivery. The Tipo values are
        // compared by ordinal.
        if (asporto.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
            if (!asporto.getDescRider().isEmpty()) {
                msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.rider)).append(")</cmd>");
                msg.append("<cmd>=\"/(  ").append(asporto.getDescRider()).append(")</cmd>");
            }
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.payment)).append(")</cmd>");
            msg.append("<cmd>=\"/(  ").append(asporto.getTipoPagamentoPrint(mContext)).append(")</cmd>");

            // Change is printed only when strictly positive; zero or negative amounts are left
            // out.
            if (asporto.getRestoCosegnato() > 0) {
                msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.restoConsegnato)).append(")</cmd>");
                msg.append("<cmd>=\"/(  ").append(Utils.decimalFormat(asporto.getRestoCosegnato())).append(")</cmd>");
            }
        }

        if (asporto.getNote() != null && !asporto.getNote().isEmpty()) {
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.note)).append(")</cmd>");
            msg.append(stampaNote(asporto.getNote()));
        }
        msg.append("<cmd>=\"/( )</cmd>");
        return msg.toString();
    }

    public static String stampaNote(String note) throws Exception {
        StringBuilder msg = new StringBuilder();
        // The whole note is trimmed before the check, so a trailing newline alone does not select
        // the multi-line path. The note must not be null; the callers here check for that. An
        // empty note yields an empty string.
        if (note.trim().contains("\n")) {
            String[] rows = note.trim().split("\n");
            for (String row : rows) {
                row = row.replace("\r", " ");
                // Chunks are 46 characters, leaving room for the two leading spaces in a 48-column
                // line. A 100-character row prints as 46, 46 and 8. Chunks made only of spaces are
                // dropped.
                Iterable<String> r = Splitter.fixedLength(46).split(row);
                for (String str : r) {
                    if (!str.trim().isEmpty())
                        msg.append("<cmd>=\"/(  ").append(str).append("</cmd>");
                }
            }
        } else {
            // Single-line note. Carriage returns become spaces before the 46-character split, as
            // in the branch above.
            note = note.replace("\r", " ");
            Iterable<String> row = Splitter.fixedLength(46).split(note);
            for (String str : row) {
                if (!str.trim().isEmpty())
                    msg.append("<cmd>=\"/  ").append(str).append("</cmd>");
            }
        }
        return msg.toString();
    }

    /**
     * Controlla se è in modalità stato inattivo
     */
    public RchHidleStatus NoWorkingPeriod() {
        return this.rchProtocol.getStatoInattivo();
    }

    public String RTStatus() {
        return this.rchProtocol.rtStatus();
    }

    public RCHReplyPackedData GetRCHStatus() {
        return this.rchProtocol.getStatus();
    }

    /**
     * Restituisce la matricola
     */
    public String GetMatricola() {
        return this.rchProtocol.getMatricola();
    }

    /**
     * Stampa le chiusure del POS
     *
     * @param arrayList resultati
     */
    public RCHReplyPackedData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> arrayList) {
        try {
            RCHReplyPackedData ret = new RCHReplyPackedData(0, 0, 0, 0, 0);
            for (ChiusuraPOSResult r : arrayList) {
                StringBuilder msg = new StringBuilder();
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=o</cmd>");
                // Each result is sent as a separate document. Only "OK", in any letter case,
                // prints the receipt; any other outcome prints one error line.
                if (r.getResultOfTransaction().equalsIgnoreCase("OK")) {
                    // Receipt text is split first on triple newlines and then on single ones. Runs
                    // of three newlines therefore vanish, while a double newline leaves an empty
                    // line that prints as a centred blank.
                    String[] rows = r.getReceipt().split("\\n\\n\\n");
                    for (String row : rows) {
                        String[] rowssub = row.split("\\n");
                        for (String rowsub : rowssub) {
                            msg.append("<cmd>=\"/(").append(Utils.centerString(rowsub, 48)).append(")</cmd>");
                        }
                    }
                } else {
                    msg.append("<cmd>=\"/(").append(Utils.centerString("Errore nella risposta del pos ! ", 48)).append(")</cmd>");
                }
                msg.append("<cmd>=o</cmd>").append("</Service>");
                ret = this.rchProtocol.sendCommandToPrinter(msg.toString());
                // Stops at the first failed print and returns that reply, so later results are not
                // printed. An empty list sends nothing and returns the all-zero reply built above.
                if (!ret.isSuccess())
                    return ret;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("PRINT CHIUSURA POS RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Restituisce il numero dell'operazione
     */
    public int getNumeroOperazione() {
        return this.rchProtocol.getNumero();
    }

    /**
     * Invia messaggi alle stampanti RCH
     *
     * @param cmd   comando
     * @param param parametro
     * @param msgD  messaggi
     */
    public RCHReplyPackedData SendMessage(String cmd, String param, String msgD) {
        StringBuilder msg = new StringBuilder();
        msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
        switch (cmd) {
            case "CL":
                msg.append("<cmd>=K</cmd>");
                break;
            case "FND":
            case "VRS":
                // param must parse as a double. A NumberFormatException is not caught here and
                // reaches the caller.
                msg.append("<cmd>=e/$").append(Utils.formattaScontrino(Double.parseDouble(param))).append("</cmd>");
                break;
            case "ANL":
                msg.append("<cmd>=k</cmd>");
                break;
            case "MSG":
                msg.append("<cmd>=D1/(").append(param).append(")</cmd>")
                        .append("<cmd>=D2/(").append(msgD).append(")</cmd>");
                break;
            case "PRL":
                msg.append("<cmd>=p/$").append(Utils.formattaScontrino(Double.parseDouble(param))).append("</cmd>");
                break;
            case "GDFE":
                msg.append("<cmd>=C3</cmd>");
                sendBody(msg.toString());

                // Each GDFE step is a document of its own, sent in the order C3, C451, C1. Their
                // replies are not checked.
                msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
                msg.append("<cmd>=C451/$1/&").append(param).append("/[").append(msgD).append("</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg = new StringBuilder();
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());
                break;
            case "APC":
                msg.append("<cmd>=C86</cmd>");
                break;
        }
        // Every branch reaches this send. An unknown cmd adds nothing, so an empty Service is
        // sent. For GDFE, msg was replaced by a fresh header inside the case, so this sends an
        // empty Service after the three sendBody calls, and its reply is the one returned.
        msg.append("</Service>");
        RCHReplyPackedData data = this.rchProtocol.sendCommandToPrinter(msg.toString());
        // ANL is two steps. After =k succeeds, =K is sent and its reply replaces the first one. If
        // =k fails or returns null, that reply is returned unchanged.
        if (cmd.equalsIgnoreCase("ANL") && data != null && data.isSuccess()) {
            String annullo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>";
            annullo += ("<cmd>=K</cmd>");
            annullo += ("</Service>");
            return this.rchProtocol.sendCommandToPrinter(annullo);
        }
        return data;
    }

    /**
     * Stampa del giornaliero
     */
    public RCHReplyPackedData sendClousure(Cassiere user, int giornaliero) {
        StringBuilder msg = new StringBuilder();

        switch (giornaliero) {
            // Each enabled report command is sent between a C2 and a C1. A C1 follows the three
            // blocks even when none is enabled, and another C1 follows the switch.
            case 0: {//STAMPA
                if (this.pc.getGiornalieroReparti()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C501/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }

                if (this.pc.getGiornalieroFinanziari()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C503/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }

                if (this.pc.getGiornalieroIva()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C508/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }
                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());
            }
            break;
            case 1: // AZZERA
                // Reset sequence: C1, C4, the C117 settings, C1, C3, C10, each in its own document
                // and in this order.
                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C4</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>").append(">C117/$0/*").append(this.pc.getGiornalieroReparti() ? 1 : 0).append("/&").append(this.pc.getGiornalieroFinanziari() ? 1 : 0);
                msg.append("/[").append(0).append("/]").append(this.pc.getGiornalieroIva() ? 1 : 0).append("/_").append(0).append("/@").append(0);
                msg.append("</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C3</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C10</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());
                // Runs after the C10 document has been sent, whatever sendBody returned for it and
                // for the steps before.
                MobiposController.SendToCloudEreasedRowsLoggingFile(this.mContext, this.ao.getClId(),
                        this.ao.getIdPuntoVendita(),
                        this.ao.getIdPuntoCassa(),
                        user, this.ao.getWSEndpoint());
                break;
        }
        msg.setLength(0);
        msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        msg.append("<Service>");
        msg.append("<cmd>=C1</cmd>");
        msg.append("</Service>");
        // Only the reply to this trailing C1 is returned. Every sendBody reply before it is
        // discarded, so a failed step in either branch does not change the result. A giornaliero
        // value other than 0 or 1 sends only this C1.
        return sendBody(msg.toString());
    }


}
