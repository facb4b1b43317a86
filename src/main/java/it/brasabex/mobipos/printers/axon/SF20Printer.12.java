package it.brasabex.mobipos.printers.axon;

import android.content.Context;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prints non-fiscal reports through the Axon/Micrelec protocol instance. Each public report method
 * connects, queues its lines and always disconnects in its finally block.
 */
public class SF20Printer {

    private final Context mContext;

    private final ModelPrinter modelPrinter;

    private final DBHandler dbHandler;

    private final IAxonMicrelecProtocol instance;

    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;

    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat format;

    private static final WritePrinterParams BOLD_PARAMS;

    private static final WritePrinterParams NO_PARAMS;
    private static final WritePrinterParams NO_PARAMS_CENTER;

    static {
        NO_PARAMS = new WritePrinterParams();
        NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
        BOLD_PARAMS = new WritePrinterParams(true);
    }

    public AxonMicrelecReplyPacketData stampaRescontoTavolo(OperatoreAbstract operator, Tavolo t, Sala s, int conto) {
        try {
            // The status check must pass before queuing starts. The queued lines are only sent
            // when stopQueing runs.
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            TreeNode<MovimentoRisto> listem = dbHandler.getMovimentBy(t.getId(), t.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(t.getId(), t.getIdSala(), conto, false);
            // Retries are scaled to the number of movement lines, since long reports keep the
            // printer busy for longer.
            instance.increaseRetryParametersIfBusy(listem.getSize());
            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine("RESOCONTO TAVOLO", new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
            // The bill number is appended only when the table has more than one bill.
            instance.printNonFiscalLine(t.getDescrizionePrint() + " - " + s.getDescrizione() + (t.getConti().size() > 1 ? " - C : " + conto : ""), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
            instance.printNonFiscalBreakLine();

            // The label depends on whether the operator is a cashier or a waiter.
            instance.printNonFiscalLine((operator instanceof Cassiere ? "Operatore: " : "Cameriere: ") + operator.getNominativo(), NO_PARAMS);
            instance.printNonFiscalLine("Coperti num: " + coperti, NO_PARAMS);
            instance.printNonFiscalBreakLine();
            // Narrow rows are 16+8+8 = 32 columns, with the product right-aligned. On 80mm rows
            // are 26+11+11 = 48 columns, with the product left-aligned. substr cuts the
            // description to the first column's width so the columns stay aligned.
            String digit = "%16s%8s%8s";
            int substr = 16;
            if (modelPrinter.is80mm()) {
                digit = "%-26s%11s%11s";
                substr = 26;
            }

            instance.printNonFiscalLine(String.format(digit, "PRODOTTO", "QTA", "EURO"), BOLD_PARAMS);
            instance.printNonFiscalBreakLine();
            double prezzo = 0.00;
            double quantity = 0.00;
            Date data = null;
            for (RigaVenditaAbstract entry : listem.toValueList()) {
                if (entry.getTipo().equalsIgnoreCase("P") || entry.getTipo().equalsIgnoreCase("ME")) {
                    // PRINTING DATE
                    if (data == null || !data.equals(parseFormat.parse(entry.getDataIns()))) {
                        data = parseFormat.parse(entry.getDataIns());
                        instance.printNonFiscalEmptyLine();
                        instance.printNonFiscalLine(format.format(data), BOLD_PARAMS);
                    }
                }
                // Entries of type C and O are neither printed nor added to the totals
                if (entry.getTipo().equalsIgnoreCase("C") || entry.getTipo().equalsIgnoreCase("O")) {
                    continue;
                }

                // Discount lines leave the quantity column blank and do not count toward pieces,
                // but their total still adds to the grand total.
                if (entry.getTipo().equalsIgnoreCase("SC") || entry.getTipo().equalsIgnoreCase("SCF")) {
                    instance.printNonFiscalLine(String.format(digit, entry.getDescrizioneProdottoEcr(substr), "", Utils.decimalFormat(entry.getTotale())), NO_PARAMS);
                } else {
                    instance.printNonFiscalLine(String.format(digit, entry.getDescrizioneProdottoEcr(substr), entry.getQtyToPrint(), Utils.decimalFormat(entry.getTotale())), NO_PARAMS);
                    quantity += entry.getQty();
                }

                prezzo += entry.getTotale();
            }
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(prezzo + 0.00)), new WritePrinterParams(false, true));
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalEmptyLine();
            String qtString = Utils.threeDecimalFormat(quantity) + " pezzi";
            // Whole quantities print without decimals, so 3.0 becomes "3 pezzi", while 2.5 keeps
            // three decimals.
            if (quantity % 1 == 0)
                qtString = (int) quantity + " pezzi";
            // Singular form: replacing every "i" turns "1 pezzi" into "1 pezzo".
            if ((int) quantity == 1)
                qtString = qtString.replace("i", "o");
            instance.printNonFiscalLine(qtString, NO_PARAMS);
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Does not connect, queue or disconnect by itself, and protocol and I/O exceptions propagate
     * to the caller.
     */
    public void stampaAsportoTavolo(Asporto a) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalLine(mContext.getString(R.string.takeAway1).toUpperCase(), new WritePrinterParams(false, true, true, WritePrinterParams.Alignment.CENTER));
        instance.printNonFiscalLine("NUM #" + a.getNumero(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

        instance.printNonFiscalLine("- " + mContext.getString(R.string.customerUpper), NO_PARAMS);
        instance.printNonFiscalLine("  " + a.getDescrizionePrint(), BOLD_PARAMS);
        instance.printNonFiscalLine("- " + mContext.getString(R.string.typeConsegnaUpper), NO_PARAMS);
        instance.printNonFiscalLine("  " + a.getTipoDesc(mContext), BOLD_PARAMS);
        instance.printNonFiscalLine("- " + mContext.getString(R.string.prDataDelivery), NO_PARAMS);
        // Slashes in the delivery date are printed as dashes.
        instance.printNonFiscalLine("  " + a.getDataOraConsegnaCurrent(mContext).replace("/", "-"), BOLD_PARAMS);

        Cliente cliente = dbHandler.getClienteById(a.getIdClienteAsporto());
        // The phone number is printed only when the customer exists and has a non-empty phone.
        if (cliente != null && !cliente.getPhone().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.phone), NO_PARAMS);
            instance.printNonFiscalLine("  " + cliente.getPhone(), BOLD_PARAMS);
        }
        if (!a.getIndirizzo().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.adress), NO_PARAMS);
            instance.printNonFiscalMultiLine(a.getIndirizzo(), BOLD_PARAMS);
        }

        if (!a.getDescRider().isEmpty()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.rider), NO_PARAMS);
            instance.printNonFiscalLine("  " + a.getDescRider(), BOLD_PARAMS);
        }
        // Payment type and change are printed only for home delivery, and change only when it is
        // positive.
        if (a.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.payment), NO_PARAMS);
            instance.printNonFiscalLine("  " + a.getTipoPagamentoPrint(mContext), BOLD_PARAMS);
            if (a.getRestoCosegnato() > 0) {
                instance.printNonFiscalLine("- " + mContext.getString(R.string.restoConsegnato), NO_PARAMS);
                instance.printNonFiscalLine("  " + Utils.decimalFormat(a.getRestoCosegnato()), BOLD_PARAMS);
            }
        }
        if (a.getNote() != null && !StringUtils.isEmpty(a.getNote())) {
            instance.printNonFiscalLine("- " + mContext.getString(R.string.note), NO_PARAMS);
            instance.printNonFiscalMultiLine(a.getNote(), BOLD_PARAMS);
        }
        instance.printNonFiscalEmptyLine();
    }

    public File downloadPDFScontrino(String token, Venban m, String print, IDownloadProgress progress) {
        instanceAxon();
        File f = null;
        try {
            // The sale date must be in yyyy-MM-dd form. Any failure, including a parse error,
            // yields null.
            Date todayDate = new SimpleDateFormat("yyyy-MM-dd").parse(m.getData());
            f = instance.downloadPDFSontrino(token, todayDate, m.getzClosure(), m.getNumero(), print, progress);
        } catch (Exception e) {
            return null;
        } finally {
            instance.disconnect();
        }
        return f;
    }

    public AxonMicrelecReplyPacketData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> tagli, JSONArray altriMovimenti, double contanti, double carte, double assegni, double ticket, double prelievo, double versamento, double fondoCassa) {
        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            this.stampaIntestazione(3, false);
            instance.printNonFiscalEmptyLine(2);
            instance.printNonFiscalLine("DISTINTA CASSA DEL " + format.format(parseFormat.parse(DateController.internTodayDate())), NO_PARAMS_CENTER);
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine("PUNTO VENDITA : " + Utils.fixStringSf20(pv.getDescrizione()), NO_PARAMS);
            instance.printNonFiscalLine("PUNTO CASSA : " + Utils.fixStringSf20(pc.getDescrizione()), NO_PARAMS);
            instance.printNonFiscalLine("CASSIERE : " + cassiere.getId() + " - " + cassiere.getNominativo(), NO_PARAMS);
            instance.printNonFiscalBreakLine();
            // Denominations with zero pieces are skipped.
            for (TagliView item : tagli) {
                if (item.getPezzi() > 0) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), item.getPezzi() + " x " + item.getStrPrint() + " EURO", Utils.decimalFormat(item.getTotale())), NO_PARAMS);
                }
            }
            instance.printNonFiscalBreakLine();
            if (contanti > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CONTANTI", Utils.decimalFormat(contanti)), NO_PARAMS);
            }
            if (carte > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CARTE", Utils.decimalFormat(carte)), NO_PARAMS);
            }
            if (assegni > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "ASSEGNI", Utils.decimalFormat(assegni)), NO_PARAMS);
            }
            if (ticket > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "CREDITO", Utils.decimalFormat(ticket)), NO_PARAMS);
            }
            double altri = 0;
            for (int u = 0; u < altriMovimenti.length(); u++) {
                JSONObject item = altriMovimenti.getJSONObject(u);
                // Each description is cut to the row width less the 14-column amount field, so it
                // fits on one line. Every value is also added to the total.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), Utils.substring(item.getString("descrizione"), modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(item.getDouble("valore"))), NO_PARAMS);
                altri += item.getDouble("valore");
            }
            // The separator is printed only if at least one of the three following lines will
            // print.
            if (fondoCassa > 0 || versamento > 0 || prelievo > 0) {
                instance.printNonFiscalBreakLine();
            }
            if (fondoCassa > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "FONDO CASSA", Utils.decimalFormat(fondoCassa)), NO_PARAMS);
            }
            if (versamento > 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "VERSAMENTI", Utils.decimalFormat(versamento)), NO_PARAMS);
            }
            if (prelievo > 0) {
                // Withdrawals are shown as a negative amount.
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "PRELIEVI", Utils.decimalFormat(-prelievo)), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            // The drawer total is cash, cards, cheques, credit and the other movements. Float,
            // deposits and withdrawals are printed but left out of it.
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL IN CASSA", Utils.decimalFormat(contanti + carte + assegni + ticket + altri)), BOLD_PARAMS);
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalLine("FIRMA", NO_PARAMS);
            instance.printNonFiscalEmptyLine(2);

            instance.printNonFiscalBreakLine();
            this.stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            return new AxonMicrelecReplyPacketData(0, "");

        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    /**
     * Yields a 20-character value, the ddMMyyyyHHmmss timestamp followed by six zeros, only for
     * Axon service models whose POS payment is disabled for this code. Otherwise it yields an
     * empty string.
     */
    public String checkPaymentPos(int codice) {
        if (modelPrinter.isServiceAxon() && dbHandler.isPamentoPosDisabled(codice)) {
            return DateController.todayFile("ddMMyyyyHHmmss") + "000000";
        }
        return "";
    }

    public String checkPaymentPos(VenbanPayment payment) {
        // Only payments of type 3 are checked. Every other type yields an empty string.
        if (payment.getTipoPagamento() == 3) {
            if (modelPrinter.isServiceAxon() && dbHandler.isPamentoPosDisabled(payment.getCodiceEcr())) {
                return DateController.todayFile("ddMMyyyyHHmmss") + "000000";
            }
        }
        return "";
    }

    /**
     * Splits on "/" and reads the third field, so the input must hold at least two slashes or this
     * throws. For example, "x/y/06" and "x/y/07" give false, and "x/y/00" gives true.
     */
    public static boolean resoNoFiscalError(String nofiscal) {
        String[] arrNoFOut = nofiscal.split("/");
        return !(arrNoFOut[2].equalsIgnoreCase("06") || arrNoFOut[2].equalsIgnoreCase("07"));
    }
}
