package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/*
 * This file shows one section of the EpsonFP81IIPrinter class. This section builds the
 * XML for a pre-bill (preconto) print job: header, table and customer details, the item
 * rows with discounts, extras, totals, footers, elimination codes and barcode, then sends
 * it to the printer. Members used here but declared elsewhere in the class:
 *
 *   public static String stampaNote(String s) throws Exception
 *   private String getString(int i)
 */
public class EpsonFP81IIPrinter {

    private final EpsonFP81IIProtocol epsonProtocol;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final Context mContext;
    private final DBHandler dbHandler;

    /**
     * Builds one non-fiscal SOAP document for the pre-bill and sends it in a single call. If no
     * product row is printable, it returns a success packet and nothing is printed. Any exception
     * is logged and ends in a failure packet with code -100, so a partly built document is never
     * sent.
     */
    public EpsonFP81IIReplyPacketData stampaPreconto(ItemPrecontoStampa precontoStampa) {
        StringBuilder t = new StringBuilder();
        try {
            List<Long> listId = precontoStampa.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList());
            //conto se c'è almeno una riga che deve essere stampata
            if (!dbHandler.contaisNotEsclusi(new ArrayList<>(listId), 1))
                return new EpsonFP81IIReplyPacketData(true, "", 0, "", 0);
            t.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            t.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            t.append("<s:Body>");
            t.append("<printerNonFiscal>");
            t.append("<beginNonFiscal operator=\"1\" />");

            t.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 3);
            if (intestazione != null) {
                if (!intestazione.getInte1().trim().isEmpty())
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getInte1().trim(), 46)).append("\" />");
                if (!intestazione.getInte2().trim().isEmpty()) {
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getInte2().trim(), 46)).append("\" />");
                }
            }
            if (precontoStampa.getTavolo() != null && precontoStampa.getSala() != null) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                // Table id 0 together with room id 0 marks a counter sale. Room id 0 with an
                // Asporto table marks a takeaway or delivery. Table id -100 gets its own delivery
                // label.
                if (precontoStampa.getTavolo().getId() == 0 && precontoStampa.getSala().getId() == 0) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.banco)).append("\" />");
                } else if (precontoStampa.getSala().getId() == 0 && precontoStampa.getTavolo() instanceof Asporto) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(getString(R.string.prDatiAsporto)).append(((Asporto) precontoStampa.getTavolo()).getNumero()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.customerUpper)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(mContext.getString(R.string.typeConsegnaUpper)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getTipoDesc(mContext)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.prDataDelivery)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getDataOraConsegnaCurrent(mContext)).append("\" />");
                    Cliente c = dbHandler.getClienteById(((Asporto) precontoStampa.getTavolo()).getIdClienteAsporto());
                    if (c != null && !c.getPhone().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.phone)).append("\" />");
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(c.getPhone()).append("\" />");
                    }
                    if (!((Asporto) precontoStampa.getTavolo()).getIndirizzo().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.adress)).append("\" />");
                        stampaNote(((Asporto) precontoStampa.getTavolo()).getIndirizzo());
                    }
                    if (((Asporto) precontoStampa.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                        if (!((Asporto) precontoStampa.getTavolo()).getDescRider().isEmpty()) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.rider)).append("\" />");
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getDescRider()).append("\" />");
                        }
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.payment)).append("\" />");
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getTipoPagamentoPrint(mContext)).append("\" />");
                        if (((Asporto) precontoStampa.getTavolo()).getRestoCosegnato() > 0) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.restoConsegnato)).append("\" />");
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(Utils.decimalFormat(((Asporto) precontoStampa.getTavolo()).getRestoCosegnato())).append("\" />");
                        }
                    }
                    if (!((Asporto) precontoStampa.getTavolo()).getNote().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append("Note").append("\" />");
                        stampaNote(((Asporto) precontoStampa.getTavolo()).getNote());
                    }
                } else if (precontoStampa.getTavolo().getId() == -100) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.prPrintDelivery)).append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                } else {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.table)).append(" : ").append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.sala)).append(" : ").append(precontoStampa.getSala().getDescrizione()).append("\" />");
                    // The bill description is printed only when the table has more than one bill.
                    if (precontoStampa.getTavolo().getnConto() > 1)
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.cc)).append(" : ").append(precontoStampa.getTavolo().getDescrizioneConto()).append("\" />");
                }
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            // The ticket number is printed only when there are no elimination codes, because that
            // section prints its own numbers.
            if (precontoStampa.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (precontoStampa.getEliminaCodes() == null || precontoStampa.getEliminaCodes().isEmpty())) {
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"TICKET NUMERO : ").append(precontoStampa.getNumeroTicket()).append("\" />");
            }
            if (precontoStampa.havePrintConto()) {
                // The bill description is cut to 30 characters so the line fits the width.
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(mContext.getResources().getString(R.string.p_03)).append(Utils.substring(dbHandler.getContoById(precontoStampa.getnConto()).getDescrizione(), 30)).append("\" />");
            }
            t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("Operatore").append(" : ").append(Utils.substring(precontoStampa.getOperatore().getNominativo(), 30)).append("\" />");
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // Two running sums are kept. totale covers only rows that pass the exclusion and "C"
            // filters, and is the amount printed as TOTAL. preconto covers every row except PVP,
            // whether excluded or not, and is the base for automatic service and the barcode.
            double totale = 0;
            double preconto = 0;
            double coperto = 0, servizio = 0;
            //CICLO E STAMPO LE RIGHE IN COMANDA
            for (TreeNode v : precontoStampa.getVenbanRows().toTreeList()) {
                RigaVenditaAbstract rvs = (RigaVenditaAbstract) v.getValue();
                // PVP rows are skipped before any sum, so they count in neither totale nor
                // preconto.
                if (rvs.getTipo().equalsIgnoreCase("PVP")) continue;
                long idProdotto = MobiposController.getIdProductByRowOnList(v);
                //E' ESCLUSO DALLA STAMPA ?
                boolean isExcluded = dbHandler.getEscludiByProductId(idProdotto, 1);
                // Excluded products and "C" rows print nothing and stay out of totale. They still
                // reach the preconto sum below.
                if (!isExcluded && !rvs.getTipo().equalsIgnoreCase("C")) {
                    if (rvs.getTipo().equalsIgnoreCase("O")) {
                        // Cover and service rows are not printed one by one. Their amounts are
                        // summed and printed as a single COPERTO or SERVIZIO line after the item
                        // list.
                        coperto += rvs.getTotale();
                    } else if (rvs.getTipo().equalsIgnoreCase("SRV")) {
                        servizio += rvs.getTotale();
                    } else if (rvs.getTipo().equalsIgnoreCase("RE")) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RESO", 46)).append("\" />");
                        // Each row is a 33-character left-aligned description, a space, and a
                        // 12-character right-aligned amount, giving 46 characters. "&" is written
                        // as "&amp;" because the text is placed inside an XML attribute.
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(rvs.getTotale()))).
                                append("\" />");
                    } else if (rvs.getTipo().equalsIgnoreCase("SC") ||
                            rvs.getTipo().equalsIgnoreCase("SCF")) {
                        //ESEGUO UN DISPLAY VUOTO PRIMA DELLA RIGA DI SCONTO
                        t.append("<displayText operator=\"1\" data=\"\"/>");
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.substring(rvs.getDescrizioneProdottoEcr(), 33))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(rvs.getTotale()))).
                                append("\" />");
                    } else if (rvs.getTipo().equalsIgnoreCase("MR")) {
                        // MR rows print qty times price rounded half-up to 2 decimals, not
                        // getTotale. totale still adds getTotale, so the printed amount and the
                        // sum can differ.
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", "* " + Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rvs.getQty() * rvs.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP)))).
                                append("\" />");
                    } else {
                        // A quantity line is printed only when qty is not exactly 1. For example,
                        // qty 3 and price 2.50 prints "3 x 2,50" (as Utils.decimalFormat renders
                        // it) above the row.
                        if (rvs.getQty() != 1) {
                            //STAMPO LA QTA'
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(rvs.getQtyToPrint()).append(" x ").append(Utils.decimalFormat(rvs.getPrezzo())).append("\" />");
                        }
                        //STAMPO LA RIGA
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rvs.getQty() * rvs.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP)))).
                                append("\" />");
                        //STAMPO LO SCONTO SE ESISTE
                        if (rvs.getPrezzo() != rvs.getPrezzoScontato()) {
                            // The discount amount is (price minus discounted price) times qty,
                            // rounded half-up to 2 decimals. For example, price 10.00, discounted
                            // 8.00 and qty 3 prints -6.00. The label shows the percentage from
                            // getSconto.
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                    append(String.format("%-33s", "SCONTO " + Utils.decimalFormat(rvs.getSconto()) + " %")).
                                    append(" ").append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(rvs.getPrezzo(), rvs.getPrezzoScontato()) * rvs.getQty(), 2, BigDecimal.ROUND_HALF_UP)))).
                                    append("\" />");
                        }
                    }
                    totale += rvs.getTotale();
                }
                preconto += rvs.getTotale();
            }
            // Tips and deposits are read only once the sale is completed. Each one is added to
            // both totale and preconto.
            if (precontoStampa.getVenban() != null && precontoStampa.getVenban().getCompleted()) {
                //ESTRAGGO LE MANCE
                List<VenbanExtraPrint> manceSave = dbHandler.getExtraManceByVenbanId(precontoStampa.getVenban().getId());
                for (VenbanExtraPrint v : manceSave) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-33s", Utils.replaceChar(Utils.substring(mContext.getString(R.string.mancia), 33), "&", "&amp;"))).
                            append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(v.getTotale(), 2, BigDecimal.ROUND_HALF_UP)))).
                            append("\" />");
                    totale += v.getTotale();
                    preconto += v.getTotale();
                }
                //ESTRAGGO L'ACCONTO
                List<VenbanExtraPrint> acontiSave = dbHandler.getExtraAccontoByVenbanId(precontoStampa.getVenban().getId());
                for (VenbanExtraPrint v : acontiSave) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-33s", Utils.substring(mContext.getString(R.string.acconto), 33))).
                            append(" ").append(String.format("%12s", Utils.decimalFormat(v.getTotale()))).
                            append("\" />");
                    totale += v.getTotale();
                    preconto += v.getTotale();
                }
            }
            //STAMPO IL TOTALE DEL COPERTO
            if (coperto != 0) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                        append(String.format("%-33s", "COPERTO ")).
                        append(" ").append(String.format("%12s", Utils.decimalFormat(coperto))).
                        append("\" />");
            }
            //STAMPO IL TOTALE DEL SERVIZIO
            if (servizio == 0 && precontoStampa.getSala() != null && precontoStampa.getSala().isServizioAutomatico()) {
                servizio = Precision.round(precontoStampa.getSala().getServizioPerc() * preconto / 100, 2, BigDecimal.ROUND_HALF_UP);
                totale += servizio;
            }
            if (servizio != 0) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                        append(String.format("%-33s", "SERVIZIO ")).
                        append(" ").append(String.format("%12s", Utils.decimalFormat(servizio))).
                        append("\" />");
            }
            //STAMPO IL TOTALE A PERSONA
            if (pc.getContoRomana() && precontoStampa.getNumeroContiRomana() > 1) {
                double iconto = totale / precontoStampa.getNumeroContiRomana();
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"Tot. a Persona: ").
                        append(Utils.decimalFormat(iconto)).append(" Euro\"/>");
            }
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // TOTAL is padded to 36 characters and the amount to 10, filling the same 46-character
            // width used by the item rows.
            t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%-36s", "TOTAL")).append(String.format("%10s", Utils.decimalFormat(totale))).append("\" />");
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            //AGGIUNGO IL PIE SE ESISTE
            if (intestazione != null && intestazione.getPie1() != null) {
                if (!intestazione.getPie1().getPie().trim().isEmpty()) {
                    if (intestazione.getPie1().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie1().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie2().getPie().trim().isEmpty()) {
                    if (intestazione.getPie2().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie2().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie3().getPie().trim().isEmpty()) {
                    if (intestazione.getPie3().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie3().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie4().getPie().trim().isEmpty()) {
                    if (intestazione.getPie4().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie4().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie5().getPie().trim().isEmpty()) {
                    if (intestazione.getPie5().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie5().getPie().trim(), 46)).append("\" />");
                    }
                }
            }
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            //STAMPO I CODICI DELL'ELIMINACODE
            if (precontoStampa.getEliminaCodes() != null && !precontoStampa.getEliminaCodes().isEmpty() && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(precontoStampa.getEliminaCodes())) {
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                // The literal text "null" is treated the same as an empty header.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    for (String s : pc.getHeaderEliminaCode().split("\\n"))
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s.replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }
                // With one code, one preparation code and one preparation point in the database,
                // only the centred number is printed. Otherwise each preparation line prints its
                // description, cut to 35 characters, followed by its number.
                if (precontoStampa.getEliminaCodes().size() == 1 && precontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(String.valueOf((precontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione())), 46)).append("\" />");
                } else {
                    for (EliminaCode c : precontoStampa.getEliminaCodes()) {
                        for (PreparazioneCode p : c.getPreparazioneCodes()) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(p.getDescrizione().trim(), 35)).append(" : ").append(p.getNumerazione()).append("\" />");
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                    for (String s : pc.getTestoEliminaCode().split("\\n"))
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s.trim().replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }
                t.append("<printNormal operator=\"1\"  font=\"2\" data=\"\" />");
            }
            //AGGIUNGO IL BARCODE AL PRECONTO
            if ((precontoStampa.getTavolo() == null || (precontoStampa.getTavolo().getIdSala() == 0 && precontoStampa.getTavolo().getId() == 0)) && pc.getFunzionePreconto() == 2) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                t.append("<printBarCode operator=\"1\" qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" codeType=\"QRCODE1\" code=\"").append(MobiposController.generateBarcodeByPreconto(precontoStampa.getnConto(), precontoStampa.getVenbanRows().getSize(), preconto)).append("\" />");
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // Ids are left-padded with zeros: store and till to 4 characters, operator to 8. For
            // example, 12, 3 and 345 print as 0012-0003-00000345. Values longer than the width are
            // not cut.
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                    append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").
                    append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").
                    append(String.format("%8s", precontoStampa.getOperatore().getId()).replace(' ', '0')).
                    append("\" />");
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            t.append("<endNonFiscal operator=\"1\" />");
            t.append("</printerNonFiscal>");
            t.append("</s:Body>");
            t.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(t.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
        }
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

}
