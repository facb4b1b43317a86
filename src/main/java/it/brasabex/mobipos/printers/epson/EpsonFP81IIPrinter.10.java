package it.brasabex.mobipos.printers.epson;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds SOAP envelopes of printer XML elements for the Epson FP81II and sends them through
 * epsonProtocol. Centred and padded text assumes a 46-character line.
 */
public class EpsonFP81IIPrinter {

    private final ActivationObject ao;
    private final EpsonFP81IIProtocol epsonProtocol;
    private final Context mContext;
    private final DBHandler dbHandler;

    /**
     * Returns only printRecMessage elements, not a full envelope, so the caller wraps them. i is a
     * one-element array used as a shared counter. Each element takes i[0] as its index and
     * increments it, so after the call i[0] is the next free index for the caller. Headings use
     * font 2 and their values use font 1.
     */
    public static String stampaAsportoTavolo(Context context, final Asporto asporto, final Cliente cliente, int[] i, int messageType) throws Exception {
        StringBuilder print = new StringBuilder();
        // Post-increment: this element gets the current index and the counter moves on by one.
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        Utils.centerString(context.getString(R.string.takeAway1).toUpperCase(), 46)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        Utils.centerString("NUM #" + asporto.getNumero(), 46)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " +context.getString(R.string.customerUpper)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " +asporto.getDescrizionePrint()
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " + context.getString(R.string.typeConsegnaUpper)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " +asporto.getTipoDesc(context)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " +context.getString(R.string.prDataDelivery)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " + asporto.getDataOraConsegnaCurrent(context)
                )
        );
        // The phone block is printed only when a customer is given and has a non-empty phone.
        if (cliente != null && !cliente.getPhone().isEmpty()) {
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.phone)
                    )
            );
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "  " + cliente.getPhone()
                    )
            );
        }
        // The address heading is printed when the take-away has an address, but the wrapped lines
        // are taken from cliente.
        if(!asporto.getIndirizzo().isEmpty()){
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.adress)
                    )
            );
            // Address lines are pre-wrapped to 46 characters and each gets its own index.
            for (String s : cliente.getIndirizzoInfoToPrintArray(46))
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + s
                        )
                );
        }
        // Compares ordinals, so only the DOMICILIO type prints the rider, payment and change
        // blocks.
        if(asporto.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()){
            if(!asporto.getDescRider().isEmpty()) {
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "- " + context.getString(R.string.rider)
                        )
                );
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + asporto.getDescRider()
                        )
                );
            }
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.payment)
                    )
            );
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "  " + asporto.getTipoPagamentoPrint(context)
                    )
            );
            // Change is printed only when it is strictly positive, so zero or a negative value
            // prints nothing.
            if(asporto.getRestoCosegnato() > 0) {
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "- " + context.getString(R.string.restoConsegnato)
                        )
                );
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + Utils.decimalFormat(asporto.getRestoCosegnato())
                        )
                );
            }
        }
        if(!asporto.getNote().isEmpty()) {
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.note)
                    )
            );
            // Notes are wrapped to 44 characters so the two-space indent keeps each line at 46.
            for (String s : asporto.getNote(44))
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + s
                        )
                );
        }
        return print.toString();
    }

    /**
     * Returns printNormal elements for a free-text note, or an empty string when the note is
     * blank. Each line is cut into 44-character chunks with a two-space indent, and chunks that
     * are only whitespace are dropped. For example, a 100-character line gives chunks of 44, 44
     * and 12. Carriage returns become spaces so CRLF input does not leave stray characters.
     */
    public static String stampaNote(String note) throws Exception{
        StringBuilder print = new StringBuilder();
        if (!note.trim().isEmpty()) {
            // With embedded newlines, each paragraph is wrapped on its own so chunks never span a
            // line break.
            if (note.trim().contains("\n")) {
                for (String paragraph : note.trim().split("\n")) {
                    for (String line : Splitter.fixedLength(44).split(paragraph.replace("\r", " "))) {
                        if(!line.trim().isEmpty())
                            print.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(line).append("\"  />");
                    }
                }
            } else {
                for (String line : Splitter.fixedLength(44).split(note.replace("\r", " "))) {
                    if(!line.trim().isEmpty())
                        print.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(line).append("\"  />");
                }
            }
        }
        return print.toString();
    }

    /**
     * Prints a non-fiscal summary of one account of a table. Returns the printer reply, or a
     * failed reply with code -100 if anything throws, including a date that cannot be parsed.
     */
    public EpsonFP81IIReplyPacketData stampaRescontoTavolo(OperatoreAbstract operator, Tavolo tavolo, Sala sala, int conto) {
        try {
            StringBuilder data = new StringBuilder();
            data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            data.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            data.append("<s:Body>");
            TreeNode<MovimentoRisto> movimenti = dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), conto, false);
            double total = 0;
            double totalProducts = 0;
            Date lastDate = null;
            data.append("<printerNonFiscal>");
            data.append("<beginNonFiscal operator=\"1\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RESOCONTO TAVOLO", 46)).append("\" />");
            // The account number is shown only when the table has more than one account.
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(tavolo.getDescrizionePrint() + " - " + sala.getDescrizione() + (tavolo.getConti().size() > 1 ? " - C : " + conto : ""), 46)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(operator instanceof Cassiere ? "Operatore: " : "Cameriere: ").append(operator.getNominativo()).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Coperti num: ").append(coperti).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("PRODOTTO                        QTA       EURO").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");

            // Rows are printed in list order, and the date headers below depend on that order.
            for (RigaVenditaAbstract movimento : movimenti.toValueList()) {
                if (movimento.getTipo().equalsIgnoreCase("P") || movimento.getTipo().equalsIgnoreCase("ME")) {
                    // A date header is emitted each time a P or ME row has a different insertion
                    // date from the previous one. Rows of other types neither print nor reset a
                    // header.
                    if(lastDate == null || !lastDate.equals(DateController.getInternationalPatternData().parse(movimento.getDataIns()))){
                        lastDate = DateController.getInternationalPatternData().parse(movimento.getDataIns());
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(DateController.getInstance(mContext).getCurrentPatternData().format(lastDate)).append("\" />");
                    }
                }
                // C and O rows are skipped entirely: they are not printed and not added to the
                // total.
                if (!(movimento.getTipo().equalsIgnoreCase("C") || movimento.getTipo().equalsIgnoreCase("O"))) {
                    // SC and SCF rows have no quantity column: 33 + 1 + 12 = 46 characters. They
                    // count toward the total but not the piece count.
                    if (movimento.getTipo().equalsIgnoreCase("SC") || movimento.getTipo().equalsIgnoreCase("SCF")) {
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", Utils.substring(movimento.getDescrizioneProdottoEcr(), 33))).append(" ").append(String.format("%12s", Utils.decimalFormat(movimento.getTotale()))).append("\" />");
                    } else {
                        totalProducts += movimento.getQty();
                        // Product row layout: 24 + 1 + 10 + 1 + 10 = 46 characters. Descriptions
                        // are cut to 24.
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-24s", Utils.substring(movimento.getDescrizioneProdottoEcr(), 24))).append(" ").append(String.format("%10s", movimento.getQtyToPrint())).append(" ").append(String.format("%10s", Utils.decimalFormat(movimento.getTotale()))).append("\" />");
                    }
                    total += movimento.getTotale();
                }
            }

            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // 32 + 14 = 46 characters, right-aligning the total under the amount column.
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-32s", "TOTALE")).append(String.format("%14s", Utils.decimalFormat(total + 0))).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("\" />");
            // Fractional quantities keep three decimals. Whole counts print as an integer, for
            // example 3.0 gives "3 pezzi".
            String numPezzi = Utils.threeDecimalFormat(totalProducts) + " pezzi";
            if((totalProducts % 1) == 0)
                numPezzi = (int)totalProducts + " pezzi";
            // The cast truncates, so any count from 1 up to below 2 takes the singular "pezzo".
            // Digits contain no "i", so only the word changes.
            if((int)totalProducts == 1)
                numPezzi = numPezzi.replace("i", "o");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(numPezzi).append("\" />");
            data.append("<endNonFiscal operator=\"1\" />");
            data.append("</printerNonFiscal>");
            data.append("</s:Body>");
            data.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(data.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RAPPORTO FINANZIARIO EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        // Reached only after an exception. The -100 code and false flag mark a print that was
        // never sent or did not complete.
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

    /**
     * Prints a non-fiscal notice for a failed bank POS payment. Returns 0 only when the printer
     * reports status 2, and -1 for any other status or any exception.
     */
    public int stampaErrorePos(String message, Cassiere operator, double total) {
        try {
            StringBuilder data = new StringBuilder();
            data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            data.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            data.append("<s:Body>");
            data.append("<printerNonFiscal>");
            data.append("<beginNonFiscal operator=\"1\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("Pos bancario ", 46)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("Pagamento non eseguito", 46)).append("\" />");
            // Splitting on blank lines and then on newlines means a single blank separator line is
            // not printed. Each remaining line is centred to 46 characters.
            for(String paragraph : message.split("\\n\\n")){
                for(String line : paragraph.split("\\n")){
                    data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(line, 46)).append("\" />");
                }
            }
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-20s", "TOTAL : ")).append(String.format("%28s", Utils.decimalFormat(total))).append("\"/>"); //STAMPA TOTALE
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(mContext.getResources().getString(R.string.filTermCash)).append("\" />");
            // Zero-padded till identifier. For example, point of sale 12, till 3 and operator 45
            // print as "0012-0003-00000045". Longer values are not truncated.
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", operator.getId()).replace(' ', '0')).append("\" />");
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            data.append("<endNonFiscal operator=\"1\" />");
            data.append("</printerNonFiscal>");
            data.append("</s:Body>");
            data.append("</s:Envelope>");
            int status = epsonProtocol.sendCommandToPrinter(data.toString()).getStatus();
            return status == 2 ? 0 : -1;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
        }
        return -1;
    }

}
