package it.brasabex.mobipos.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.Listino;
import it.brasabex.mobipos.models.ManualRefund;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MovimentiVenbanActivity extends AppCompatActivity {
    private MovimentiVenbansAdapter myCustomAdapter;
    private Button stampaFattura;
    private DBHandler dbHandler;
    private ModelPrinter printerEcr;
    private ModelPrinter printerFattura;
    private PuntoCassa pc;
    private Cassiere cassiere;
    private PuntoVendita pv;
    private boolean cassaSpenta;

    /**
     * Background print job on the Axon SF20. The operation decides what is printed: 0 a non-fiscal
     * copy, 1 a courtesy receipt, 2 an invoice, 4 a fiscal receipt, 5 refunds, 6 a fiscal receipt
     * that is digital when an email is present.
     */
    private class StampaAxonHydraSocketProtocol extends AsyncTask<Void, Integer, AxonMicrelecReplyPacketData> {

        private final Context mContext;
        private final int operation;
        private final ItemInvoicePrintable itemInvoicePrintable;
        private final ItemDigitalVenban itemDigitalVenban;
        private Venban venban;
        private int numeroOperazione;
        private int oldNumero;
        private String oldData;

        StampaAxonHydraSocketProtocol(Context context, int operation, ItemInvoicePrintable itemInvoicePrintable, ItemDigitalVenban itemDigitalVenban) {
            this.mContext = context;
            this.operation = operation;
            this.itemInvoicePrintable = itemInvoicePrintable;
            this.itemDigitalVenban = itemDigitalVenban;
        }


        @Override
        public AxonMicrelecReplyPacketData doInBackground(Void... voids) {
            try {
                SF20Printer sf20Printer = null;
                try {
                    venban = myCustomAdapter.getSelect();

                    // This amount is taken off the first payment that is larger than it. Once one
                    // payment has absorbed it, stopContanti makes every later payment go out in
                    // full, so it is subtracted only once.
                    double totaleTabacchiPagamento = dbHandler.getTotaleTabacchiPagamento(venban);

                    // When this check fails, nothing is printed and the result is code 0 with null
                    // data. sf20Printer is still null, so there is nothing to disconnect.
                    if (!dbHandler.getNoEscludiFiscale(venban.getId()))
                        return new AxonMicrelecReplyPacketData(0, null);

                    String tipo;
                    // The rows are loaded before the switch and shared by every operation that
                    // prints rows.
                    TreeNode venbanRows = dbHandler.getVenbanRowsBy(venban.getId(), 0L, false);

                    Listino listino = dbHandler.getLastListinoByVenban(venban.getId());
                    switch (operation) {
                        case 2:
                            return new SF20Printer(mContext, printerFattura).stampaFattura(itemInvoicePrintable, venban, cassiere, false);
                        case 0:
                            return new SF20Printer(mContext, printerEcr).stampaCopiaScontrinoNonFiscale(venban, venbanRows);
                        case 1:
                            return new SF20Printer(mContext, printerEcr).stampaScontrinoCortesia(venbanRows, venban, cassiere);
                        case 4:
                        case 6:
                            sf20Printer = new SF20Printer(mContext, printerEcr);
                            tipo = "MF";
                            sf20Printer.instanceAxon();

                            String stato = sf20Printer.getInstance().writeCommand(",/10").getReceivedString();
                            // Field 3 of the status reply decides the receipt type. The value 1
                            // selects "RT", anything else keeps "MF". A reply with fewer fields,
                            // or a field that is not a number, throws. The generic catch turns
                            // that into error -55003.
                            if (Integer.parseInt(stato.split("/")[3]) == 1)
                                tipo = "RT";

                            // AVVIO IL QUEUING
                            sf20Printer.getInstance().startQueuing();
                            // AVVIO LO SCONTRINO
                            sf20Printer.getInstance().writeCommand("W/");

                            if (operation == 6 && itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                                sf20Printer.getInstance().writeCommand("I/" + ItemFiscaleStampa.digitalScIncrementa(mContext, printerEcr.getIp()) + "/0/");
                                itemDigitalVenban.setUniqueId(ItemFiscaleStampa.digitalScIncrementa(mContext, printerEcr.getIp()));
                            }

                            sf20Printer.getInstance().writeCommand(">///");
                            if (!StringUtils.isEmpty(venban.getScontrinoParlante())) {
                                sf20Printer.getInstance().writeCommand("I/" + venban.getScontrinoParlante().toUpperCase(Locale.getDefault()) + "/0");
                            }

                            double totaleClasse0 = 0.0;
                            double totaleClasse1 = 0.0;
                            double totaleRt = 0.0;
                            Iterator<TreeNode> rowsToPrint = MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), listino).toTreeList().iterator();
                            while (rowsToPrint.hasNext()) {
                                TreeNode treeNode = rowsToPrint.next();
                                VenbanRow venbanRow = (VenbanRow) treeNode.getValue();

                                // Products marked as excluded are skipped before anything is
                                // printed, so they count in no total.
                                long id = MobiposController.getIdProductByRowOnList(treeNode);
                                if (dbHandler.getEscludiByProductId(id, 0))
                                    continue;

                                // On an RT printer, return rows are not printed as lines. Their
                                // absolute total goes into totaleRt, which is paid later. Example:
                                // rows of -3.00 and -2.50 give totaleRt 5.50.
                                if (venbanRow.getTipo().equalsIgnoreCase("RE")) {
                                    if (tipo.equalsIgnoreCase("RT")) {
                                        totaleRt += Math.abs(venbanRow.getTotale());
                                        continue;
                                    }

                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());
                                    // On an MF printer, return rows are printed as "3/R/" lines
                                    // with absolute qty and price.
                                    sf20Printer.getInstance().writeCommand("3/R/" + venbanRow.getDescrizioneProdottoEcr(30) + "//" + Math.abs(venbanRow.getQty()) + "/" + Math.abs(venbanRow.getPrezzo()) + "/" + aliquotaIva.getReparto() + "//");
                                } else {
                                    if (venbanRow.getPrezzo() >= 0) {
                                        AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(venbanRow.getIdIva());

                                        // Only rows with a non-negative price count towards the
                                        // class totals, and discount rows are left out. These
                                        // totals later decide how paga4 is split under XML 7.0.
                                        if (aliquotaIva.getClassificazione() == 1 && !venbanRow.isDiscountRow(true))
                                            totaleClasse1 += venbanRow.getTotale();

                                        if (aliquotaIva.getClassificazione() == 0 && !venbanRow.isDiscountRow(true))
                                            totaleClasse0 += venbanRow.getTotale();

                                        String command;
                                        if (venbanRow.getTipo().equalsIgnoreCase("MG")) {
                                            // MG rows are sent as a "4/" line carrying the row
                                            // total.
                                            command = "4/" + venbanRow.getTotale() + "/" + venbanRow.getDescrizioneProdottoEcr(20) + "//" + 1 + "/" + 1 + "/" + 1;
                                        } else if (venbanRow.getTipo().equalsIgnoreCase("MR")) {
                                            String descAtt = Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30);
                                            command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + descAtt + "/" + 1 + "/" + venbanRow.getTotale() + "/" + aliquotaIva.getReparto() + "//";
                                        } else if (pc.getCodiciBilancia() != 0) {
                                            Prodotto prodotto = dbHandler.getProductById(id, pv.getCountryId(), venbanRow.getIdListino());
                                            if (prodotto != null) {
                                                if (prodotto.getaPeso()) {
                                                    // The description of a weighed product goes out as a
                                                    // non-fiscal line. The fiscal line that follows
                                                    // shows kg × price instead.
                                                    sf20Printer.getInstance().printNonFiscalLine(venbanRow.getDescrizioneProdottoEcr(), false, false, false, false);
                                                    // Tare and net weight use 3 decimals, and a period
                                                    // from String.format is replaced by the device
                                                    // decimal separator. Example with separator ",":
                                                    // tara 0.125 and qty 1.5 give "Tara 0,125 kg Netto
                                                    // 1,500 kg".
                                                    String tara = venbanRow.getTara() > 0 ? "Tara " + Utils.replaceChar(String.format("%.3f", venbanRow.getTara()), ".", DigitUtils.getDecimalSeparator()) + " kg " : "";
                                                    String testo = tara + "Netto " + Utils.replaceChar(String.format("%.3f", venbanRow.getQty()), ".", DigitUtils.getDecimalSeparator()) + " kg";
                                                    if (venbanRow.getSconto() != 0f) {
                                                        // With a discount, the weighed line carries the
                                                        // gross amount, qtyFixFiscal × rowPrezzoFixFiscal
                                                        // rounded half up to 2 places. The discount line
                                                        // below takes off the difference. Example: 1.235 ×
                                                        // 4.00 = 4.94.
                                                        command = "3/S/" + Utils.substring(String.format("%.3f", venbanRow.getQty()) + " kg x " + String.format("%.2f", venbanRow.getPrezzo()), 30) + " /" + testo + "/" + 1 + "/" + Precision.round(venbanRow.getQtyFixFiscal() * venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()), 2, BigDecimal.ROUND_HALF_UP) + "/" + aliquotaIva.getReparto() + "//";
                                                    } else {
                                                        command = "3/S/" + Utils.substring(String.format("%.3f", venbanRow.getQty()) + " kg x " + String.format("%.2f", venbanRow.getPrezzo()), 30) + " /" + testo + "/" + 1 + "/" + venbanRow.getTotale() + "/" + aliquotaIva.getReparto() + "//";
                                                    }
                                                } else {
                                                    command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                                }
                                            } else {
                                                command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                            }
                                        } else {
                                            command = "3/S/" + venbanRow.getDescrizioneProdottoEcr(30) + "/" + Utils.substring(dbHandler.getDescrizioneScontrinoAggiuntivaBy(venbanRow), 30) + "/" + venbanRow.getQtyFixFiscal() + "/" + venbanRow.getRowPrezzoFixFiscal(listino.getDecimali()) + "/" + aliquotaIva.getReparto() + "//";
                                        }

                                        // le maggiorazioni non hanno i campi aggiuntivi XML 7.0
                                        if (pc.isXml70() && !venbanRow.getTipo().equalsIgnoreCase("MG"))
                                            command += "///";

                                        sf20Printer.getInstance().writeCommand(command);

                                        if (venbanRow.getSconto() != 0f && venbanRow.haveDifferenzaSconto()) {
                                            // The percentage text is cut to 5 characters. Example:
                                            // 33.333333 prints as "SCONTO 33.33 %".
                                            sf20Printer.getInstance().writeCommand("4/" + venbanRow.getTotaleSconto() + "/SCONTO " + Utils.substring(String.valueOf(venbanRow.getSconto()), 5) + " %//0/0/1");
                                        }

                                    } else if (venbanRow.getPrezzo() < 0) {
                                        // A negative price is sent as "U/" followed by a "4/" line
                                        // carrying the absolute price.
                                        sf20Printer.getInstance().writeCommand("U/");
                                        sf20Printer.getInstance().writeCommand("4/" + Math.abs(venbanRow.getPrezzo()) + "/" + venbanRow.getDescrizioneProdottoEcr(20) + "//0/0/1");
                                    }
                                }
                            }

                            for (VenbanExtraPrint mancia : dbHandler.getExtraManceByVenbanId(venban.getId())) {
                                AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(mancia.getIdIva());
                                // Tips are sale lines under the department of their own VAT rate.
                                sf20Printer.getInstance().writeCommand("3/S/" + Utils.substring(mContext.getString(R.string.mancia), 30) + "//" + 1 + "/" + mancia.getTotale() + "/" + aliquotaIva.getReparto() + "//");
                            }

                            for (VenbanExtraPrint acconto : dbHandler.getExtraAccontoByVenbanId(venban.getId())) {
                                // Deposits are sent like negative rows: "U/" and then the absolute
                                // amount.
                                sf20Printer.getInstance().writeCommand("U/");
                                sf20Printer.getInstance().writeCommand("4/" + Math.abs(acconto.getTotale()) + "/" + Utils.substring(mContext.getString(R.string.acconto), 20) + "//0/0/1");
                            }

                            // This test is the exact opposite of the next one. A digital receipt
                            // (operation 6 with an email) skips "}/" and prints its non-fiscal
                            // block before the payments. Every other receipt prints that block
                            // after the payments and then sends "7/1/6//".
                            if (operation == 4 || itemDigitalVenban == null || itemDigitalVenban.getEmail().isEmpty()) {
                                sf20Printer.getInstance().writeCommand("}/");
                            }
                            if (operation == 6 && itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                                printNonFiscalInScontrino(sf20Printer, true);
                            }

                            // A PR movement sends only paga10 under code 1, plus any return total
                            // under code 9.
                            if (venban.getTipoMovimento().equalsIgnoreCase("PR")) {
                                if (venban.getPaga10() != 0) {
                                    if (venban.getPaga10() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0) {
                                        sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(venban.getPaga10(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/1/" + venban.getPaga10() + "////");
                                    }
                                    if (totaleRt > 0) {
                                        sf20Printer.getInstance().writeCommand("5/9/" + Precision.round(totaleRt, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    }
                                }
                            } else {
                                // Payments are sent in a fixed order: paga2, custom payments,
                                // paga4, paga3, paga1. The first one larger than the tabacchi
                                // total is the one reduced by it.
                                boolean stopContanti = false;
                                if (venban.getPaga2() != 0) {
                                    // Example: paga2 50.00 with tabacchi 12.30 sends 37.70.
                                    if (venban.getPaga2() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0) {
                                        sf20Printer.getInstance().writeCommand("5/4/" + Precision.round(Utils.substract(venban.getPaga2(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/4/" + venban.getPaga2() + "////");
                                    }
                                }

                                if (venban.getPagamentiPersonalizzati() != null) {
                                    // Only custom payments with corrispettivoNonRiscosso equal to
                                    // 1 are sent to the printer.
                                    for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) if (payment.getCorrispettivoNonRiscosso() == 1) {
                                        if (payment.getImporto() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                            String comando = "5/" + payment.getCodiceEcr() + "/" + Utils.substract(payment.getImporto(), totaleTabacchiPagamento) + "////";
                                            if (pc.isXml70() && payment.getTipoPagamento() == 3) {
                                                comando = "5/" + payment.getCodiceEcr() + "/" + Precision.round(Utils.substract(payment.getTaglioMinimo(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/TKT/" + payment.getQty() + "/";
                                            }
                                            sf20Printer.getInstance().writeCommand(comando);
                                            stopContanti = true;
                                        } else {
                                            String comando = "5/" + payment.getCodiceEcr() + "/" + payment.getImporto() + "////";
                                            if (pc.isXml70() && payment.getTipoPagamento() == 3) {
                                                // Under XML 7.0, type 3 payments are sent as unit
                                                // value and count. If taglioMinimo × qty, rounded to
                                                // 2 places, differs from importo, the payment
                                                // becomes one piece worth importo. Example: 5.20 × 3
                                                // = 15.60 against importo 15.00 gives taglioMinimo
                                                // 15.00 and qty 1. This changes the payment object
                                                // itself.
                                                if (Precision.round(payment.getTaglioMinimo() * payment.getQty(), 2, BigDecimal.ROUND_HALF_UP) != payment.getImporto()) {
                                                    payment.setTaglioMinimo(payment.getImporto());
                                                    payment.setQty(1);
                                                }
                                                comando = "5/" + payment.getCodiceEcr() + "/" + Precision.round(payment.getTaglioMinimo(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/TKT/" + payment.getQty() + "/";
                                            }
                                            sf20Printer.getInstance().writeCommand(comando);
                                        }
                                    }
                                }
                                if (venban.getPaga4() != 0) {
                                    if (venban.getPaga4() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        if (!pc.isXml70()) {
                                            String comando = "5/3/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        } else {
                                            // Same split as the branch without tabacchi, except
                                            // that the tabacchi total is subtracted from each
                                            // amount sent. Paga4 on the venban is changed here
                                            // too.
                                            if (!venban.isSegueFattura()) {
                                                if (totaleClasse0 > 0) {
                                                    if (totaleClasse0 > venban.getPaga4()) {
                                                        String comando = "5/3/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                        sf20Printer.getInstance().writeCommand(comando);
                                                        venban.setPaga4(0.0);
                                                    } else {
                                                        String comando = "5/3/" + Precision.round(Utils.substract(totaleClasse0, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                        sf20Printer.getInstance().writeCommand(comando);
                                                        venban.setPaga4(Utils.substract(venban.getPaga4(), totaleClasse0));
                                                    }
                                                }
                                                if (totaleClasse1 > 0 && venban.getPaga4() > 0) {
                                                    String comando = "";
                                                    if (totaleClasse1 > venban.getPaga4()) {
                                                        comando = "5/5/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                    } else {
                                                        comando = "5/5/" + Precision.round(Utils.substract(totaleClasse1, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                    }
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                }
                                            } else {
                                                String comando = "5/6/" + Precision.round(Utils.substract(venban.getPaga4(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SF//";
                                                sf20Printer.getInstance().writeCommand(comando);
                                            }
                                        }
                                        stopContanti = true;
                                    } else {
                                        if (!pc.isXml70()) {
                                            String comando = "5/3/" + venban.getPaga4() + "////";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        } else if (!venban.isSegueFattura()) {
                                            // Paga4 is split between the two classes. Class 0
                                            // comes first, capped at paga4, and paga4 is lowered
                                            // by what was sent. Whatever is left goes to class 1,
                                            // capped again. Example: paga4 30, classe0 20, classe1
                                            // 15 sends 20 with NR/AL, leaves paga4 at 10, then
                                            // sends 10 with NR/SE.
                                            if (totaleClasse0 > 0) {
                                                if (totaleClasse0 > venban.getPaga4()) {
                                                    String comando = "5/3/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                    venban.setPaga4(0.0);
                                                } else {
                                                    String comando = "5/3/" + Precision.round(totaleClasse0, 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/AL//";
                                                    sf20Printer.getInstance().writeCommand(comando);
                                                    venban.setPaga4(Utils.substract(venban.getPaga4(), totaleClasse0));
                                                }
                                            }
                                            if (totaleClasse1 > 0 && venban.getPaga4() > 0) {
                                                String comando = "";
                                                if (totaleClasse1 > venban.getPaga4()) {
                                                    comando = "5/5/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                } else {
                                                    comando = "5/5/" + Precision.round(totaleClasse1, 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SE//";
                                                }
                                                sf20Printer.getInstance().writeCommand(comando);
                                            }
                                        } else {
                                            String comando = "5/6/" + Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP) + "////" + "NR/SF//";
                                            sf20Printer.getInstance().writeCommand(comando);
                                        }
                                    }
                                }
                                if (venban.getPaga3() != 0) {
                                    if (venban.getPaga3() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        sf20Printer.getInstance().writeCommand("5/2/" + Precision.round(Utils.substract(venban.getPaga3(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/2/" + venban.getPaga3() + "////");
                                    }
                                }
                                if (venban.getPaga1() != 0) {
                                    if (venban.getPaga1() > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                        sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(venban.getPaga1(), totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        stopContanti = true;
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/1/" + venban.getPaga1() + "////");
                                    }
                                }
                                // Returned amounts on an RT printer were held back from the sale
                                // lines and are paid here. With a tabacchi total above 0, only the
                                // part of totaleRt beyond it is sent, under code 1, and only if no
                                // earlier payment absorbed it. Otherwise the full amount is sent
                                // under code 9.
                                if (totaleRt > 0) {
                                    if (totaleTabacchiPagamento > 0) {
                                        if (totaleRt > totaleTabacchiPagamento && totaleTabacchiPagamento != 0 && !stopContanti) {
                                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(Utils.substract(totaleRt, totaleTabacchiPagamento), 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        }
                                    } else {
                                        sf20Printer.getInstance().writeCommand("5/9/" + Precision.round(totaleRt, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                    }
                                }
                                // A receipt with a total of zero still gets a payment of 0 under
                                // code 1.
                                if (venban.getTotale() == 0.0) {
                                    sf20Printer.getInstance().writeCommand("5/1/" + venban.getTotale() + "////");
                                }
                            }

                            if (operation == 4 || itemDigitalVenban == null || itemDigitalVenban.getEmail().isEmpty()) {
                                printNonFiscalInScontrino(sf20Printer, false);
                                sf20Printer.getInstance().writeCommand("7/1/6//");
                            }
                            AxonMicrelecReplyPacketData packet = sf20Printer.getInstance().writeCommand("X/");

                            if (!printerEcr.isServiceAxon()) {
                                // Without the Axon service, the reply to "X/" is replaced by the
                                // status of the queue. The operation number is then read from that
                                // status.
                                sf20Printer.getInstance().stopQueing();
                                packet = sf20Printer.getInstance().getStatusQueing();
                            }

                            oldNumero = venban.getNumero();
                            oldData = venban.getData();

                            // Field 9 of the reply is the operation number. A 0 there leaves the
                            // venban number as it was. Before this, oldNumero and oldData keep the
                            // number and date as they stood.
                            numeroOperazione = Integer.parseInt(packet.getReceivedString().split("/")[9]);
                            if (numeroOperazione != 0) {
                                venban.setNumero(numeroOperazione);
                            }

                            MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("AXON HYDRA - STAMPATO SCONTRINO CONTANTI Num. " + numeroOperazione + " totale € " + venban.getTotale());
                            // A printed receipt returns code 0 with empty data. The skip above and
                            // an unknown operation return code 0 with null data instead.
                            return new AxonMicrelecReplyPacketData(0, "");
                        case 5: {
                            sf20Printer = new SF20Printer(mContext, printerEcr);
                            sf20Printer.instanceAxon();

                            // righe di reso raggruppate per vendita di origine
                            HashMap<Long, ArrayList<VenbanRow>> resiPerVenban = new HashMap<>();
                            // This sum covers the return rows of every group together.
                            double totaleResi = 0.0;
                            for (Object item : venbanRows.toValueList()) {
                                VenbanRow row = (VenbanRow) item;
                                if (row.getTipo().equalsIgnoreCase("RE")) {
                                    totaleResi += Math.abs(row.getTotale());
                                    ArrayList<VenbanRow> list;
                                    if (resiPerVenban.containsKey(row.getIdVenban())) {
                                        list = resiPerVenban.get(row.getIdVenban());
                                    } else {
                                        list = new ArrayList<>();
                                    }
                                    list.add(row);
                                    resiPerVenban.put(row.getIdVenban(), list);
                                }
                            }

                            // The printer status is checked once, before any refund group is sent.
                            sf20Printer.getInstance().checkPrinterStatus();
                            for (Map.Entry<Long, ArrayList<VenbanRow>> entry : resiPerVenban.entrySet()) {
                                long lastIdVenban = 0L;
                                int index = 1;
                                for (VenbanRow row : entry.getValue()) {
                                    long idVenban = entry.getKey();
                                    // l'intestazione del reso si ripete solo per le vendite senza id
                                    if (lastIdVenban != idVenban || idVenban == 0L) {
                                        String command;
                                        // A full reference to the original document is used for a
                                        // commercial document, an 11-character matricola, or any
                                        // printer without XML 7.0. When the fiscal receipt was
                                        // already printed, a fixed matricola takes the place of
                                        // the row's.
                                        if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.DOCUMENTO_COMMERCIALE.toString())
                                                || row.getMatricolaReso().trim().length() == 11
                                                || !pc.isXml70()) {
                                            command = "-/" + DateController.SF20Date(row.getDateReso()) + "/" + row.getzClosureReso() + "/" + row.getNumeroReso() + "/" + row.getMatricolaReso() + "/";
                                            if (venban.getFiscaleStampato()) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/" + row.getzClosureReso() + "/" + row.getNumeroReso() + "/99MEX999999/";
                                            }
                                        } else {
                                            // Other refund types send only the date and a short
                                            // type tag: ND, POS or VR.
                                            command = row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.ND.toString())
                                                    ? "-/" + DateController.SF20Date(row.getDateReso()) + "/////ND/"
                                                    : "";
                                            if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.POS.toString())) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/////POS/";
                                            }
                                            if (row.getMatricolaReso().equalsIgnoreCase(ManualRefund.TIPO_RESO.VUOTI.toString())) {
                                                command = "-/" + DateController.SF20Date(row.getDateReso()) + "/////VR/";
                                            }
                                        }
                                        // A header error aborts only when resoNoFiscalError
                                        // accepts the reply, and in that case cassaSpenta is not
                                        // set. Any other protocol error is ignored and the rows
                                        // still follow.
                                        try {
                                            sf20Printer.getInstance().writeCommand(command);
                                        } catch (AxonMicrelecProtocolException e) {
                                            if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString()))
                                                return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    try {
                                        // A fractional quantity is sent as 1 piece at the absolute
                                        // row total. A whole quantity is sent with its absolute
                                        // qty and price. Example: qty 0.75 with total -3.00 prints
                                        // "//1/3.0/".
                                        if (row.getQty() % 1.0 != 0.0) {
                                            sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(48) + "//1/" + Math.abs(row.getTotale()) + "/" + aliquotaIva.getReparto() + "//");
                                        } else {
                                            sf20Printer.getInstance().writeCommand("3/N/" + row.getDescrizioneProdottoEcr(48) + "//" + Math.abs(row.getQty()) + "/" + Math.abs(row.getPrezzo()) + "/" + aliquotaIva.getReparto() + "//");
                                        }
                                    } catch (AxonMicrelecProtocolException e) {
                                        if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString())) {
                                            cassaSpenta = true;
                                            return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    lastIdVenban = entry.getKey();
                                    try {
                                        // pagamento dei resi dopo l'ultima riga del gruppo
                                        if (index == entry.getValue().size()) {
                                            sf20Printer.getInstance().writeCommand("5/1/" + Precision.round(totaleResi, 2, BigDecimal.ROUND_HALF_UP) + "////");
                                        }
                                    } catch (AxonMicrelecProtocolException e) {
                                        if (SF20Printer.resoNoFiscalError(e.getAxonMicrelecReplyPacketData().getReceivedString())) {
                                            cassaSpenta = true;
                                            return e.getAxonMicrelecReplyPacketData();
                                        }
                                    }

                                    // Each row is marked as refunded right after its line is sent.
                                    // If a later row fails, the rows already sent stay marked.
                                    dbHandler.setRefundVenbanRows(row);
                                    index++;
                                }
                            }
                            return new AxonMicrelecReplyPacketData(0, "");
                        }
                        default:
                            break;
                    }
                } catch (AxonMicrelecProtocolException e) {
                    cassaSpenta = true;
                    return e.getAxonMicrelecReplyPacketData();
                } catch (Exception e) {
                    cassaSpenta = true;
                    MainLogger.getInstance(MovimentiVenbanActivity.this).writeLog("ERROR STAMPA AXON HYDRA MOVIMENTI ACTIVITY - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
                    return new AxonMicrelecReplyPacketData(-55003, null);
                } finally {
                    if (sf20Printer != null)
                        sf20Printer.getInstance().disconnect();
                }
                return new AxonMicrelecReplyPacketData(0, null);
            } catch (Throwable thrown) {
                throw rethrow$(thrown);
            }
        }
    }

}
