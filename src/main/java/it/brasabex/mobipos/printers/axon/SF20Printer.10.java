package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SF20Printer {
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    private final Context mContext;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final DBHandler dbHandler;
    private final ModelPrinter modelPrinter;
    private final IAxonMicrelecProtocol instance;

    public AxonMicrelecReplyPacketData stampaCopiaScontrinoNonFiscale(Venban venban, TreeNode<VenbanRow> movimenti) {
        AxonMicrelecReplyPacketData rt = null;
        try {
            instanceAxon();
            // Every printer command in this method sits between startQueuing and stopQueing.
            instance.startQueuing();
            stampaIntestazione(2, true);
            instance.writeCommand("W/");
            //Stampo lo scontrino parlante
            if (!StringUtils.isEmpty(venban.getScontrinoParlante())) {
                instance.printNonFiscalLine(venban.getScontrinoParlante().toUpperCase(Locale.getDefault()), NO_PARAMS);
            }
            // Rows are grouped before printing, with variants merged when the store setting asks
            // for it, using the last price list of this sale. The result is then flattened into a
            // list.
            List<TreeNode<VenbanRow>> listMovimenti = MobiposController.raggruppaMovimenti(movimenti, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList();
            for (TreeNode<VenbanRow> movimento : listMovimenti) {
                VenbanRow movimentoValue = movimento.getValue();
                // PVP rows never print on the copy.
                if (movimentoValue.getTipo().equalsIgnoreCase("PVP")) continue;
                long articoloIdToSearch = MobiposController.getIdProductByRowOnList(movimento);
                // Rows whose product is flagged as excluded are skipped entirely, including any
                // discount line.
                if (!dbHandler.getEscludiByProductId(articoloIdToSearch,0)) {
                    if (movimentoValue.getTipo().equalsIgnoreCase("RE")) { //Reso di un prodotto
                        // The description width is reduced by 20 so that the 6-character "RESO: "
                        // prefix and the 14-character amount column still fit on one line.
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "RESO: " + movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(20)), movimentoValue.getPrezzo()), NO_PARAMS);
                    } else if (movimentoValue.getTipo().equalsIgnoreCase("SC") || movimentoValue.getTipo().equalsIgnoreCase("SCF")) { //Sconto a Valore
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(movimentoValue.getTotale())), NO_PARAMS);
                    } else if (movimentoValue.getTipo().equalsIgnoreCase("MR")) {
                        // Here the width is reduced by 16 to leave room for the 2-character "* "
                        // prefix plus the 14-character amount column.
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "* " + movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(16)), Utils.decimalFormat(Precision.round(movimentoValue.getTotale(),2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    } else { //Prodotto Normale
                        Prodotto p = dbHandler.getProductById(articoloIdToSearch, pv.getCountryId(),movimentoValue.getIdListino());
                        if (p != null) {
                            if (p.getaPeso()) {
                                instance.printNonFiscalLine(movimentoValue.getDescrizioneProdottoEcr(), NO_PARAMS);
                                // The tare part is left out when the tare is zero, so the line
                                // then shows only the net weight.
                                String stampaTara = ((movimentoValue.getTara() > 0) ? "Tara " + Utils.threeDecimalFormat(movimentoValue.getTara()) + " kg " : "") + "Netto " + Utils.threeDecimalFormat(movimentoValue.getQty()) + " kg ";
                                instance.printNonFiscalLine(stampaTara, NO_PARAMS);
                                if (movimentoValue.getPrezzo() != movimentoValue.getPrezzoScontato()) {
                                    String prezziReal = movimentoValue.getQtyToPrint() + " kg " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), prezziReal, Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                                } else {
                                    String prezzi = movimentoValue.getQtyToPrint() + " kg " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzoScontato(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), prezzi, Utils.decimalFormat(movimentoValue.getTotale())), NO_PARAMS);
                                }
                            } else {
                                // A "qty x price" line is printed only when the quantity is not
                                // exactly 1.
                                if (movimentoValue.getQty() != 1) {
                                    String prezzi = movimentoValue.getQtyToPrint() + " " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                    instance.printNonFiscalLine(prezzi, NO_PARAMS);
                                }
                                // This line shows the gross amount, price × qty rounded half-up to
                                // 2 decimals, for example 2 × 2.50 = 5.00. Any discount is printed
                                // on its own line further down.
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        } else {
                            //Se è prodotto manuale
                            if (movimentoValue.getQty() != 1) {
                                String prezzi = movimentoValue.getQtyToPrint() + " " + "x" + " " + Utils.customDecimalFormat(movimentoValue.getPrezzo(), MobiPOSApplication.getListino(mContext, movimentoValue.getIdListino()).getDecimali());
                                instance.printNonFiscalLine(prezzi, NO_PARAMS);
                            }
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), movimentoValue.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(movimentoValue.getPrezzo() * movimentoValue.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        }
                        // This also runs for weighed items, so they get the gross line and then
                        // this discount line. The amount is qty × (price − discounted price), so 3
                        // × (10.00 − 8.50) prints -4.50.
                        if (movimentoValue.getPrezzo() != movimentoValue.getPrezzoScontato()) //Avevo lo sconto
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTO " + Utils.decimalFormat(movimentoValue.getSconto()) + " %", "-" + Utils.decimalFormat(Precision.round(movimentoValue.getQty() * (Utils.substract(movimentoValue.getPrezzo(), movimentoValue.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    }
                }
            }
            //Stampo le eventuali mance e acconti
            List<VenbanExtraPrint> extras = dbHandler.getExtraManceByVenbanId(venban.getId());
            for (VenbanExtraPrint extra : extras) {
                // Tips are rounded half-up to 2 decimals here, but deposits below are printed as
                // stored.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.mancia), Utils.decimalFormat(Precision.round(extra.getTotale(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
            }

            extras = dbHandler.getExtraAccontoByVenbanId(venban.getId());
            for (VenbanExtraPrint extra : extras) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.acconto), Utils.decimalFormat(extra.getTotale())), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            // The tobacco total is subtracted from the first payment line that is larger than it
            // and from nothing else. For example, cash 30.00 with 10.00 of tobacco prints CONTANTI
            // 20.00. A payment equal to or below the tobacco total prints in full and leaves the
            // subtraction to the next one.
            double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(venban);
            if (!venban.getTipoMovimento().equalsIgnoreCase("PR")) { //Se NON E' FATTURA PROFORMA
                // This flag is what keeps the tobacco amount from being subtracted twice. Every
                // later payment branch has to check it and set it.
                boolean stampato = false;
                if (venban.getPaga1() != 0) {
                    if (venban.getPaga1() > totaleTabacchi && totaleTabacchi != 0) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(venban.getPaga1())), NO_PARAMS);
                }
                if (venban.getPaga2() != 0) {
                    if (venban.getPaga2() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(venban.getPaga2())), NO_PARAMS);
                }

                if (venban.getPaga3() != 0) {
                    if (venban.getPaga3() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(venban.getPaga3())), NO_PARAMS);
                }

                if (venban.getPaga4() != 0) {
                    String paga4 = (pc.isXml70() && venban.isSegueFattura() ? "NON RISCOSSO SEGUE FATTURA" : "CREDITO");
                    // The label is cut so it fits before the 14-character amount column. The
                    // longer "segue fattura" text applies only on XML 7.0 tills.
                    paga4 = Utils.substring(paga4, modelPrinter.getMaxRowSizeLess(14));
                    if (venban.getPaga4() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), paga4, Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        stampato = true;
                    } else
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), paga4, Utils.decimalFormat(venban.getPaga4())), NO_PARAMS);
                }

                // A null list of custom payments is skipped. Custom payments can also take the
                // tobacco subtraction.
                if (venban.getPagamentiPersonalizzati() != null) {
                    for (VenbanPayment vp : venban.getPagamentiPersonalizzati()) {
                        if (vp.getImporto() > totaleTabacchi && totaleTabacchi != 0 && !stampato) {
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), vp.getFormaPagamento(), Utils.decimalFormat(Precision.round(Utils.substract(vp.getImporto(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            stampato = true;
                        } else
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), vp.getFormaPagamento(), Utils.decimalFormat(vp.getImporto())), NO_PARAMS);
                    }
                }
            } else {
                // A pro-forma prints only paga10 as cash, with the same tobacco subtraction as the
                // other payment lines.
                if (venban.getPaga10() > totaleTabacchi && totaleTabacchi != 0)
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga10(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                else
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(venban.getPaga10()), 8), NO_PARAMS);
            }
            // TOTAL also leaves out tobacco, so with a total of 50.00 and 10.00 of tobacco it
            // prints 40.00, matching the reduced payment lines above.
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(Utils.substract(venban.getTotale(), totaleTabacchi))), D_HEIGHT_PARAMS); //TOTALE
            instance.printNonFiscalEmptyLine();
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                instance.printNonFiscalEmptyLine();
                // The ids are padded with spaces and then zeros replace the spaces, which
                // left-pads them with zeros.
                String idV = String.format("%3s", pv.getId()).replace(' ', '0');
                String idC = String.format("%4s", pc.getId()).replace(' ', '0');
                String numDoc = StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0");
                String progressivo = idV + idC + numDoc;
                // The payload is the store id padded to 3 digits, the till id padded to 4 and the
                // sale id padded to 9, so store 5, till 12 and sale 345 give "0050012000000345"
                // with length 16. Ids longer than their width are not cut, so the length is taken
                // from the string itself rather than fixed at 16.
                instance.writeCommand("[/60/2/" + 2 + "/" + 73 + "/" + progressivo.length() + "/" + progressivo + "/");
                instance.printNonFiscalEmptyLine();
            }
            stampaFilialeTermCassiere(venban.getIdPuntoVendita(), venban.getIdPuntoCassa(), venban.getIdCassiere());
            // The ticket number prints only when it is non-zero and the till has ticket printing
            // enabled.
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("* TICKET NUMERO : " + venban.getNumeroTicket() + " *", D_HEIGHT_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            // The customer block needs the till setting, a non-zero customer id and a customer
            // that is actually found.
            if (pc.getStampaAssociaCliente() && venban.getIdCliente() != 0) {
                Cliente cliente = dbHandler.getClienteById(venban.getIdCliente());
                if (cliente != null) stampaDatiClientiNonFiscale(cliente);
            }
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            // Code 0 means success. A protocol failure returns the printer's own reply instead,
            // and any other exception returns -55002.
            rt = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ex) {
            rt = ex.getAxonMicrelecReplyPacketData();
        } catch (Exception ex) {
            ex.printStackTrace();
            rt = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            // This disconnect runs on every path, including after a failure.
            instance.disconnect();
        }
        return rt;
    }


    /**
     * This method neither connects nor disconnects, and it does not start a queue. Without a sale
     * it prints only the card's current balance as available points.
     */
    public void stampaSituazionePunti(Venban venban,Fidelity fidelity,CloudOrdini ordiniOnline) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("Situazione Punti",NO_PARAMS);
        instance.printNonFiscalLine("FIDELITY CARD : "+fidelity.getNumCard(),D_HEIGHT_PARAMS);
        int puntiDisponibiliPrimaDelLoNontro = fidelity.getPuntiDisponibli();
        if (venban != null) {
            // When a sale is given, its fidelity data must be present.
            int puntiUsati = venban.getVenbanFidelity().getPuntiUsati();
            int puntiRimasti = venban.getVenbanFidelity().getPuntiPresi() - venban.getVenbanFidelity().getPuntiUsati();
            //Il tutale dei punti usati da ordini online + quello del venban
            if (ordiniOnline != null){
                // Points used by the online order are added only to the printed "used" count. The
                // available balance is worked out from this sale alone.
                puntiUsati += ordiniOnline.getPuntiUsati();
            }

            instance.printNonFiscalLine("Punti Utilizzati: "+puntiUsati,NO_PARAMS);
            instance.printNonFiscalLine("Punti Guadagnati: "+venban.getVenbanFidelity().getPuntiPresi(),NO_PARAMS);
            instance.printNonFiscalLine("Punti Saldo Precedenti: "+puntiDisponibiliPrimaDelLoNontro,NO_PARAMS);
            //Ricalcolo i punti disponibili
            puntiDisponibiliPrimaDelLoNontro += puntiRimasti;
        }
        instance.printNonFiscalLine("Punti Disponibili: "+puntiDisponibiliPrimaDelLoNontro,NO_PARAMS);
        instance.printNonFiscalEmptyLine();
    }
    public void stampaDatiClientiNonFiscale(Cliente c) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine("DATI CLIENTE",NO_PARAMS_CENTER);
        // The description and address are both split at 48 characters per line.
        String[] clienteString = Utils.SplitStringIntoArrayFixedLength(c.getDescrizione(),48);
        for(String cl : clienteString)
            instance.printNonFiscalLine(cl,NO_PARAMS);
        String[] indirizzo = c.getIndirizzoInfoToPrintArray(48); //Spezzo l'indirizzo in piu righe
        for(String ind : indirizzo)
            instance.printNonFiscalLine(ind,NO_PARAMS);
        if (!StringUtils.isEmpty(c.getCf())) {
            instance.printNonFiscalLine(c.getCf(), NO_PARAMS);
        }
        if (!StringUtils.isEmpty(c.getPiva())) {
            instance.printNonFiscalLine(c.getPiva(), NO_PARAMS);
        }
        if (!StringUtils.isEmpty(c.getNote())) {
            // Notes may be longer than one line, so they go through the multi-line call.
            instance.printNonFiscalMultiLine(c.getNote(), NO_PARAMS);
        }
        instance.printNonFiscalEmptyLine();
    }
}
