package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Prints non-fiscal documents through IAxonMicrelecProtocol. Each public print method sets up the
 * connection with instanceAxon, queues its lines, and always disconnects in finally. It returns a
 * reply: 0 on success, the protocol's own reply on AxonMicrelecProtocolException, and a fixed
 * negative code for any other exception.
 */
public class SF20Printer {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    private final IAxonMicrelecProtocol instance;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final DBHandler dbHandler;
    private final ModelPrinter modelPrinter;
    private final Context mContext;

    /**
     * The response is split on blank lines, then on single newlines, and each piece is printed
     * centered. An empty response still prints one empty centered line. A null response or
     * cassiere lands in the generic catch, which logs the error and returns -55003.
     */
    public AxonMicrelecReplyPacketData stampaErrorePos(String response,
                                                       Cassiere cassiere, double ammontare) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalLine("Pos bancario", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalLine("Pagamento non eseguito", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            //STAMPA RIGA X RIGA ERRORE
            String[] arrString = response.split("\\n\\n");
            for (String s : arrString) {
                String[] singleString = s.split("\\n");
                for (String ss : singleString) {
                    // Slashes become dashes before printing. The text goes through
                    // Utils.fixStringSf20 one line at a time.
                    instance.printNonFiscalLine(Utils.fixStringSf20(ss.replace("/", "-")), NO_PARAMS_CENTER);
                }
            }

            instance.printNonFiscalEmptyLine();

            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL :", Utils.decimalFormat(ammontare)), NO_PARAMS);

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere.getId());

            instance.writeCommand("m/");

            // The same closing sequence is used by every print method: the "m/" command, then
            // stopQueing, then getStatusQueing.
            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, null);
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA ERRORE POS PAGAMENTO - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }

    /**
     * A generic exception returns -55002 here and is not logged, while the other print methods
     * return -55003.
     */
    public AxonMicrelecReplyPacketData stampaScontrinoCortesia(TreeNode<VenbanRow> doc, Venban venban, Cassiere cassiere) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();

            instance.startQueuing();

            stampaIntestazione(2, false);

            instance.writeCommand("W/");

            instance.printNonFiscalLine("SCONTRINO CORTESIA", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalBreakLine();

            List<TreeNode<VenbanRow>> nodes = doc.toTreeList();
            for (TreeNode<VenbanRow> row : nodes) {
                VenbanRow venbanRow = row.getValue();
                // Rows with a negative price and "RE" rows are never printed. Products flagged by
                // getEscludiByProductId are skipped as well.
                if (venbanRow.getPrezzo() >= 0 && !venbanRow.getTipo().equalsIgnoreCase("RE")) {
                    long idProduct = MobiposController.getIdProductByRowOnList(row);
                    if (!dbHandler.getEscludiByProductId(idProduct, 0)) {
                        if (venbanRow.getTipo().equalsIgnoreCase("MR")) {
                            // The description width is reduced by 2 to leave room for the "* "
                            // prefix.
                            instance.printNonFiscalLine("* " + venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(2)), NO_PARAMS);
                        } else {
                            Prodotto prodotto = dbHandler.getProductById(idProduct, pv.getCountryId(), venbanRow.getIdListino());
                            if (prodotto != null) {
                                if (prodotto.getaPeso()) {
                                    instance.printNonFiscalLine(String.format("%-7s kg X %s", venbanRow.getQtyToPrint(7), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                                } else {
                                    // The "%-5s X " prefix is 8 characters wide, which matches
                                    // getMaxRowSizeLess(8). For example, quantity "2" gives "2
                                    // X " followed by the description.
                                    instance.printNonFiscalLine(String.format("%-5s X %s", venbanRow.getQtyToPrint(5), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                                }
                            } else {
                                // When the product is not found, the row falls back to the
                                // non-weighted layout.
                                instance.printNonFiscalLine(String.format("%-5s X %s", venbanRow.getQtyToPrint(5), venbanRow.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(8))), NO_PARAMS);
                            }
                        }
                    }
                }
            }

            instance.printNonFiscalBreakLine();

            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                instance.printNonFiscalEmptyLine();
                // The barcode is built from the sale point id padded to 3 digits, the cash point
                // id padded to 4, and the sale id padded to 9. For example, 5, 12 and 345 give
                // "0050012000000345", which is 16 characters. Wider ids are not truncated, so the
                // code can be longer. The length field is taken from the actual string.
                String barcode = String.format("%3s", pv.getId()).replace(' ', '0') + String.format("%4s", pc.getId()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0");
                instance.writeCommand("[/60/2/2/73/" + barcode.length() + "/" + barcode + "/");
                instance.printNonFiscalEmptyLine();
            }

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalLine("GRAZIE E ARRIVEDERCI", NO_PARAMS_CENTER);

            instance.writeCommand("m/");

            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            e.printStackTrace();
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55002, "");
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }

    /**
     * This method neither connects nor starts queuing, so it depends on a session the caller has
     * already opened. It uses header type 3. pie1 prints whenever it is non-empty, while pie2 to
     * pie5 also need behaviour 0. A missing header prints nothing.
     */
    public void stampaPiePaginaIntestazionePreconto() throws AxonMicrelecProtocolException, IOException, InterruptedException {
        Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 3);
        if (intestazione != null) {
            if (intestazione.getPie1() != null)
                if (!StringUtils.isEmpty(intestazione.getPie1().getPie()))
                    instance.printNonFiscalLine(intestazione.getPie1().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie2() != null)
                if (!StringUtils.isEmpty(intestazione.getPie2().getPie()) && intestazione.getPie2().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie2().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie3() != null)
                if (!StringUtils.isEmpty(intestazione.getPie3().getPie()) && intestazione.getPie3().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie3().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie4() != null)
                if (!StringUtils.isEmpty(intestazione.getPie4().getPie()) && intestazione.getPie4().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie4().getPie(), NO_PARAMS_CENTER);
            if (intestazione.getPie5() != null)
                if (!StringUtils.isEmpty(intestazione.getPie5().getPie()) && intestazione.getPie5().getBehaviour() == 0)
                    instance.printNonFiscalLine(intestazione.getPie5().getPie(), NO_PARAMS_CENTER);
        }
    }

    /**
     * Like the footer, this only writes to an already open session. Type 1 skips the two bold
     * lines, and with miniIntestazione false that leaves nothing to print. Rows 1 to 5 come after
     * a blank line and only when miniIntestazione is true. Empty or null lines are skipped.
     */
    public void stampaIntestazione(int type, boolean miniIntestazione) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), type);
        if (intestazione != null) {
            if (type != 1) {
                if (!StringUtils.isEmpty(intestazione.getInte1()))
                    instance.printNonFiscalLine(intestazione.getInte1(), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                if (!StringUtils.isEmpty(intestazione.getInte2()))
                    instance.printNonFiscalLine(intestazione.getInte2(), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            }
            if (miniIntestazione) {
                instance.printNonFiscalEmptyLine();
                if (!StringUtils.isEmpty(intestazione.getRow1()))
                    instance.printNonFiscalLine(intestazione.getRow1(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow2()))
                    instance.printNonFiscalLine(intestazione.getRow2(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow3()))
                    instance.printNonFiscalLine(intestazione.getRow3(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow4()))
                    instance.printNonFiscalLine(intestazione.getRow4(), NO_PARAMS_CENTER);
                if (!StringUtils.isEmpty(intestazione.getRow5()))
                    instance.printNonFiscalLine(intestazione.getRow5(), NO_PARAMS_CENTER);
            }
        }
    }

    public AxonMicrelecReplyPacketData stampaSaldoPuntiFidelity(Fidelity fidelity) {
        AxonMicrelecReplyPacketData axonMicrelecReplyPacketData;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid1), new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalBreakLine();

            instance.printNonFiscalLine("FIDELITY CARD : " + fidelity.getNumCard(), D_HEIGHT_PARAMS);

            // The total is the sum of available and used points. For example, 120 available and 30
            // used print 150.
            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid3) + "  : " + (fidelity.getPuntiDisponibli() + fidelity.getPuntiUsati()), NO_PARAMS);

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid2) + "  : " + fidelity.getPuntiUsati(), NO_PARAMS);

            instance.printNonFiscalLine(mContext.getResources().getString(R.string.fid4) + " : " + fidelity.getPuntiDisponibli(), NO_PARAMS);

            instance.writeCommand("m/");

            instance.stopQueing();

            instance.getStatusQueing();

            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            axonMicrelecReplyPacketData = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            // A null fidelity or any other non-protocol failure returns -55003, and nothing is
            // logged.
            axonMicrelecReplyPacketData = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return axonMicrelecReplyPacketData;
    }
}
