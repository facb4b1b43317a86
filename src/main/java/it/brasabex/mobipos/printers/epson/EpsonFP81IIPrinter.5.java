package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds SOAP XML envelopes for the Epson FP81II and sends each one through epsonProtocol. Every
 * print is one complete request, so nothing reaches the printer until the whole document has been
 * built.
 */
public class EpsonFP81IIPrinter {
    private final Context mContext;
    private final EpsonFP81IIProtocol epsonProtocol;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final DBHandler dbHandler;

    public void stampaRicevutaPos(int numeroCopie,
                                  String ricevuta) {
        for (int i = 0; i < numeroCopie; i++) {
            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerNonFiscal>")
                    .append("<beginNonFiscal operator=\"1\" />")
                    .append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            // Blocks separated by three newlines are printed one after another with no blank line
            // between them. Inside a block, a double newline still produces an empty centered
            // line. Each line is centered to 46 characters.
            for (String testHeRow : ricevuta.split("\\n\\n\\n")) {
                String [] rowsHead = testHeRow.split("\\n");
                for (String rigaRicevuta : rowsHead)
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(rigaRicevuta, 46)).append("\" />");
            }
            request.append("<endFiscalReceipt operator=\"1\" />")
                    .append("<endNonFiscal operator=\"1\" />")
                    .append("</printerNonFiscal>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");
            // One request per copy. The printer reply is ignored, so a failed copy does not stop
            // the remaining ones.
            this.epsonProtocol.sendCommandToPrinter(request.toString());
        }
    }

    public EpsonFP81IIReplyPacketData stampaFattura(ItemInvoicePrintable item,
                                                    Venban venban,
                                                    Cassiere cassiere) {
        try {
            EpsonFP81IIReplyPacketData replyData = null;
            // Copy numbers start at 1 and are passed to the body builder. Only the reply to the
            // last copy is kept, and with zero copies the method returns null.
            for (int i = 1 ; i <= item.getNumeroCopieFattura() ; i++) {
                String request = getBodyStampaFattura(item, venban, cassiere, i).toString();
                StringBuilder fullRequest = new StringBuilder();
                fullRequest.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                        .append("<s:Body>")
                        .append(request)
                        .append("</s:Body>")
                        .append("</s:Envelope>");
                replyData = this.epsonProtocol.sendCommandToPrinter(fullRequest.toString());
                // POS receipts go out only with electronic payments enabled and a POS configured,
                // or with a Pagamico drawer flagged as a bank POS, and only when a paid-payments
                // map exists. They are printed after every invoice copy, so N invoice copies
                // repeat them N times.
                if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) ||
                        (pc.getDrawerConfiguration() != null && (pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))) &&
                        item.getElectronicPaymentsPaid() != null) {
                    //Stampiamo la ricevuta del POS INTEGRATO
                    for (Map.Entry<String, ElectronicPaymentStructure> entry : item.getElectronicPaymentsPaid().entrySet()) {
                        ElectronicPaymentStructure ePS = entry.getValue();
                        for (ElectronicPaymentItem ePI : ePS.getElectronicPaymentItems()) {
                            if (ePI.isPayed() && !StringUtils.isEmpty(ePI.getPaymentPosResult().getRicevuta())) {
                                // Copy count priority: SATISPAY(ARG) with SatisPay printing on,
                                // then a Pagamico bank POS, then the generic POS setting. If none
                                // applies the count stays 0, and stampaRicevutaPos then sends
                                // nothing.
                                int copie = 0;
                                if(entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay())
                                    copie = pc.getCopieRicevuteSatisPay();
                                else if(pc.getDrawerConfiguration() != null && (pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))
                                    copie = ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos();
                                else if(pc.isStampaRicevutaPos())
                                    copie = pc.getCopieRicevutaPos();
                                stampaRicevutaPos(copie, ePI.getPaymentPosResult().getRicevuta());
                            }
                        }
                    }
                }
            }
            return replyData;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }

    public EpsonFP81IIReplyPacketData voidFiscalDocument(Context context,
                                                         Venban venban) {
        try {

            StringBuilder request = new StringBuilder();

            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerFiscalReceipt>")
                    .append("<printRecMessage ")
                    .append(" operator=\"1\"")
                    .append(" messageType=\"4\"")
                    .append(" message=\"");
            // The message is "VOID", then the Z closure and receipt number each left-padded with
            // zeros to 4 digits, then the date and serial number. For example, closure 12 and
            // receipt 7 give "VOID 0012 0007 ...". Values longer than 4 digits are not cut.
            request.append("VOID ").
                    append(StringUtils.leftPad(String.valueOf(venban.getzClosure()), 4, "0")).append(" ").  //chiusura z
                    append(StringUtils.leftPad(String.valueOf(venban.getNumero()), 4, "0")).append(" ").     //numero scontrino
                    append(DateController.SF20Date(venban.getData())).append(" ").       //data scontrino
                    append(venban.getMatricola());     //matricola fiscale stampante
            request.append("\"")
                    .append(" font=\"1\"")
                    .append(" index=\"1\"")
                    .append(" />")
                    .append("</printerFiscalReceipt>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");

            return this.epsonProtocol.sendCommandToPrinter(request.toString());
        }
        catch (Exception e) {
            // This logs through the context argument, not mContext.
            e.printStackTrace();
            MainLogger.getInstance(context).writeLog("ERROR - VOID DOCUMENT EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }


    /**
     * Prints a non-fiscal copy of a stored sale. Rows are grouped as in the original receipt, PVP
     * rows and products excluded by the database are skipped, and tobacco payments are left out of
     * the total.
     */
    public EpsonFP81IIReplyPacketData stampaCopiaScontrino(Cassiere cassiere,
                                                           Venban venban) {
        try {
            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerNonFiscal>")
                    .append("<beginNonFiscal operator=\"1\" />")
                    .append("<displayText operator=\"1\" data=\"").append("Stampa copia scontrino in corso...").append("\"/>");
            double tabacchiPagati = dbHandler.getTotaleTabacchiPagamento(venban);   //totale tabacchi pagati

            TreeNode rowsVb = dbHandler.getVenbanRowsBy(venban.getId());

            //RECUPERO I PAGAMENTI PRESI E CALCOLI
            double paga;
            boolean tabacchiPagatiPrinted = false;

            // A date that does not match the international pattern throws here. The method then
            // returns the failure packet and nothing is sent.
            Date dateD = DateController.getInternationalPattern().parse(venban.getData());
            request.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString(("COPIA SCONTRINO"), 46))
                    .append("\" />");
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(Utils.centerString(("RIF. NUM. ") + venban.getNumero() + (" DEL ") + DateController.getInstance(mContext).getCurrentPattern().format(dateD), 46))
                    .append("\" />");
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            if(!venban.getScontrinoParlante().trim().isEmpty())
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\" />");

            //STAMPO LE ROW
            for (Object treeItem : MobiposController.raggruppaMovimenti(rowsVb, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
                TreeNode node = (TreeNode) treeItem;
                VenbanRow row = (VenbanRow) node.getValue();    //prendiamo la VenbanRow
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;   //non la consideriamo
                //RECUPERO IL PRODOTTO
                long productId = MobiposController.getIdProductByRowOnList(node); //prodotto associato alla row
                if (dbHandler.getEscludiByProductId(productId, 0))
                    continue;
                if (row.getTipo().equalsIgnoreCase("RE")) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(("RESO"), 46)).append("\" />");
                    // Item lines are 34 left-aligned characters plus 12 right-aligned, 46 in
                    // total. A longer description widens the line instead of being cut.
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                }
                else if(row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")){
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                }else{
                    // The quantity line is centered to 48 characters, unlike the 46 used
                    // elsewhere. It appears only when the quantity is not exactly 1.
                    if (row.getQty() != 1)
                        request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString((row.getQtyToPrint() + " X ") + Utils.decimalFormat(row.getPrezzo()), 48)).append("\" />");
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                    // The discount amount is quantity times the unit difference. For example, qty
                    // 2, price 10 and discounted price 8 print a minus sign followed by 4.
                    if (row.getPrezzo() != row.getPrezzoScontato()) {
                        request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-34s", ("SCONTO ") + Utils.decimalFormat(row.getSconto()) + " %"))
                                .append(String.format("%12s", "-" + Utils.decimalFormat(row.getQty() * (row.getPrezzo() - row.getPrezzoScontato()))))
                                .append("\" />");
                    }
                }
            }
            //STAMPA MANCE E ACCONTI

            for (VenbanExtraPrint vOB : dbHandler.getExtraManceByVenbanId(venban.getId()))
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.mancia))).append(String.format("%12s", Utils.decimalFormat(vOB.getTotale()))).append("\" />");

            for (VenbanExtraPrint vOB : dbHandler.getExtraAccontoByVenbanId(venban.getId()))
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.acconto))).append(String.format("%12s", Utils.decimalFormat(vOB.getTotale()))).append("\" />");

            request.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            //--PRINT TOT EURO--
            request.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-34s", "TOT. EURO"))
                    .append(String.format("%12s", Utils.decimalFormat(venban.getTotale() - tabacchiPagati)))
                    .append("\" />");
            //--PRINT PAYMENT AND MERCHANDISE--
            if ((paga = venban.getPaga1()) > 0) {
                // Tobacco payments are already taken out of TOT. EURO, so they are subtracted once
                // from the first payment, in the order cash, cards, checks, credit, custom, whose
                // amount is strictly greater. For example, with a total of 50, tobacco 20, cash 15
                // and card 35, this prints TOT 30, CONTANTI 15 and CARTE 15. If no payment exceeds
                // the tobacco amount, nothing is subtracted from any payment line.
                if (paga > tabacchiPagati && tabacchiPagati != 0) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CONTANTI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CONTANTI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga2()) > 0) {
                // The flag keeps a later payment from being reduced a second time once an earlier
                // line has absorbed the tobacco amount. Cash is checked first, so its test does
                // not need the flag.
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CARTE"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CARTE"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga3()) > 0) {
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "ASSEGNI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "ASSEGNI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga4()) > 0) {
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CREDITO"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CREDITO"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }

            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                // The subtraction on doubles is rounded half-up to 2 decimals so the printed
                // amount carries no floating-point residue.
                if (payment.getImportoStampa() > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" data=\"")
                            .append(String.format("%-34s", payment.getFormaPagamento()))
                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImportoStampa(), tabacchiPagati), 2, BigDecimal.ROUND_HALF_UP))))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" data=\"")
                            .append(String.format("%-34s", payment.getFormaPagamento()))
                            .append(String.format("%12s", Utils.decimalFormat(payment.getImportoStampa())))
                            .append("\" />");
            }

            // The identifiers are zero-padded to 4, 4 and 8 digits. For example, 3, 12 and 45 give
            // "0003-0012-00000045".
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                   .append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />")
                   .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                   .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                   .append("-")
                   .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                   .append("-")
                   .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                   .append("\" />");

            // The ticket number is printed only when it is non-zero and the register enables it.
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                request.append("<printNormal operator=\"1\" font=\"2\" data=\"* TICKET NUMERO: ").append(venban.getNumeroTicket()).append(" *\" />");
            }

            //STAMPA CODICE BARRE SOLO SE ABILITATA
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");       //DEVE STAMPARE UNA RIGA BIANCA
            // The barcode payload is "{A", then the point of sale padded to 3 digits, the register
            // to 4 and the sale id to 9. For example, 3, 12 and 4567 give "{A0030012000004567".
            // The point of sale is padded to 3 digits here but to 4 in the text footer, and longer
            // values are not truncated.
            if (pc.getStampaBarcodeDocumentoCommerciale())
                request.append("<printBarCode")
                        .append(" operator=\"1\"")
                        .append(" position=\"80\"")
                        .append(" width=\"2\"")
                        .append(" height=\"66\"")
                        .append(" hRIPosition=\"1\"")
                        .append(" hRIFont=\"B\"")
                        .append(" codeType=\"CODE128\"")
                        .append(" code=\"{A")
                        .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                        .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                        .append(StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0"))
                        .append("\" />");

            request.append("<endNonFiscal operator=\"1\" />")
                    .append("</printerNonFiscal>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");

            return this.epsonProtocol.sendCommandToPrinter(request.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            // Failures are logged under a PRECONTO label and answered with the same fixed failure
            // packet as the other methods.
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }


}
