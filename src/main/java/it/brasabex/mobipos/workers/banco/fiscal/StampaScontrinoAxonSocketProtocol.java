/*
 * Prints one sale on an SF20 fiscal printer as an Android AsyncTask. onPreExecute may show a
 * progress dialog, doInBackground talks to the printer through SF20Printer and returns a reply
 * packet whose status is 0 on success or a negative code, and onPostExecute turns that status into
 * a callback on FiscalController.IBaseFiscale or an error dialog. The background step loads the
 * sale rows from DBHandler and sends the sale rows, payments and closing command, then refund
 * documents, POS receipts, coupons, card stubs and nutritional values. The shared
 * ItemResponseFiscale gathers serial number, Z report, operation number, refund totals and
 * queue-number status for the callback, while firstRowPrinted tells the error handling whether the
 * queued commands were flushed.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.common.base.Splitter;

import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.FiscalController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.PrinterErrorDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemResponseFiscale;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Runs once per sale; the reply packet returned by doInBackground is the only value passed to
 * onPostExecute, and everything else reaches the UI thread through the fields below.
 */
public class StampaScontrinoAxonSocketProtocol extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

    /**
     * Used for dialogs, string resources, the logger and the application-wide lookups of shop,
     * till and activation data.
     */
    private final Context mContext;

    /**
     * Stays null when printing in the background, so onPostExecute must check it before
     * dismissing.
     */
    private CustomProgressDialog pd;
    /**
     * True when no UI should appear; it also makes the receipt digital (the I/ command is sent)
     * and moves the non-fiscal footer before the payments.
     */
    private final boolean printBackground;

    /**
     * Carries the sale, payments, extras and options; doInBackground changes some of its values
     * (credit, change, cash, payment type) while building the payment lines.
     */
    private final ItemFiscaleStampa itemFiscaleStampa;
    private final Cassiere cassiere;
    private final FiscalController.IBaseFiscale iBaseFiscale;
    /**
     * Starts with zeros, an empty string and an empty JSON array, and is filled during printing;
     * onPostExecute hands it to SuccessOperation.
     */
    private final ItemResponseFiscale itemResponseFiscale;
    private final ModelPrinter modelloEcr;
    private final DBHandler dbHandler;
    private final Listino listino;
    /**
     * pc, pv and ao are loaded at the start of doInBackground, not in the constructor, and
     * onPostExecute and printNonFiscalInScontrino read pc and ao afterwards.
     */
    private PuntoCassa pc;
    private PuntoVendita pv;
    private ActivationObject ao;
    /**
     * Becomes true only on the non-service path, once the queued commands have been stopped after
     * the closing X/ command; onPostExecute uses it to choose recovery mode and the dismiss
     * listener.
     */
    private boolean firstRowPrinted;

    /**
     * Takes the cashier from itemFiscaleStampa, so that argument must not be null; listino
     * supplies the number of decimals used for row prices.
     */
    public StampaScontrinoAxonSocketProtocol(Context mContext, ModelPrinter modelloEcr, final ItemFiscaleStampa itemFiscaleStampa, final FiscalController.IBaseFiscale iBaseFiscale, boolean printBackground, Listino listino) {
        this.mContext = mContext;
        this.modelloEcr = modelloEcr;
        this.cassiere = itemFiscaleStampa.getCassiere();
        this.itemFiscaleStampa = itemFiscaleStampa;
        this.iBaseFiscale = iBaseFiscale;
        this.printBackground = printBackground;
        this.itemResponseFiscale = new ItemResponseFiscale("", 0, 0, 0, 0, 0, new JSONArray());
        this.dbHandler = DBHandler.getInstance(mContext);
        this.firstRowPrinted = false;
        this.listino = listino;
    }

    /**
     * Runs on the UI thread before doInBackground.
     */
    @Override
    protected void onPreExecute() {
        // Resetting pd here keeps a background print from dismissing a dialog it never opened.
        pd = null;
        if (!printBackground) {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.ma_str31);
            pd.show();
        }
    }

    /**
     * Runs off the UI thread. Every failure becomes a returned packet instead of a thrown
     * exception: protocol errors return the printer's packet, anything else returns status -55002,
     * and the printer is disconnected in finally on every path once it has been created.
     */
    @Override
    protected AxonMicrelecReplyPacketData doInBackground(Void... params) {
        SF20Printer sf20Printer = null;
        try {
            pv = MobiPOSApplication.getPv(mContext);
            pc = MobiPOSApplication.getPc(mContext);
            ao = MobiPOSApplication.getAo(mContext);
            sf20Printer = new SF20Printer(mContext, modelloEcr);
            // Printing happens only when getNoEscludiFiscale is true for this sale; otherwise
            // nothing is sent and status 0 is returned.
            if (dbHandler.getNoEscludiFiscale(itemFiscaleStampa.getVenban().getId())) {
                sf20Printer.instanceAxon();
                //RECUPERO NUMERO COLONNE RIGHE
                int rows = modelloEcr.sizeRowSale();
                //RECUPERO RIGHE DI VENDITA
                TreeNode<VenbanRow> venbanRows = dbHandler.getVenbanRowsBy(itemFiscaleStampa.getVenban().getId(), 0, false);
                // Waits briefly after opening the connection and before the first status check.
                Thread.sleep(200);
                // A bad printer state throws AxonMicrelecProtocolException here, before anything
                // is queued, and the catch at the end returns its packet.
                sf20Printer.getInstance().checkPrinterStatus();
                // Refund rows grouped by their source sale: key is the remote sale id when set,
                // else the local sale id; each list is printed as one refund document further
                // down.
                Map<Long, ArrayList<VenbanRow>> moviResi = new HashMap<>();
                //Lista di aliquote che ci sono nel carrello
                ArrayList<Double> aliquotedelCarrello = new ArrayList<>();
                boolean isG100 = sf20Printer.getInstance().getIsG100();
                //RICALCOLO TIMEOUT LETTURA E SCRITTURA
                sf20Printer.getInstance().increaseRetryParametersIfBusy(venbanRows.getSize());
                boolean moduloAddetiNutrizionali = MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali();
                ArrayList<VenbanRow> venbanRowValoreNutrizionali = null;
                if (moduloAddetiNutrizionali)
                    venbanRowValoreNutrizionali = MobiposController.venbanRowsValoriNutrizionali(dbHandler, venbanRows.toValueList());
                //uso variabili per calcolo tot classi IVA, acconti e resi di prodotti esclusi
                double totaleClase0 = 0, totaleClase1 = 0, totaleAcconti = 0, totaleReso = 0;
                // Stays true only when every row is of type RE; in that case no sale receipt is
                // opened and each refund document is closed by itself.
                boolean noSaleRows = true;
                // One pass over all rows builds the refund groups and all the totals before
                // anything is sent to the printer.
                for (VenbanRow vr : venbanRows.toValueList()) {
                    //recupero aliquota da id aliquota
                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(vr.getIdIva());
                    // Refund rows of printable products add their absolute total to the response
                    // and go into moviResi; refund rows of excluded products only add to the local
                    // totaleReso.
                    if (vr.getTipo().equalsIgnoreCase("RE")) {
                        if (!dbHandler.getEscludiByProductId(vr.getIdProdotto(), 0)) {
                            itemResponseFiscale.setTotaleReso(itemResponseFiscale.getTotaleReso() + Math.abs(vr.getTotale()));
                            if (vr.getRemoteVenbanId() != 0) {
                                //raggruppo i resi per vendita di origine
                                ArrayList<VenbanRow> moviResiPerSc;
                                if (moviResi.containsKey(vr.getRemoteVenbanId()))
                                    moviResiPerSc = moviResi.get(vr.getRemoteVenbanId());
                                else
                                    moviResiPerSc = new ArrayList<>();
                                moviResiPerSc.add(vr);
                                moviResi.put(vr.getRemoteVenbanId(), moviResiPerSc);
                            } else {
                                ArrayList<VenbanRow> moviResiPerSc;
                                if (moviResi.containsKey(vr.getIdVenban()))
                                    moviResiPerSc = moviResi.get(vr.getIdVenban());
                                else
                                    moviResiPerSc = new ArrayList<>();
                                moviResiPerSc.add(vr);
                                moviResi.put(vr.getIdVenban(), moviResiPerSc);
                            }
                        } else {
                            totaleReso += Math.abs(vr.getTotale());
                        }
                    } else
                        noSaleRows = false;
                    // Only with the XML 7.0 setting and a known rate. Class 1 skips MG and
                    // discount rows; class 0 skips discount rows. Example: class 1 rows of 20 and
                    // 30 plus a class 0 row of 10 give totaleClase1 50 and totaleClase0 10.
                    if (pc.isXml70() && aliquotaIva != null) {
                        //CALCOLO TOTALE IVA CLASSE1 E CLASSE0
                        if (aliquotaIva.getClassificazione() == 1) {
                            if (!vr.getTipo().equalsIgnoreCase("MG") && !vr.isDiscountRow(true)) {
                                totaleClase1 += vr.getTotale();
                            }
                            if (!aliquotedelCarrello.contains(aliquotaIva.getAliquota()))
                                aliquotedelCarrello.add(aliquotaIva.getAliquota());
                        }
                        if (aliquotaIva.getClassificazione() == 0 && !vr.isDiscountRow(true))
                            totaleClase0 += vr.getTotale();
                    }
                    //calcolo acconti per righe pagato
                    if (vr.getTipo().equalsIgnoreCase("PP") || vr.getTipo().equalsIgnoreCase("GF")) {
                        totaleAcconti += Math.abs(vr.getTotale());
                    }
                }
                // A sale that contains a printable refund is marked with payment type 11; later
                // the change is added to the cash amount or to the last cash custom payment when
                // that type is set.
                if (itemResponseFiscale.getTotaleReso() > 0)
                    itemFiscaleStampa.getVenban().setTipoPagamento(11);
                //CON PIU' ALIQUOTE VERIFICO CHE NON SIA ABILITATO IL NON RISCOSSO SERVIZI
                if (!sf20Printer.getInstance().getIsG100() && aliquotedelCarrello.size() > 1 && pc.isXml70()) {
                    // Reads payment entries 1 to 20 with "{/i/" and splits each reply on "/". If
                    // fields 7 and 11 read 2 and 0 and field 9 starts with 1, it returns status
                    // -5500100, which onPostExecute reports as the non-collected services payment
                    // being enabled while the sale has several rates. A short reply throws and
                    // ends up in the generic -55002 branch.
                    for (int i = 1; i <= 20; i++) {
                        AxonMicrelecReplyPacketData data = sf20Printer.getInstance().writeCommand("{/" + i + "/");
                        String[] parse = data.getReceivedString().split("/");
                        if (Integer.parseInt(parse[7]) == 2 && Integer.parseInt(parse[11]) == 0 && Integer.parseInt(String.valueOf(parse[9].charAt(0))) == 1) {
                            data.setStatus(-5500100);
                            return data;
                        }
                    }
                }
                // Serial number and Z report number are stored before the receipt is opened, so
                // the response has them even when only refund documents follow.
                itemResponseFiscale.setMatricola(sf20Printer.getInstance().getSerialNumber());
                itemResponseFiscale.setzReport(sf20Printer.getInstance().getZReportNumber());
                // Without sale rows the whole sale receipt is skipped, and only refund documents
                // and the later extras are printed.
                if (!noSaleRows) {
                    //AVVIO ACCODAMENTO SCRITTURA
                    sf20Printer.getInstance().startQueuing();
                    sf20Printer.getInstance().writeCommand("W/");
                    // An email address or background mode makes the receipt digital; the I/
                    // command sends the number returned by digitalScIncrementa for this printer's
                    // IP.
                    if (!itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() || printBackground) {
                        //SCONTRINO DIGITALE
                        sf20Printer.getInstance().writeCommand("I/" + ItemFiscaleStampa.digitalScIncrementa(mContext, modelloEcr.getIp()) + "/0/");
                    }
                    //STAMPA VOCE GENERICA
                    if (itemFiscaleStampa.getVenditaVoceGenerica() != null) {
                        // A generic item is printed as one line holding the whole sale total, with
                        // the item's department taken from its VAT rate.
                        if (itemFiscaleStampa.getVenditaVoceGenerica().getQta() == 1) {
                            String rowCommand = "3/S/" +
                                    Utils.substring(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), rows) +
                                    "//" + itemFiscaleStampa.getVenditaVoceGenerica().getQta() +
                                    "/" + itemFiscaleStampa.getVenban().getTotale() + "/" +
                                    itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto() + "//";
                            // With XML 7.0 the printer expects three more empty fields at the end
                            // of every sale row command.
                            if (pc.isXml70())
                                rowCommand += "///";
                            sf20Printer.getInstance().writeCommand(rowCommand);
                        } else {
                            //Modifico il prezzo
                            double prezzoMod = Precision.round((itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getVenditaVoceGenerica().getQta()), 2, BigDecimal.ROUND_HALF_UP);
                            double prezzoTot = itemFiscaleStampa.getVenditaVoceGenerica().getQta() * prezzoMod;
                            //Calcolo sconto/aumento da applicare
                            double sconto = Utils.substract(prezzoTot, itemFiscaleStampa.getVenban().getTotale());
                            String rowCommand;
                            // With a gap, quantity minus one units are printed at the rounded
                            // price, then one unit whose price is prezzoMod adjusted by the gap.
                            // In the example this gives 2 × 3.33 and 1 × 3.34, which together make
                            // 10.00.
                            if (sconto != 0) {
                                rowCommand = "3/S/" +
                                        Utils.substring(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), rows) +
                                        "//" + (itemFiscaleStampa.getVenditaVoceGenerica().getQta() - 1) +
                                        "/" + prezzoMod + "/" +
                                        itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto() + "//";
                                if (pc.isXml70())
                                    rowCommand += "///";
                                sf20Printer.getInstance().writeCommand(rowCommand);
                                //Stampo l'ultima riga togliendo lo sconto/aumento
                                rowCommand = "3/S/" +
                                        Utils.substring(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), rows) +
                                        "//1/" + Precision.round(Utils.substract(prezzoMod, sconto), 2, BigDecimal.ROUND_HALF_UP) + "/" +
                                        itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto() + "//";
                            } else
                                rowCommand = "3/S/" +
                                        Utils.substring(itemFiscaleStampa.getVenditaVoceGenerica().getVoceGenerica(), rows) +
                                        "//" + itemFiscaleStampa.getVenditaVoceGenerica().getQta() +
                                        "/" + prezzoMod + "/" +
                                        itemFiscaleStampa.getVenditaVoceGenerica().getAliquotaIva().getReparto() + "//";
                            if (pc.isXml70())
                                rowCommand += "///";
                            // This write covers both paths: the last unit when there is a gap, or
                            // the single line of qty × prezzoMod when there is none.
                            sf20Printer.getInstance().writeCommand(rowCommand);
                        }
                    } else {
                        //STAMPA GRUPPO DEI PRODOTTI VENDUTI
                        for (TreeNode<VenbanRow> vnrL : MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(itemFiscaleStampa.getVenban().getId())).toTreeList()) {
                            VenbanRow venbanRow = vnrL.getValue();
                            if (venbanRow == null)
                                continue;
                            // PVP and RE rows are never printed as sale lines; refunds go into
                            // their own documents further down.
                            if (venbanRow.getTipo().equalsIgnoreCase("PVP"))
                                continue;
                            if (venbanRow.getTipo().equalsIgnoreCase("RE"))
                                continue;
                            if (venbanRow.getPrezzo() >= 0) {
                                // MG rows with a non-negative price are sent as a discount-type
                                // command with their total and the description cut to the discount
                                // row size.
                                if (venbanRow.getTipo().equalsIgnoreCase("MG")) {
                                    sf20Printer.getInstance().writeCommand("4/" + venbanRow.getTotale() + "/" + venbanRow.getDescrizioneProdottoEcr(modelloEcr.sizeRowDiscount()) + "//1/1/1");
                                    continue;
                                }
                                long idProdotto = MobiposController.getIdProductByRowOnList(vnrL);
                                // The product id comes from the tree node, not from the row, and
                                // excluded products are left off the fiscal receipt.
                                if (dbHandler.getEscludiByProductId(idProdotto, 0))
                                    continue;
                                AliquotaIva aliquotaIvaRowFree = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());
                                // Sale row: description cut to the row width, an extra receipt
                                // description, fiscal quantity, row price using the price list's
                                // decimals, and the department of the row's VAT rate.
                                String cmdRow = "3/S/" +
                                        venbanRow.getDescrizioneProdottoEcr(rows) + "/" +
                                        Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), rows) + "/" +
                                        venbanRow.getQtyFixFiscal() + "/" +
                                        venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" +
                                        aliquotaIvaRowFree.getReparto() + "//";
                                if (pc.isXml70())
                                    cmdRow += "///";

                                sf20Printer.getInstance().writeCommand(cmdRow);

                                //STAMPA SCONTO DI RIGA
                                if (venbanRow.getSconto() != 0 && venbanRow.haveDifferenzaSconto()) {
                                    sf20Printer.getInstance().writeCommand("4/" + venbanRow.getTotaleSconto() + "/SCONTO " + Utils.substring(String.valueOf(venbanRow.getSconto()), 5) + " %//0/0/1");
                                }
                            } else {
                                if (venbanRow.getPrezzo() < 0) {
                                    // Negative PP and GF rows are deposits; they are printed as a
                                    // plain descriptive line indented by three spaces, because
                                    // their amount is paid with the 5/8 payment further down.
                                    if (venbanRow.getTipo().equalsIgnoreCase("PP") || venbanRow.getTipo().equalsIgnoreCase("GF")) {
                                        //riga descrittiva per pagamento acconto
                                        sf20Printer.getInstance().writeCommand("7/1/1/" + String.format("%-3s", "") + venbanRow.getDescrizioneProdottoEcr(modelloEcr.getMaxRowSizeLess(3)) + "/");
                                    } else {
                                        sf20Printer.getInstance().writeCommand("U/");
                                        //stampo in positivo perchè lo sconto da fiscale deve essere positivo
                                        sf20Printer.getInstance().writeCommand("4/" + Math.abs(venbanRow.getPrezzo()) + "/" + venbanRow.getDescrizioneProdottoEcr(modelloEcr.sizeRowDiscount()) + "//0/0/1");
                                    }
                                }
                            }
                        }
                    }
                    //STAMPO LE MANCE
                    for (VenbanExtraPrint ext : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                        AliquotaIva aliquotaIvaMancia = dbHandler.getAliquotaIvaById(ext.getIdIva());
                        sf20Printer.getInstance().writeCommand("3/S/" + Utils.substring(ext.getDescrizione(), rows) + "//1/" + ext.getTotale() + "/" + aliquotaIvaMancia.getReparto() + "//");
                    }
                    //STAMPO GLI ACCONTI COME SCONTO
                    for (VenbanExtraPrint ext : itemFiscaleStampa.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO)) {
                        sf20Printer.getInstance().writeCommand("U/");
                        sf20Printer.getInstance().writeCommand("4/" + Math.abs(ext.getTotale()) + "/" + Utils.substring(ext.getDescrizione(), modelloEcr.sizeRowDiscount()) + "//0/0/1");
                    }
                    // Sent only for paper receipts, the same condition that decides where the
                    // non-fiscal footer goes.
                    if (itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() && !printBackground)
                        sf20Printer.getInstance().writeCommand("}/");
                    //STAMPA CF PER TESSERINO SANITARIO
                    if (!itemFiscaleStampa.getCfScontrinoParlante().trim().isEmpty())
                        sf20Printer.getInstance().writeCommand("I/" + itemFiscaleStampa.getCfScontrinoParlante().toUpperCase(Locale.getDefault()) + "/0");

                    // Tobacco total for this sale; when non-zero it is subtracted from the first
                    // payment amount larger than it, and the modified flag stops it from being
                    // subtracted twice.
                    double totaleTabacchi = dbHandler.getTotaleTabacchiPagamento(itemFiscaleStampa.getVenban());
                    //scalo gli acconti dalla classe 0 e quelli residui dalla classe 1
                    double totaleClase0Residuo;
                    double accontiResidui;
                    // Deposits come off class 0 first and the remainder off class 1. Example:
                    // class 0 = 30, deposits = 50, class 1 = 80 gives class 0 residue 0, remaining
                    // deposits 20 and class 1 60; with deposits = 20 the class 0 residue is 10 and
                    // class 1 stays 80.
                    if (totaleAcconti > 0 && totaleClase0 > 0) {
                        totaleClase0Residuo = totaleClase0 - totaleAcconti;
                        if (totaleClase0Residuo >= 0) {
                            accontiResidui = 0;
                        } else {
                            accontiResidui = totaleAcconti - totaleClase0;
                            totaleClase0Residuo = 0;
                        }
                    } else {
                        totaleClase0Residuo = totaleClase0;
                        accontiResidui = totaleAcconti;
                    }
                    // Class 1 is never allowed to go below zero.
                    if (accontiResidui > 0 && totaleClase1 > 0) {
                        totaleClase1 -= accontiResidui;
                        if (totaleClase1 < 0)
                            totaleClase1 = 0;
                    }
                    // Digital and background receipts get the non-fiscal block now, with a leading
                    // break line, before the payment lines.
                    if (!itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() || printBackground)
                        printNonFiscalInScontrino(sf20Printer, true);

                    //LAYOUT PAGAMENTO
                    //modified indica che l'importo dei tabacchi e' gia' stato scorporato
                    boolean modified = false;
                    // Deposits are paid with code 8, less the tobacco amount when they exceed a
                    // non-zero tobacco total. Example: deposits 50 and tobacco 12 print 38.00 and
                    // set modified.
                    if (totaleAcconti > 0) {
                        if (totaleAcconti > totaleTabacchi && totaleTabacchi != 0) {
                            sf20Printer.getInstance().writeCommand("5/8/" + Precision.round(Utils.substract(totaleAcconti, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                            modified = true;
                        } else {
                            sf20Printer.getInstance().writeCommand("5/8/" + Precision.round(totaleAcconti, 2, BigDecimal.ROUND_HALF_UP) + "////");
                        }
                    }

                    // Card payment with code 4; checkPaymentPos(4) supplies the extra field for
                    // that payment.
                    if (itemFiscaleStampa.getCarte() != 0) {
                        //SE ESISTE IL PAGAMENTO AUTOMATICO PER IL TABACCO E IL PAGAMENTO IN CARTA E' SUPERIORE
                        //SCORPORO L'IMPORTO DEI TABACCHI
                        if ((itemFiscaleStampa.getCarte() > totaleTabacchi) && totaleTabacchi != 0 && !modified) {
                            sf20Printer.getInstance().writeCommand("5/4/" + Precision.round(Utils.substract(itemFiscaleStampa.getCarte(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "//" + sf20Printer.checkPaymentPos(4) + "//");
                            modified = true;
                        } else {
                            sf20Printer.getInstance().writeCommand("5/4/" + itemFiscaleStampa.getCarte() + "//" + sf20Printer.checkPaymentPos(4) + "//");
                        }
                    }
                    // Credit payment. With XML 7.0 and a following invoice it is one code 6 line;
                    // otherwise it is split by VAT class, code 3 for the class 0 residue and code
                    // 5 for class 1, and the credit left on itemFiscaleStampa is reduced after
                    // each part.
                    if (itemFiscaleStampa.getCredito() != 0) {
                        if ((itemFiscaleStampa.getCredito() > totaleTabacchi) && totaleTabacchi != 0 && !modified) {
                            //SCORPORO L'IMPORTO DEI TABACCHI
                            if (pc.isXml70()) {
                                if (itemFiscaleStampa.getVenban().isSegueFattura()) {
                                    sf20Printer.getInstance().writeCommand("5/6/" + Precision.round(Utils.substract(itemFiscaleStampa.getCredito(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/SF//");
                                } else {
                                    //Pagamento con divisione delle classi iva
                                    if (totaleClase0Residuo > 0) {
                                        if (totaleClase0Residuo > itemFiscaleStampa.getCredito()) {
                                            sf20Printer.getInstance().writeCommand("5/3/" + Precision.round(Utils.substract(itemFiscaleStampa.getCredito(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/AL//");
                                            itemFiscaleStampa.setCredito(0);
                                        } else {
                                            sf20Printer.getInstance().writeCommand("5/3/" + Precision.round(Utils.substract(totaleClase0Residuo, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/AL//");
                                            itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleClase0Residuo));
                                        }
                                    }
                                    if (totaleClase1 > 0 && itemFiscaleStampa.getCredito() > 0) {
                                        if (totaleClase1 > itemFiscaleStampa.getCredito()) {
                                            // The tobacco amount is taken off the class 1 part
                                            // only when there was no class 0 residue, since
                                            // otherwise the class 0 part already took it off.
                                            sf20Printer.getInstance().writeCommand("5/5/" + Precision.round(Utils.substract(itemFiscaleStampa.getCredito(), totaleClase0Residuo > 0 ? 0 : totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/SE//");
                                            itemFiscaleStampa.setCredito(0);
                                        } else {
                                            sf20Printer.getInstance().writeCommand("5/5/" + Precision.round(Utils.substract(totaleClase1, totaleClase0Residuo > 0 ? 0 : totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/SE//");
                                            itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleClase1));
                                        }
                                    }
                                }
                            } else {
                                sf20Printer.getInstance().writeCommand("5/3/" + Precision.round(Utils.substract(itemFiscaleStampa.getCredito(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                            }
                            modified = true;
                        } else {
                            // Same split as above but without taking off the tobacco amount,
                            // because it is zero, has already been taken off, or is not exceeded
                            // by the credit.
                            if (pc.isXml70()) {
                                if (itemFiscaleStampa.getVenban().isSegueFattura()) {
                                    sf20Printer.getInstance().writeCommand("5/6/" + Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP) + "////NR/SF//");
                                } else {
                                    //Pagamento con divisione delle classi iva
                                    if (totaleClase0Residuo > 0) {
                                        if (totaleClase0Residuo > itemFiscaleStampa.getCredito()) {
                                            sf20Printer.getInstance().writeCommand("5/3/" + Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP) + "////NR/AL//");
                                            itemFiscaleStampa.setCredito(0);
                                        } else {
                                            sf20Printer.getInstance().writeCommand("5/3/" + Precision.round(totaleClase0Residuo, 2, BigDecimal.ROUND_HALF_UP) + "////NR/AL//");
                                            itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleClase0Residuo));
                                        }
                                    }
                                    if (totaleClase1 > 0 && itemFiscaleStampa.getCredito() > 0) {
                                        if (totaleClase1 > itemFiscaleStampa.getCredito()) {
                                            sf20Printer.getInstance().writeCommand("5/5/" + Precision.round(itemFiscaleStampa.getCredito(), 2, BigDecimal.ROUND_HALF_UP) + "////NR/SE//");
                                            itemFiscaleStampa.setCredito(0);
                                        } else {
                                            sf20Printer.getInstance().writeCommand("5/5/" + Precision.round(totaleClase1, 2, BigDecimal.ROUND_HALF_UP) + "////NR/SE//");
                                            itemFiscaleStampa.setCredito(Utils.substract(itemFiscaleStampa.getCredito(), totaleClase1));
                                        }
                                    }
                                }
                            } else {
                                sf20Printer.getInstance().writeCommand("5/3/" + itemFiscaleStampa.getCredito() + "////");
                            }
                        }
                    }
                    // Cheque payment with code 2, with the same tobacco rule as the other
                    // payments.
                    if (itemFiscaleStampa.getAssegni() != 0) {
                        if ((itemFiscaleStampa.getAssegni() > totaleTabacchi) && totaleTabacchi != 0 && !modified) {
                            sf20Printer.getInstance().writeCommand("5/2/" + Precision.round(Utils.substract(itemFiscaleStampa.getAssegni(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                            modified = true;
                        } else {
                            sf20Printer.getInstance().writeCommand("5/2/" + itemFiscaleStampa.getAssegni() + "////");
                        }
                    }
                    VenbanPayment venbanPaymentContanti = null;
                    // With no cash but change to give, the last cash-type custom payment is looked
                    // up so the change can be added to it.
                    if (itemFiscaleStampa.getContanti() == 0 && itemFiscaleStampa.getResto() > 0) {
                        venbanPaymentContanti = itemFiscaleStampa.getVenban().getLastPaymentContanti();
                    }
                    // Custom payments use their own ECR code and the amount from getImportoStampa;
                    // the tobacco comparison uses that amount before any change is added.
                    for (VenbanPayment payment : itemFiscaleStampa.getVenban().getPagamentiPersonalizzati()) {
                        //Recupero totale da stampare
                        double importoStampa = payment.getImportoStampa();
                        if (venbanPaymentContanti != null) {
                            // The change is added to the matching cash payment only for payment
                            // type 11 and is then set to zero so it is not counted again.
                            if (itemFiscaleStampa.getVenban().getTipoPagamento() == 11 && venbanPaymentContanti == payment) {
                                importoStampa = importoStampa + itemFiscaleStampa.getResto();
                                itemFiscaleStampa.setResto(0);
                            }
                        }
                        importoStampa = Precision.round(importoStampa, 2, BigDecimal.ROUND_HALF_UP);
                        if ((payment.getImportoStampa() > totaleTabacchi) && totaleTabacchi != 0 && !modified) {
                            String strPayment = "5/" + payment.getCodiceEcr() + "/" + Precision.round(Utils.substract(importoStampa, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "//" + sf20Printer.checkPaymentPos(payment) + "//";
                            // With XML 7.0, payment type 3 is printed with the minimum cut and the
                            // quantity instead of the amount.
                            if (payment.getTipoPagamento() == 3 && pc.isXml70())
                                strPayment = "5/" + payment.getCodiceEcr() + "/" + Precision.round(Utils.substract(payment.getTaglioMinimo(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////NR/TKT/" + payment.getQty() + "/";
                            sf20Printer.getInstance().writeCommand(strPayment);
                            modified = true;
                        } else {
                            String strPayment = "5/" + payment.getCodiceEcr() + "/" + importoStampa + "//" + sf20Printer.checkPaymentPos(payment) + "//";
                            if (payment.getTipoPagamento() == 3 && pc.isXml70())
                                strPayment = "5/" + payment.getCodiceEcr() + "/" + Precision.round(payment.getTaglioMinimo(), 2, BigDecimal.ROUND_HALF_UP) + "////NR/TKT/" + payment.getQty() + "/";
                            sf20Printer.getInstance().writeCommand(strPayment);
                        }
                    }
                    if (itemFiscaleStampa.getContanti() > 0) {
                        //il resto viene aggiunto al contanti
                        if (itemFiscaleStampa.getVenban().getTipoPagamento() == 1 || itemFiscaleStampa.getVenban().getTipoPagamento() == 11)
                            itemFiscaleStampa.setContanti(itemFiscaleStampa.getContanti() + itemFiscaleStampa.getResto());
                        if ((itemFiscaleStampa.getContanti() > totaleTabacchi) && totaleTabacchi != 0 && !modified) {
                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(itemFiscaleStampa.getContanti(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                            modified = true;
                        } else {
                            sf20Printer.getInstance().writeCommand("5/1/" + itemFiscaleStampa.getContanti() + "////");
                        }
                    }
                    //resi di prodotti esclusi pagati in contanti
                    if (totaleReso > 0) {
                        if (totaleReso > totaleTabacchi && totaleTabacchi != 0 && !modified) {
                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(totaleReso, totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                            modified = true;
                        } else {
                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(totaleReso, 2, BigDecimal.ROUND_HALF_UP) + "////");
                        }
                        // A negative first payment amount on the sale is reset to zero after this
                        // cash line.
                        if (itemFiscaleStampa.getVenban().getPaga1() < 0)
                            itemFiscaleStampa.getVenban().setPaga1(0.0);
                    }
                    //RESO
                    if (itemResponseFiscale.getTotaleReso() > 0) {
                        if (totaleTabacchi > 0) {
                            if (itemResponseFiscale.getTotaleReso() > totaleTabacchi && !modified)
                                sf20Printer.getInstance().writeCommand("5/9/" + Precision.round(Utils.substract(itemResponseFiscale.getTotaleReso(), totaleTabacchi), 2, BigDecimal.ROUND_HALF_UP) + "////");
                        } else {
                            sf20Printer.getInstance().writeCommand("5/9/" + itemResponseFiscale.getTotaleReso() + "////");
                        }
                    }

                    //versamento
                    if (itemResponseFiscale.getTotaleReso() == 0 && itemFiscaleStampa.getTotaleWithPaymentPrelievo() == 0 && itemFiscaleStampa.getVenban().getTotale() == 0 && totaleAcconti == 0 && totaleReso == 0) {
                        sf20Printer.getInstance().writeCommand("5/1/" + itemFiscaleStampa.getVenban().getTotale() + "////");
                    }
                    //BREAK LINE + STAMPA NON FISCALE
                    if (itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() && !printBackground) {
                        printNonFiscalInScontrino(sf20Printer, false);
                        sf20Printer.getInstance().writeCommand("7/1/6//");
                    }
                    //CHIUSURA SCONTRINO
                    AxonMicrelecReplyPacketData reply = sf20Printer.getInstance().writeCommand("X/");
                    // The service printer gives the operation number in field 4 of the closing
                    // reply; the other printers give it in field 9 of the queue status reply.
                    if (modelloEcr.isServiceAxon()) {
                        String[] parse = reply.getReceivedString().split("/");
                        itemResponseFiscale.setNumeroOperazione(Integer.parseInt(parse[4]));
                    } else {
                        //STOP ACCODAMENTO SCRITTURA
                        sf20Printer.getInstance().stopQueing();
                        firstRowPrinted = true;
                        //VERIFICA BUFFER PRINTER
                        AxonMicrelecReplyPacketData data;
                        try {
                            // Reading the queue status shows whether the queued commands went
                            // through; a failure here means the receipt may have been left open.
                            data = sf20Printer.getInstance().getStatusQueing();
                        } catch (AxonMicrelecProtocolException e) {
                            // G100 printers skip the paper check and simply return the error
                            // packet.
                            if (!isG100) {
                                String[] parse = e.getAxonMicrelecReplyPacketData().getReceivedString().split("/");
                                //CONTROLLO ERRORE FINE CARTA
                                if ((parse.length == 4 && parse[2].equalsIgnoreCase("06")) || (parse.length > 4 && parse[7].equalsIgnoreCase("06"))) {
                                    MainLogger.getInstance(mContext).writeLog("SF20 - FINE CARTA - SCONTRINO APERTO : INVIO COMANDO +/ PER ANNULLARE LA VENDITA");
                                    //attendo che la stampante risponda con stato 00
                                    boolean waitPrinter = true;
                                    // The loop ends when the status check returns normally, or
                                    // when it throws and the reply's first field is "00".
                                    while (waitPrinter) {
                                        try {
                                            sf20Printer.getInstance().checkPrinterStatus();
                                            waitPrinter = false;
                                        } catch (AxonMicrelecProtocolException ex) {
                                            if (ex.getAxonMicrelecReplyPacketData().getReceivedString().split("/")[0].equalsIgnoreCase("00"))
                                                waitPrinter = false;
                                        }
                                    }
                                    // The sale is cancelled with +/ once the printer is ready
                                    // again, and status -550019 is returned, which onPostExecute
                                    // shows with the p_09 string.
                                    sf20Printer.getInstance().writeCommand("+/");
                                    MainLogger.getInstance(mContext).writeLog("SF20 - FINE CARTA - SCONTRINO APERTO - COMANDO INVIATO");
                                    return new AxonMicrelecReplyPacketData(-550019, null);
                                }
                            }
                            // Any other queue error is returned as is; since firstRowPrinted is
                            // already true, onPostExecute may offer recovery.
                            return e.getAxonMicrelecReplyPacketData();
                        }
                        //SALVO NUMERO SCONTRINO
                        String[] parse = data.getReceivedString().split("/");
                        itemResponseFiscale.setNumeroOperazione(Integer.parseInt(parse[9]));
                    }
                    MainLogger.getInstance(mContext).writeLog("AXON HYDRA - STAMPATO SCONTRINO Num. " + itemResponseFiscale.getNumeroOperazione() + " totale € " + itemFiscaleStampa.getVenban().getTotale());
                }
                //STAMPA DEI DOCUMENTI DI RESO
                if (itemResponseFiscale.getTotaleReso() > 0 && !moviResi.isEmpty()) {
                    JSONArray refundArray = new JSONArray();
                    for (final Map.Entry<Long, ArrayList<VenbanRow>> entry : moviResi.entrySet()) {
                        long idOldVenban = 0;
                        int zC = 1;
                        double totaleGruppo = 0;
                        for (VenbanRow row : entry.getValue()) {
                            //INTESTAZIONE RESO
                            if (!(idOldVenban == entry.getKey() && entry.getKey() != 0)) {
                                try {
                                    // With XML 7.0, a refund marked as neither a commercial
                                    // document nor carrying an 11-character serial number is sent
                                    // with the ND, POS or VUOTI marker and no serial; any other
                                    // marker sends nothing.
                                    if (!row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString()) && row.getMatricolaReso().trim().length() != 11 && pc.isXml70()) {
                                        //RESO SENZA MATRICOLA
                                        String strReso = "";
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString()))
                                            strReso = "-/" + DateController.SF20Date(row.getDateReso()) + "/////ND/";
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString()))
                                            strReso = "-/" + DateController.SF20Date(row.getDateReso()) + "/////POS/";
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString()))
                                            strReso = "-/" + DateController.SF20Date(row.getDateReso()) + "/////VR/";
                                        if (!strReso.isEmpty())
                                            sf20Printer.getInstance().writeCommand(strReso);
                                    } else {
                                        //USO MATRICOLA PROPRIA
                                        sf20Printer.getInstance().writeCommand("-/" + DateController.SF20Date(row.getDateReso()) + "/" + row.getzClosureReso() + "/" +
                                                row.getNumeroReso() + "/" + row.getMatricolaReso() + "/");
                                    }
                                } catch (AxonMicrelecProtocolException e) {
                                    // Only errors that resoNoFiscalError reports stop the task;
                                    // any other error on a refund command is ignored and printing
                                    // goes on.
                                    if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString()))
                                        return e.getAxonMicrelecReplyPacketData();
                                }
                            }
                            // Refund rows are printed with the department of their own VAT rate.
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                            try {
                                // Rows with a fractional quantity are sent as one unit at the
                                // absolute row total. Example: quantity 1.5 with total 4.50 prints
                                // 1 × 4.50 instead of 1.5 × 3.00.
                                if (row.getQty() % 1 != 0) {
                                    //RIGA CON DECIMALI
                                    sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(rows) + "//1/" + Math.abs(row.getTotale()) + "/" + aliquotaIva.getReparto() + "//");
                                } else {
                                    sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(rows) + "//" + Math.abs(row.getQty()) + "/" + Math.abs(row.getPrezzo()) + "/" + aliquotaIva.getReparto() + "//");
                                }
                            } catch (AxonMicrelecProtocolException e) {
                                if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString()))
                                    return e.getAxonMicrelecReplyPacketData();
                            }
                            //CHIUDO IL RESO CON IL TOTALE
                            idOldVenban = entry.getKey();
                            long idVenban = entry.getKey();
                            // totaleGruppo adds up absolute row totals, so by the last row it
                            // holds the group's refund total paid back in cash.
                            totaleGruppo += Math.abs(row.getTotale());
                            try {
                                // Both ids equal the entry key at this point, so the condition
                                // reduces to "zC equals the group size": the closing payment is
                                // sent only once, after the last row of each refund group. The
                                // amount sent is the refund total gathered from the rows of this
                                // group.
                                if (!(idOldVenban == idVenban && (idOldVenban != entry.getKey() || zC != entry.getValue().size())))
                                    sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(totaleGruppo, 2, BigDecimal.ROUND_HALF_UP) + "////");
                            } catch (AxonMicrelecProtocolException e) {
                                if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString()))
                                    return e.getAxonMicrelecReplyPacketData();
                            }
                            // Rows with a remote id are collected for the response; local rows are
                            // marked as refunded in the database instead.
                            if (row.getRemoteVenbanRowId() != 0)
                                refundArray.put(row.getRemoteVenbanRowId());
                            else
                                dbHandler.setRefundVenbanRows(row);
                            // zC counts rows from 1, which lets the closing check spot the last
                            // row of the group.
                            zC++;
                        }
                        // Without sale rows no receipt was closed earlier, so each refund document
                        // is closed here and its operation number is read from field 4.
                        if (noSaleRows) {
                            String[] parse = sf20Printer.getInstance().writeCommand("X/").getReceivedString().split("/");
                            itemResponseFiscale.setNumeroOperazione(Integer.parseInt(parse[4]));
                        }
                    }
                    // The collected remote row ids reach the caller through the response.
                    itemResponseFiscale.setRefundArray(refundArray);
                }
                //STAMPA RICEVUTE POS
                if ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null)
                        || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) {
                    if (itemFiscaleStampa.getElectronicPaymentsPaid() != null) {
                        for (Map.Entry<String, ElectronicPaymentStructure> entry : itemFiscaleStampa.getElectronicPaymentsPaid().entrySet()) {
                            for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                                // Only paid items that carry a non-empty receipt text are printed.
                                if (item.isPayed() && !StringUtils.isEmpty(item.getPaymentPosResult().getRicevuta())) {
                                    int copieRicevute;
                                    // Copies come from the SatisPay setting for that key, else
                                    // from the Pagamico drawer, else from the POS setting, or 0
                                    // when POS receipts are off.
                                    if (entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) {
                                        copieRicevute = pc.getCopieRicevuteSatisPay();
                                    } else if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()) {
                                        copieRicevute = ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos();
                                    } else {
                                        copieRicevute = pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0;
                                    }
                                    sf20Printer.stampaRicevutaPos(copieRicevute, item.getPaymentPosResult().getRicevuta());
                                }
                            }
                        }
                    }
                }
                //MODULO STAMPA COUPON
                if (itemFiscaleStampa.getEmailScontrinoDigitale().isEmpty() && !printBackground) {
                    CouponRegolaGenerazione couponRegolaGenerazioneCoupon =
                            CouponsController.getNextCouponCodeByType(mContext, itemFiscaleStampa.getVenban().getTotale(),
                                    itemFiscaleStampa.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN, ao);
                    if (couponRegolaGenerazioneCoupon != null) {
                        sf20Printer.stampaCoupon(couponRegolaGenerazioneCoupon);
                        itemFiscaleStampa.getVenban().setVenbanGenerazioneCoupon(new VenbanGenerazioneCoupon(itemFiscaleStampa.getVenban().getId(), couponRegolaGenerazioneCoupon.getCodice()));
                        CouponsController.removeCoupon(mContext, couponRegolaGenerazioneCoupon, itemFiscaleStampa.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN);
                    }
                }
                // A released card is printed unless it is a wallet with an email address.
                if (itemFiscaleStampa.getReleasePayCard() != null && (!itemFiscaleStampa.getReleasePayCard().getProfilo().isWallet() || itemFiscaleStampa.getReleasePayCard().getEmail().isEmpty())) {
                    //STAMPO LA CARTA RILASCIATA (non in caso di wallet con email)
                    sf20Printer.stampaTallonsPayedCard(itemFiscaleStampa.getReleasePayCard(), false);
                }
                if (itemFiscaleStampa.getUsedPayedCard() != null && !itemFiscaleStampa.getUsedPayedCard().isEmpty()) {
                    for (PayedCardBasic payedCardBasic : itemFiscaleStampa.getUsedPayedCard()) {
                        // Used cards are printed only when their profile asks for a summary.
                        if (payedCardBasic.getProfilo().isStampaRiepilogo()) {
                            //STAMPO IL RIEPILOGO DELLE CARTE USATE
                            sf20Printer.stampaTallonsPayedCard(payedCardBasic, false);
                        }
                    }
                }
                //MODULO STAMPA VALORI NUTRIZIONALI
                if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali() && venbanRowValoreNutrizionali != null && !venbanRowValoreNutrizionali.isEmpty() && MobiPOSApplication.getPc(mContext).getTempReportValoriNutrizionaliCassa() == 1) {
                    sf20Printer.stampaValoriNutrizionali(venbanRowValoreNutrizionali, itemFiscaleStampa.getVenban().getNumero(), itemFiscaleStampa.getVenban().getData());
                }
            }
        } catch (AxonMicrelecProtocolException e) {
            // Protocol errors from any step, including the status checks, return the printer's
            // packet unchanged so its status reaches onPostExecute.
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA SCONTRINO AXON HYDRA - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // Any other exception, such as a parse failure on a reply, is logged with its stack
            // trace and reported as status -55002.
            return new AxonMicrelecReplyPacketData(-55002, null);
        } finally {
            // The printer is disconnected whether the task returned early, failed or finished.
            if (sf20Printer != null)
                sf20Printer.getInstance().disconnect();
        }
        // Status 0 with no packet data marks a complete run.
        return new AxonMicrelecReplyPacketData(0, null);
    }

    /**
     * Prints the non-fiscal block: per-person total, order data, ticket number, queue numbers,
     * customer, takeaway number, points, notes, barcode, footer and branch, terminal and cashier
     * lines. It also records in the response whether the queue numbers were updated; appBreak adds
     * a leading break line, used for digital receipts.
     */
    private void printNonFiscalInScontrino(final SF20Printer sf20Printer, boolean appBreak) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (appBreak) {
            //SPAZIO INIZIALE SCONTRINO
            sf20Printer.getInstance().printNonFiscalBreakLine();
        }
        //PIE PAGINA SCONTRINO
        Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 2);
        //TOTALE A PERSONA
        if (pc.getContoRomana() && itemFiscaleStampa.getNumOfCoperti() > 1) {
            sf20Printer.getInstance().printNonFiscalEmptyLine();
            sf20Printer.getInstance().printNonFiscalLine("Tot. a persona : " + Utils.decimalFormat(itemFiscaleStampa.getVenban().getTotale() / itemFiscaleStampa.getNumOfCoperti()) + " Euro", false, false, false, false);
        }
        //DATI ORDINE
        if (itemFiscaleStampa.getCloudOrdini() != null) {
            // Order details depend on the order type; types not listed print nothing.
            switch (itemFiscaleStampa.getCloudOrdini().getOrdineTipo()) {
                case DELIVERY_MOBIPOS:
                    sf20Printer.getInstance().printNonFiscalEmptyLine();
                    //NUMERO ORDINE
                    if (itemFiscaleStampa.getCloudOrdini().getNumero() > 0L) {
                        sf20Printer.getInstance().printNonFiscalLine("Numero Ordine Delivery : ", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine("#" + itemFiscaleStampa.getCloudOrdini().getNumero(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }
                    //TIPO ORDINE
                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext))) {
                        sf20Printer.getInstance().printNonFiscalLine("Servizio : ", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }

                    //NOMINATIVO
                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                        sf20Printer.getInstance().printNonFiscalLine("Cliente :", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }
                    //LA DATA
                    if (itemFiscaleStampa.getCloudOrdini().getDataMonitorProduzione()) {
                        sf20Printer.getInstance().printNonFiscalLine("Data e ora cosegna :", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getDataMonitorProduzioneToFormat(sf20Printer.getFormatHour()), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }
                    sf20Printer.getInstance().printNonFiscalEmptyLine();
                    break;
                case MENU_DIGITALE:
                    // Menu orders print only when the source is 20; the self-order number line is
                    // left out when queue numbers are printed.
                    if (itemFiscaleStampa.getCloudOrdini().getSource() == 20) {
                        sf20Printer.getInstance().printNonFiscalEmptyLine();
                        if (itemFiscaleStampa.getEliminaCodes() == null || itemFiscaleStampa.getEliminaCodes().isEmpty())
                            sf20Printer.getInstance().printNonFiscalLine("SELF-ORDER " + "Numero: " + itemFiscaleStampa.getCloudOrdini().getNumero(), new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.CENTER));
                        if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                            sf20Printer.getInstance().printNonFiscalLine("Riferimento :", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                            sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                        }
                        //NOTE ORDINI
                        if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNote())) {
                            sf20Printer.getInstance().printNonFiscalLine("Note :", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                            sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getNote(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                        }

                        sf20Printer.getInstance().printNonFiscalEmptyLine();
                    }
                    break;
                case KIOSK:
                    sf20Printer.getInstance().printNonFiscalEmptyLine();
                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNote())) {
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getNote(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }

                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine())) {
                        sf20Printer.getInstance().printNonFiscalLine("Riferimento :", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getNominativoOrdine(), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }
                    if (!StringUtils.isEmpty(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext))) {
                        sf20Printer.getInstance().printNonFiscalLine("Servizio : ", new WritePrinterParams(false, false, false, false, false, WritePrinterParams.Alignment.START));
                        sf20Printer.getInstance().printNonFiscalLine(itemFiscaleStampa.getCloudOrdini().getStrConsegna(mContext), new WritePrinterParams(true, false, false, false, false, WritePrinterParams.Alignment.START));
                    }

                    sf20Printer.getInstance().printNonFiscalEmptyLine();
                    break;
                default:
                    break;
            }
        }
        // The ticket number is printed in the second style flag with an empty line above and
        // below.
        if (itemFiscaleStampa.printTicket()) {
            sf20Printer.getInstance().printNonFiscalEmptyLine();
            sf20Printer.getInstance().printNonFiscalLine("* TICKET NUMERO : " + itemFiscaleStampa.getVenban().getNumeroTicket() + " *", false, true, false, false);
            sf20Printer.getInstance().printNonFiscalEmptyLine();
        }
        // Starts true so that a sale without queue codes reports no queue error; otherwise it
        // takes the result of updatePreparazioneCode, and the block is printed only when that
        // result is true.
        boolean errorEliminaCodes = true;
        if (itemFiscaleStampa.getEliminaCodes() != null && !itemFiscaleStampa.getEliminaCodes().isEmpty()) {
            errorEliminaCodes = EliminaCodeController.getInstace(mContext).updatePreparazioneCode(itemFiscaleStampa.getEliminaCodes());
            if (errorEliminaCodes) {
                sf20Printer.getInstance().printNonFiscalEmptyLine();
                // Header and text settings of "null" are treated as unset; multi-line settings are
                // split on newline and each line passes through Utils.fixStringSf20.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    for (String s : pc.getHeaderEliminaCode().split("\\n"))
                        sf20Printer.getInstance().printNonFiscalLine(Utils.fixStringSf20(s), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                }
                // With one queue code, one preparation code and a single preparation point in the
                // database, only the number is printed; otherwise each preparation point prints
                // its description, cut to the row width less 8, and its number.
                if (itemFiscaleStampa.getEliminaCodes().size() == 1 && itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    sf20Printer.getInstance().printNonFiscalLine(String.valueOf(itemFiscaleStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    for (EliminaCode ec : itemFiscaleStampa.getEliminaCodes()) {
                        for (PreparazioneCode preparazioneCode : ec.getPreparazioneCodes()) {
                            sf20Printer.getInstance().printNonFiscalLine(String.format("%s : %s", Utils.substring((preparazioneCode.getDescrizione().trim()), modelloEcr.getMaxRowSizeLess(8)), preparazioneCode.getNumerazione()), false, true, false, false);
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    sf20Printer.getInstance().printNonFiscalEmptyLine();
                    for (String s : pc.getTestoEliminaCode().split("\\n"))
                        sf20Printer.getInstance().printNonFiscalLine(Utils.fixStringSf20(s), false, false, false, true);
                }
                sf20Printer.getInstance().printNonFiscalEmptyLine();
            }
        }
        // The result is stored even when no queue codes exist, so the caller always gets a value.
        itemResponseFiscale.setErrorEliminaCode(errorEliminaCodes);
        //DETTAGLI CLIENTE
        if (pc.getStampaAssociaCliente() && itemFiscaleStampa.getVenban().getIdCliente() != 0) {
            Cliente cliente = dbHandler.getClienteById(itemFiscaleStampa.getVenban().getIdCliente());
            if (cliente != null) {
                sf20Printer.stampaDatiClientiNonFiscale(cliente);
            }
        }
        //NUMERAZIONE ASPORTO
        if (itemFiscaleStampa.getTavolo() != null && itemFiscaleStampa.getTavolo() instanceof Asporto && itemFiscaleStampa.getTavolo().getId() > 0 && itemFiscaleStampa.getTavolo().getIdSala() == 0) {
            sf20Printer.stampaAsportoTavolo((Asporto) itemFiscaleStampa.getTavolo());
        }
        if (pc.getStampaSituazionePunti() && itemFiscaleStampa.getFidelity() != null)
            sf20Printer.stampaSituazionePunti(itemFiscaleStampa.getVenban(), itemFiscaleStampa.getFidelity(), itemFiscaleStampa.getCloudOrdini());

        //NOTE VENDITA
        if (!itemFiscaleStampa.getNote().isEmpty()) {
            sf20Printer.getInstance().printNonFiscalLine("Note scontrino", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
            for (String line : itemFiscaleStampa.getNote().trim().split("\n")) {
                for (String lineToDraw : Splitter.fixedLength(48).split(line.replace("\r", " "))) {
                    sf20Printer.getInstance().printNonFiscalLine(lineToDraw, new WritePrinterParams());
                }
            }
            sf20Printer.getInstance().printNonFiscalEmptyLine();
        }
        //ID VENDITA STAMPA BARCODE
        if (pc.getStampaBarcodeDocumentoCommerciale()) {
            sf20Printer.getInstance().printNonFiscalEmptyLine();
            // Shop id padded to 3 digits, till id to 4 and sale id to 9. Example: shop 5, till 12
            // and sale 345 give "0050012000000345", 16 characters, and that length goes into the
            // command. Longer ids are not cut.
            String txt = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0') + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(itemFiscaleStampa.getVenban().getId()), 9, "0");
            sf20Printer.getInstance().writeCommand("[/60/2/2/73/" + txt.length() + "/" + txt + "/");
            sf20Printer.getInstance().printNonFiscalEmptyLine();
            sf20Printer.getInstance().printNonFiscalEmptyLine();
        }

        // The footer is printed only when one is stored for this till.
        if (intestazione != null) {
            sf20Printer.stampaPiePaginaScontrinoFiscale(intestazione);
            sf20Printer.getInstance().printNonFiscalEmptyLine();
        }

        //FILIALE, TERMINALE E CASSIERE (CON TAVOLO IN RISTORAZIONE)
        sf20Printer.getInstance().printNonFiscalEmptyLine();
        // Restaurant sales with both table and room add them to the branch, terminal and cashier
        // line.
        if (ao.isModuloRistorazione() && itemFiscaleStampa.getTavolo() != null && itemFiscaleStampa.getSala() != null)
            sf20Printer.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId(), itemFiscaleStampa.getTavolo(), itemFiscaleStampa.getSala());
        else
            sf20Printer.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
        sf20Printer.getInstance().printNonFiscalEmptyLine();
    }

    /**
     * Runs on the UI thread with the packet from doInBackground; pc is the value loaded there.
     */
    @Override
    protected void onPostExecute(AxonMicrelecReplyPacketData axonMicrelecReplyPacketData) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        //VALORIZZO SE SERVE IL NUMERO FISCALE
        if (itemResponseFiscale.getNumeroOperazione() != 0)
            itemResponseFiscale.setStampato(true);

        // A fiscal sale with no number from the printer falls back to the sale's own number, and
        // setStampato is not called for it.
        if (itemResponseFiscale.getNumeroOperazione() == 0 && dbHandler.getNoEscludiFiscale(itemFiscaleStampa.getVenban().getId()))
            itemResponseFiscale.setNumeroOperazione(itemFiscaleStampa.getVenban().getNumero());

        // The success callback fires on status 0, and also on errors when printing in the
        // foreground without the block-receipt setting, in which case the error dialog below is
        // shown as well.
        if ((!printBackground && !pc.getBloccaScontrino()) || axonMicrelecReplyPacketData.getStatus() == 0) {
            iBaseFiscale.SuccessOperation(itemResponseFiscale);
        }

        if (axonMicrelecReplyPacketData.getStatus() != 0) {
            // Default dismiss action: with block-receipt on, closing the dialog reports a failure
            // with code 0.
            DialogInterface.OnDismissListener onDismissListenerCancel = dialog -> {
                if (pc.getBloccaScontrino()) {
                    iBaseFiscale.ErrorOperation(0, "");
                }
            };
            // Used for door, jam, paper and queue-status errors: if the commands were already sent
            // and block-receipt is on, dismissing counts the sale as printed.
            DialogInterface.OnDismissListener onDismissListener = dialog -> {
                if (firstRowPrinted) {
                    if (pc.getBloccaScontrino()) {
                        iBaseFiscale.SuccessOperation(itemResponseFiscale);
                    }
                }
            };
            String msgError;
            PrinterErrorDialog builder = new PrinterErrorDialog(mContext, false, itemFiscaleStampa.getElectronicPaymentsPaid(), pc, cassiere);
            builder.setOnDismissListener(onDismissListenerCancel);
            // Maps the task's negative statuses to messages; unknown codes use the library's error
            // text and may enable recovery mode.
            switch (axonMicrelecReplyPacketData.getStatus()) {
                case -5500555:
                    msgError = mContext.getString(R.string.cantSellWithNegativeTotal);
                    break;
                case -5500100:
                    MainLogger.getInstance(mContext).writeLog("SF20 ERROR - Pagamento NON RISCOSSO SERVIZI abilitato sulla stampante fiscale. E’ possibile utilizzare una sola aliquota iva per le vendite di tipo SERVIZI");
                    msgError = "Pagamento NON RISCOSSO SERVIZI abilitato sulla stampante fiscale. E’ possibile utilizzare una sola aliquota iva per le vendite di tipo SERVIZI";
                    break;
                case -550019:
                    msgError = mContext.getString(R.string.p_09);
                    break;
                case -550018:
                    msgError = "Il cassetto porta monete è aperto.";
                    break;
                case -550017:
                    msgError = "Sulla stampante è presente una giornata fiscale aperta.";
                    break;
                case -550016:
                    msgError = "Sulla stampante è presente uno scontrino aperto.";
                    break;
                case -550015:
                    msgError = "Sulla stampante è presente uno scontrino aperto nella fase di pagamento.";
                    break;
                case -550014:
                    msgError = "Sulla stampante è presente un versamento/fondo cassa aperto.";
                    break;
                case -550013:
                    msgError = "Sulla stampante è presente un prelievo cassa aperto.";
                    break;
                case -550012:
                    msgError = "La stampante è impegnata nella stampa del giornale di fondo.";
                    break;
                case -550011:
                    // Recovery is offered only when the queued commands were sent and
                    // block-receipt is on.
                    builder.setRecoverymode(firstRowPrinted && pc.getBloccaScontrino());
                    builder.setOnDismissListener(onDismissListener);
                    msgError = "Sportello aperto o carta bloccata. Riprovare.";
                    break;
                case -550010:
                    builder.setRecoverymode(firstRowPrinted && pc.getBloccaScontrino());
                    builder.setOnDismissListener(onDismissListener);
                    msgError = "Sportello stampante fiscale aperto. Chiudere lo sportello e riprovare.";
                    break;
                case -55009:
                    msgError = "La stampante non risponde ai comandi poichè la memoria fiscale è piena.";
                    break;
                case -55008:
                case -55003:
                    msgError = mContext.getString(R.string.checkConnectionFiscal);
                    break;
                case -55007:
                    msgError = "La stampante fiscale non risponde ai comandi. Spegnere e riaccendere il dispositivo e riprovare.";
                    break;
                case -55006:
                    builder.setRecoverymode(firstRowPrinted && pc.getBloccaScontrino());
                    builder.setOnDismissListener(onDismissListener);
                    msgError = "Carta esaurita. Riprovare.";
                    break;
                case -55005:
                    msgError = mContext.getString(R.string.errFiscalHardware);
                    break;
                case -55004:
                    msgError = "Stampante fiscale occupata. Attendere il completamento delle operazioni e riprovare.";
                    break;
                case -55002:
                    // After the queue was sent, with block-receipt on and in the foreground, a
                    // generic failure lets the operator choose to save the sale as printed or keep
                    // it open; this path returns before the error dialog.
                    if (firstRowPrinted && pc.getBloccaScontrino() && !printBackground) {
                        //VISUALIZZO IL POPUP CON LE OPZIONI DI SALVATAGGIO SCONTRINO
                        MainLogger.getInstance(mContext).writeLog("MANCATA RISPOSTA DELLA STAMPANTE FISCALE SF20 AL COMANDO CONTROLLO STATO q/6");
                        MainLogger.getInstance(mContext).writeLog("BLOCCO SCONTRINO ATTIVATO,q/5 ESEGUITO CORRETTAMENTE,CHIEDO ALL'OPERATORE COME PROCEDERE");
                        ConfirmDialog ConfirmDialog = new ConfirmDialog(mContext);
                        ConfirmDialog.setTitle(R.string.warning);
                        ConfirmDialog.setSubtitle("Mancata risposta della stampante fiscale" + "\n" + "Se lo scontrino è stato emesso correttamente,si consiglia di salvare il movimento. Altrimenti,verificare le righe di vendita e riprovare." + "\n" + "Seleziona come procedere:");
                        ConfirmDialog.setPositiveButton(R.string.saveReciptFiscal, view -> {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "HA DECISO DI SALVARE LO SCONTRINO " + itemFiscaleStampa.getVenban().getNumero() + " del " + itemFiscaleStampa.getVenban().getData() + " di euro " + itemFiscaleStampa.getVenban().getTotale());
                            itemResponseFiscale.setStampato(true);
                            iBaseFiscale.SuccessOperation(itemResponseFiscale);
                        });
                        ConfirmDialog.setNegativeButton(R.string.notSaveReciptFiscal, view -> {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "HA DECISO DI NON SALVARE LO SCONTRINO E MANTENERE LA VENDITA APERTA");
                            iBaseFiscale.ErrorOperation(0, "");
                        });
                        ConfirmDialog.show();
                        return;
                    } else
                        msgError = mContext.getString(R.string.checkConnectionFiscal);
                    break;
                default:
                    builder.setRecoverymode(firstRowPrinted && pc.getBloccaScontrino());
                    msgError = AxonMicrelecReplyPacketData.getErrors(axonMicrelecReplyPacketData.getStatus());
                    break;
            }
            builder.setPrinterErrorMessage(msgError);
            // In background mode the error goes straight to the callback with its status and
            // message and no dialog is shown.
            if (printBackground)
                iBaseFiscale.ErrorOperation(axonMicrelecReplyPacketData.getStatus(), msgError);
            else
                builder.show();
        }
    }
}
