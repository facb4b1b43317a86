package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.StringAlignUtils;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds Epson FP81 II SOAP/XML print jobs and sends them through epsonProtocol. Text is centred
 * or padded to 46 columns, and font 2 is used for titles.
 */
public class EpsonFP81IIPrinter {
    private final Context mContext;
    private final EpsonFP81IIProtocol epsonProtocol;

    /**
     * Stampa del saldo punti disponibili per la FIDELITY CARD associata alla transazione
     *
     * @param fidelity La fidelity associata alla transazione
     */
    public EpsonFP81IIReplyPacketData stampaSaldoPuntiFidelity(Fidelity fidelity) {
        // The first total is available plus used points. For example, 30 available and 70 used
        // prints 100.
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope" +
                " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body>" +
                "<printerNonFiscal>" +
                "<beginNonFiscal operator=\"1\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString(mContext.getResources().getString(R.string.fid1), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid3) + "  : " + (fidelity.getPuntiDisponibli() + fidelity.getPuntiUsati()) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid2) + "  : " + fidelity.getPuntiUsati() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid4) + " : " + fidelity.getPuntiDisponibli() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<endFiscalReceipt operator=\"1\" />" +
                "<endNonFiscal operator=\"1\" />" +
                "</printerNonFiscal" +
                "</s:Body>" +
                "</s:Envelope>";
        return epsonProtocol.sendCommandToPrinter(xmlString);
    }

    /**
     * Returns only a fragment of printRecMessage elements, not a full envelope, so the caller can
     * embed it in its own receipt. i must have at least one element. i[0] is the next message
     * index, and it is advanced once per line written, so the caller sees the updated index after
     * the call. Without venban, only the card header and the stored balance are printed.
     */
    public static String stampaSituazionePunti(int tipoMessaggio, Venban venban, CloudOrdini ordine, Fidelity fidelity, int[] i) {
        // Post-increment: this line uses the current i[0], and the next line uses i[0] + 1.
        String xmlBody = "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Situazione Punti\" />";
        xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"2\" message=\"FIDELITY CARD : " + fidelity.getNumCard() + "\" />";
        int puntiDisponibili = fidelity.getPuntiDisponibli();
        if (venban != null) {
            // Points used on ordine are added to the printed "used" count only. They are not
            // subtracted from puntiDisponibili below.
            int puntiUsati = venban.getVenbanFidelity().getPuntiUsati();
            // New balance is the stored balance plus points earned minus points used in this sale.
            // For example, 100 + 20 - 50 prints 70.
            puntiDisponibili += venban.getVenbanFidelity().getPuntiPresi() - venban.getVenbanFidelity().getPuntiUsati();
            if (ordine != null)
                puntiUsati += ordine.getPuntiUsati();
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Utilizzati: " + puntiUsati + "\" />";
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Guadagnati: " + venban.getVenbanFidelity().getPuntiPresi() + "\" />";
            // Prints the stored fidelity balance unchanged, that is, the value before this sale's
            // points are applied.
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Saldo Precedente: " + fidelity.getPuntiDisponibli() + "\" />";
        }
        xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Disponibili: " + puntiDisponibili + "\" />";
        return xmlBody;
    }

    /**
     * Stampa dello specifico coupon emesso o riutilizzato.
     *
     * @param regola Regola di generazione del coupon
     */
    public void stampaCoupon(CouponRegolaGenerazione regola) {
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope" +
                " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body>" +
                "<printerNonFiscal>" +
                "<beginNonFiscal operator=\"1\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString("COUPON", 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />";

        // If anything in the header block throws, the error is only printed. Header rows already
        // appended stay in xmlString, and the coupon body below is still printed and sent.
        try {
            // Set when at least one header row is printed, so the blank lines and separator after
            // the header appear only if there is a header.
            boolean verticalSpacing = false;
            // Each of the five header rows is printed only when its text is non-empty, aligned to
            // 46 columns with its own configured alignment.
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow1().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow1().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow1().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow2().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow2().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow2().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow3().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow3().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow3().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow4().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow4().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow4().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow5().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow5().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow5().getText()) + "\" />";
                verticalSpacing = true;
            }

            if (verticalSpacing) {
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"\" />";
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"\" />";
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // tipo 2: sconto a valore in euro, altrimenti percentuale
        xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Sconto " + (regola.getTipo() == 2 ? Utils.decimalFormat(regola.getValore()) + " euro" : (((int) regola.getValore()) + " %")), 46) + "\" />";

        // The minimum-spend line is skipped only when the value is exactly 0.
        if (regola.getSpesaMinimaCoupon() != 0d)
            xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Utilizzabile su spesa minima " + Utils.decimalFormat(regola.getSpesaMinimaCoupon()) + " euro", 46) + "\" />";

        if (regola.isUsaSoloFidelizzati())
            xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Utilizzabile solo con Carta Fedelta", 46) + "\"/>";

        // The coupon code is printed twice: once as a QR code and once as centred text under it.
        xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Valido dal " + DateController.getInstance(mContext).toCurrentPatternData(regola.getFrom()) + " al " + DateController.getInstance(mContext).toCurrentPatternData(regola.getTo()), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("nei punti vendita aderenti.", 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printBarCode operator=\"1\" qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" codeType=\"QRCODE1\" code=\"" + regola.getCodice() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString(regola.getCodice(), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<endFiscalReceipt operator=\"1\" />" +
                "<endNonFiscal operator=\"1\" />" +
                "</printerNonFiscal" +
                "</s:Body>" +
                "</s:Envelope>";
        // The printer reply is discarded, so callers cannot tell whether the coupon printed.
        this.epsonProtocol.sendCommandToPrinter(xmlString);
    }

    /**
     * Sends nothing when no row has nutritional values. Exceptions are logged and not rethrown,
     * despite the throws clause.
     */
    public void stampaValoriNutrizionali(ArrayList<VenbanRow> rows, long scNumber, String scDate) throws Exception {
        try {
            // This check avoids printing a job made only of a header when no row carries values.
            if (rows.stream().anyMatch(x -> x.getValoriNutrizionali() != null && !x.getValoriNutrizionali().isEmpty())) {
                StringBuilder xmlString = new StringBuilder();
                xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xmlString.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                xmlString.append("<s:Body>");
                xmlString.append("<printerNonFiscal>");
                xmlString.append("<beginNonFiscal operator=\"1\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("VALORI NUTRIZIONALI", 46)).append("\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SC NUM " + scNumber + " DEL " + scDate, 46)).append("\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

                // Only rows with a non-empty value list are printed. Each one gets a product line,
                // its values, then two blank lines.
                for (VenbanRow row : rows) {
                    if (row.getValoriNutrizionali() == null || row.getValoriNutrizionali().isEmpty())
                        continue;

                    // Rows with a non-zero menu section are indented with "   * ". The text is cut
                    // to 46 characters and then left-padded to exactly 46.
                    if (row.getIdSezioneMenu() != 0)
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-46s", Utils.substring("   * " + row.getTotaleToPrint() + " x " + row.getDescrizioneProdottoEcr(), 46))).append("\"/>");
                    else
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-46s", Utils.substring(row.getTotaleToPrint() + " x " + row.getDescrizioneProdottoEcr(), 46))).append("\"/>");

                    // Each value line is the description and unit padded to 27 characters, a
                    // space, then the total right-aligned in 12, for a 40-character line. The
                    // total uses the value's own number of decimals.
                    for (OrdineValoreNutrizionale vn : row.getValoriNutrizionali())
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-27s", vn.getDescrizione() + " (" + vn.getUom() + ")")).append(" ").append(String.format("%12s", Utils.fixedCustomDecimalFormat(vn.getTotale(), vn.getDecimali()))).append("\"/>");

                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                }

                xmlString.append("<endFiscalReceipt operator=\"1\" />");
                xmlString.append("<endNonFiscal operator=\"1\" />");
                xmlString.append("</printerNonFiscal");
                xmlString.append("</s:Body>");
                xmlString.append("</s:Envelope>");

                this.epsonProtocol.sendCommandToPrinter(xmlString.toString());
            }

        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RIEPILOGO GIFT-PREPAGATE - " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Stampa trasferimento credito da carta prepagata a carta prepagata / da gift card a prepagata.
     *
     * @param from     card di partenza da cui sono stati trasferiti i crediti
     * @param to       card di destinazione
     * @param cassiere Cassiere che sta facendo l'operazione
     */
    public EpsonFP81IIReplyPacketData stampaTraferimentoCard(PayedCardBasic from, PayedCardBasic to, Cassiere cassiere) {
        // Returns the printer reply, or null if building or sending throws.
        try {
            // The title depends on the destination card type only. The transferred amount printed
            // is the source card's saldoInConto. The operator id is left-padded with zeros to 8
            // characters, for example 42 becomes "00000042". An id longer than 8 characters is
            // printed whole.
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope" +
                    " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<printerNonFiscal>" +
                    "<beginNonFiscal operator=\"1\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString("TRASFERIMENTO CREDITO  ".concat(to instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46) + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"IMPORTO TRASFERITO EURO : \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + String.format("%-16s", Utils.decimalFormat(from.getSaldoInConto())) + "\"/>" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"DALLA CARD : \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + from.getNumCard() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + from.getNome() + " " + from.getCognome() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"ALLA CARD: \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + to.getNumCard() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + to.getNome() + " " + to.getCognome() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"Operatore\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + String.format("%8s", cassiere.getId()).replace(' ', '0') + "\"/>" +

                    "<endFiscalReceipt operator=\"1\" />" +
                    "<endNonFiscal operator=\"1\" />" +
                    "</printerNonFiscal" +
                    "</s:Body>" +
                    "</s:Envelope>";


            // Returns the reply as given by the protocol. Only exceptions are turned into the null
            // result below.
            return this.epsonProtocol.sendCommandToPrinter(xmlString);
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT TRASFERIMENTO GIFT-PREPAGATE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Stampa talloncino Gift / Emissione card
     *
     * @param card card di cui voglio stampare la ricevuta
     */
    public EpsonFP81IIReplyPacketData stampaTallonsPayedCard(PayedCardBasic card) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        // All exceptions are caught here, so the declared checked exceptions never reach the
        // caller. Failure is reported as a reply built with false and -100 instead.
        try {
            StringBuilder xmlString = new StringBuilder();
            xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlString.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlString.append("<s:Body>");
            xmlString.append("<printerNonFiscal>");
            xmlString.append("<beginNonFiscal operator=\"1\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            // There is no default branch. An operation type other than these three prints no
            // title.
            switch (card.getTypeOperazione()) {
                case EMISSIONE:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RILASCIO ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
                    break;
                case RICARICA:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RICARICA ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
                    break;
                case PAGAMENTO:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RIEPILOGO ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
            }

            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"NOMINATIVO : \" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(card.getNome()).append(" ").append(card.getCognome()).append("\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            if (card.haveScadenza()) {
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"VALIDA FINO AL : \" />");
                // Slashes in the expiry date are printed as dashes.
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(card.getDataScadenzaStr(mContext).replace("/", "-")).append("\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            // Again there is no default branch, so other operation types print no amount line.
            // Labels are padded to 16 characters and amounts right-aligned in 16.
            switch (card.getTypeOperazione()) {
                case EMISSIONE:
                case RICARICA:
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-16s", "IMPORTO EUR : ")).append(String.format("%16s", Utils.decimalFormat(card.getSaldo()))).append("\" />");
                    break;
                case PAGAMENTO:
                    // For a payment, the residual balance is saldo minus saldoInConto. For
                    // example, 50.00 - 12.50 prints 37.50.
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-16s", "SALDO RESIDUO : ")).append(String.format("%16s", Utils.decimalFormat(Utils.substract(card.getSaldo(), card.getSaldoInConto())))).append("\" />");
            }

            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            // The barcode is always printed for top-ups and payments. On issue, it is printed only
            // when the card profile allows showing the card number.
            if (!card.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || card.getProfilo().isStampaNumCard()) {
                // The "{A" prefix is sent with the data and selects CODE128 code set A. The card
                // number must follow it directly.
                xmlString.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A").append(card.getNumCard()).append("\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            xmlString.append("<endFiscalReceipt operator=\"1\" />");
            xmlString.append("<endNonFiscal operator=\"1\" />");
            xmlString.append("</printerNonFiscal" + "</s:Body>" + "</s:Envelope>");

            return this.epsonProtocol.sendCommandToPrinter(xmlString.toString());
        } catch (Exception e) {
            MainLogger.getInstance(this.mContext).writeLog("ERROR - PRINT RIEPILOGO GIFT-PREPAGATE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            // -100 marks a local failure, as opposed to a status returned by the printer.
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }
}
