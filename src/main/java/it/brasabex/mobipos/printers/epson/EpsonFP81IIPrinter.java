package it.brasabex.mobipos.printers.epson;

import android.content.Context;

import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and sends the XML printer command strings for the Epson FP81II fiscal printer.
 */
public class EpsonFP81IIPrinter {
    private static EpsonFP81IIPrinter EpsonFP81IIPrinterInstance;

    private final EpsonFP81IIProtocol epsonProtocol;

    private final ActivationObject ao;

    private final PuntoVendita pv;

    private final PuntoCassa pc;

    private final Context mContext;

    private final DBHandler dbHandler;

    private final String ip;

    /**
     * Point of sale, till and activation data are read once here. Later changes are not seen until
     * a different IP forces a new instance.
     */
    private EpsonFP81IIPrinter(String ip, Context mContext) {
        epsonProtocol = new EpsonFP81IIProtocol(ip, MainLogger.getInstance(mContext));

        this.ip = ip;

        ao = MobiPOSApplication.getAo(mContext);

        pv = MobiPOSApplication.getPv(mContext);

        pc = MobiPOSApplication.getPc(mContext);

        this.mContext = mContext;

        this.dbHandler = DBHandler.getInstance(mContext);
    }

    public static EpsonFP81IIPrinter getInstance(Context mContext, ModelPrinter printer) {
        return getInstance(printer.getIp(), mContext);
    }

    public static EpsonFP81IIPrinter getInstance(String ip, Context mContext) {
        // A new instance is built only when no instance exists or the IP differs, ignoring case. A
        // call with the same IP returns the existing instance, which keeps the context from the
        // call that created it.
        if (EpsonFP81IIPrinterInstance == null || !ip.equalsIgnoreCase(EpsonFP81IIPrinterInstance.getIp()))
            EpsonFP81IIPrinterInstance = new EpsonFP81IIPrinter(ip, mContext);
        return EpsonFP81IIPrinterInstance;
    }

    public String getIp() {
        return ip;
    }

    public EpsonFP81IIReplyPacketData writeOnDisplay(ItemMonitorFiscale item) {
        // Both display lines are right-aligned to 20 characters and written back to back in one
        // data attribute. "&" is escaped first so the attribute stays well-formed XML. %20s pads
        // but never truncates, so longer text is sent whole.
        StringBuilder command = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand><displayText operator=\"1\" data=\"");
        try {
            //Riga 1
            command.append(String.format("%20s", Utils.replaceChar(item.getLineOne(), "&", "&amp;")));

            //Riga 2
            command.append(String.format("%20s", Utils.replaceChar(item.getLineTwo(), "&", "&amp;")));

            command.append("\" /></printerCommand></s:Body></s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(command.toString());
        } catch (Exception e) {
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }

    /**
     * Prints the cash count slip. Each amount row is a 33-character left-aligned label plus a
     * 12-character right-aligned value, giving 45 columns.
     */
    public EpsonFP81IIReplyPacketData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> tagli, JSONArray altri, double contanti, double carte, double assegni, double credito, double prelievi, double versamenti, double fondoCassa) {
        try {
            StringBuilder str = new StringBuilder();
            str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            str.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            str.append("<s:Body>");
            str.append("<printerNonFiscal>");
            str.append("<beginNonFiscal operator=\"1\" />");
            str.append("<displayText operator=\"1\" data=\"Stampa distinta cassa in corso...\"/>");
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("DISTINTA CASSA DEL " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 46)).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PUNTO VENDITA : ").append(pv.getDescrizione()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PUNTO CASSA : ").append(pc.getDescrizione()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"CASSIERE : ").append(cassiere.getId()).append(" - ").append(cassiere.getNominativo()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            for (TagliView taglio : tagli) {
                // Denominations with zero pieces are left off the slip.
                if (taglio.getPezzi() > 0)
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", taglio.getPezzi() + " x " + taglio.getStrPrint() + " EURO")).append(String.format("%12s", Utils.decimalFormat(taglio.getTotale()))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            if (contanti > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(contanti))).append("\" />");
            if (carte > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(carte))).append("\" />");
            if (assegni > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(assegni))).append("\" />");
            if (credito > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CREDITO")).append(String.format("%12s", Utils.decimalFormat(credito))).append("\" />");
            double totAltri = 0;
            // Each entry must have "descrizione" and "valore". A missing key throws a
            // JSONException, which ends in the PRINTER_ERROR reply. Entries are printed and summed
            // even when zero or negative.
            for (int i = 0; i < altri.length(); i++) {
                JSONObject obj = altri.getJSONObject(i);
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", obj.getString("descrizione"))).append(String.format("%12s", Utils.decimalFormat(obj.getDouble("valore")))).append("\" />");
                totAltri += obj.getDouble("valore");
            }
            // The separator above float, deposits and withdrawals appears only if at least one of
            // them will be printed.
            if (fondoCassa > 0 || versamenti > 0 || prelievi > 0) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            if (fondoCassa > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "FONDO CASSA")).append(String.format("%12s", Utils.decimalFormat(fondoCassa))).append("\" />");
            if (versamenti > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "VERSAMENTI")).append(String.format("%12s", Utils.decimalFormat(versamenti))).append("\" />");
            if (prelievi > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "PRELIEVI")).append(String.format("%12s", Utils.decimalFormat(-prelievi))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // The total counts only cash, cards, cheques, credit and the extra entries. Float,
            // deposits and withdrawals are printed but not added. For example, contanti 100, carte
            // 50 and one extra entry of 20 give 170.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "TOTAL IN CASSA")).append(String.format("%12s", Utils.decimalFormat(contanti + carte + assegni + credito + totAltri))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%45s", "FIRMA")).append("\" />");

            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // Ids are left-padded with zeros: till 7 becomes "0007" and cashier 12 becomes
            // "00000012". These ids come from the activation object. The stock movement slip takes
            // them from the point of sale and till instead.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            str.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            str.append("<endNonFiscal operator=\"1\" />");
            str.append("</printerNonFiscal>");
            str.append("</s:Body>");
            str.append("</s:Envelope>");

            return epsonProtocol.sendCommandToPrinter(str.toString());
        } catch (Exception e) {
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }

    public EpsonFP81IIReplyPacketData printMovimentoMagazzino(MovimentoMagazzino movimento, Cassiere cassiere) {
        try {
            StringBuilder template = new StringBuilder();
            template.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            template.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            template.append("<s:Body>");
            template.append("<printerNonFiscal>");
            template.append("<beginNonFiscal operator=\"1\" />");

            template.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("Movimento Magazzino").append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Movimento registrato : ").append(DateController.getInstance(mContext).toCurrentPatternData(movimento.getDataRegistrazione())).append("\" />");
            // A null document date, series or type throws here and ends in the PRINTER_ERROR
            // reply.
            if (!movimento.getDataDocumento().isEmpty())
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Movimento del : ").append(DateController.getInstance(mContext).toCurrentPattern(movimento.getDataDocumento())).append("\" />");
            // Series and number are printed only when both are present. A number of 0 counts as
            // absent.
            if (!movimento.getSerieDocumento().isEmpty() && movimento.getNumeroDocumento() > 0) {
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Serie/Numero : ").append(movimento.getSerieDocumento()).append("/").append(movimento.getNumeroDocumento()).append("\" />");
            }
            // The document type is used directly as an index into the string array. Type 0 is
            // never printed. A type past the end of the array throws and ends in the PRINTER_ERROR
            // reply.
            if (movimento.getTipoDocumento() > 0)
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Tipo documento: ").append(mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino)[movimento.getTipoDocumento()]).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            if (movimento.getNote() != null && !movimento.getNote().isEmpty()) {
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note documento", 46)).append("\" />");
                // Notes are printed line by line. Carriage returns become spaces, and each line is
                // cut into 46-character chunks to fit the slip width.
                for (String part : movimento.getNote().trim().split("\n")) {
                    for (String p : Splitter.fixedLength(46).split(part.replace("\r", " "))) {
                        template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(p).append("\" />");
                    }
                }
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            }
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Operatore : ").append(Utils.substring(movimento.getEuser(),35)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Causale : ").append(Utils.substring(movimento.getCausaleMagazzino().getDescrizione(),36)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Punto Vendita : ").append(Utils.substring(pv.getDescrizione(), 30)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Punto Cassa : ").append(Utils.substring(pc.getDescrizione(), 32)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            if (movimento.isHaveProductMoney()) {
                // The two-line layout with prices is used when the movement carries amounts.
                // Otherwise a single line holds code, description, unit and quantity.
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"Codice          Descrizione                 UM\" />");
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"       Qta        Prz.Unitario           Total\" />");
            } else {
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"Codice       Descrizione           UM      Qta\" />");
            }
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            for (ProdottoMovimentoMagazzino prodotto : movimento.getProdotti()) {
                if (movimento.isHaveProductMoney()) {
                    // 15+1+25+1+4 columns, 46 in all, matching the header above.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-15s", Utils.substring(prodotto.getCodice(), 15))).append(" ").append(String.format("%-25s", Utils.substring(prodotto.getDescrizione(), 25))).append(" ").append(String.format("%4s", Utils.substring(prodotto.getUom(), 4))).append("\" />");
                    // 10+1+19+1+15 columns, 46 in all. Quantity uses three decimals and amounts
                    // use the decimal format.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%10s", Utils.threeDecimalFormat(prodotto.getQta()))).append(" ").append(String.format("%19s", Utils.decimalFormat(prodotto.getPrezzo()))).append(" ").append(String.format("%15s", Utils.decimalFormat(prodotto.getTotale()))).append("\" />");
                } else {
                    // 12+1+20+1+3+1+8 columns, 46 in all. The formatted quantity is cut to 8
                    // characters.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-12s", Utils.substring(prodotto.getCodice(), 12))).append(" ").append(String.format("%-20s", Utils.substring(prodotto.getDescrizione(), 20))).append(" ").append(String.format("%3s", Utils.substring(prodotto.getUom(), 3))).append(" ").append(String.format("%8s", Utils.substring(Utils.threeDecimalFormat(prodotto.getQta()), 8))).append("\" />");
                }
            }
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

            template.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", pv.getId()).replace(' ', '0')).append("-").append(String.format("%4s", pc.getId()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<endNonFiscal operator=\"1\" />");
            template.append("</printerNonFiscal>");
            template.append("</s:Body>");
            template.append("</s:Envelope>");

            return epsonProtocol.sendCommandToPrinter(template.toString());
        } catch (Exception e) {
            // The message and full stack trace are logged before the generic failure reply, since
            // the reply itself carries no cause.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA MOVIMENTO MAGAZZINO  EPSON FP81 - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }
}
