package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Prints receipts on a thermal printer through IWriteTermic. Each printing method connects,
 * writes, cuts and disconnects, and the reply methods return 0 on success, -2 on an exception and
 * -3 when the printer is unreachable.
 */
public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private final PuntoVendita pv;
    private final ActivationObject ao;
    private final DBHandler dbHandler;
    private final int dimensioneChar;
    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final SimpleDateFormat formatData;
    private final int spaceEnd;

    /**
     * Stampa scontrino Cortesia
     */
    public TermicReplyPacketData stampaScontrinoCortesia(Venban venban, Cassiere cassiere) {
        try {
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            TreeNode rows = dbHandler.getVenbanRowsBy(venban.getId());
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
            if (intestazione != null) {
                // Header rows that are blank after trimming are skipped. A null header row throws
                // and ends in the -2 reply.
                if (!intestazione.getRow1().trim().isEmpty())
                    writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                if (!intestazione.getRow2().trim().isEmpty())
                    writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                if (!intestazione.getRow3().trim().isEmpty())
                    writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                if (!intestazione.getRow4().trim().isEmpty())
                    writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                if (!intestazione.getRow5().trim().isEmpty())
                    writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
            }
            writeTermic.newLine();
            writeTermic.writeText(getString(R.string.mcl12), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine();
            // A date that does not match the international pattern throws here. That returns -2
            // after the header is already printed, with no cut.
            writeTermic.writeText(mContext.getString(R.string.rifScontrinoFiscal, venban.getNumero(), formatData.format(DateController.getInternationalPatternData().parse(venban.getData()))));
            writeTermic.writeDividerLine();
            final TreeNode vbRowsToPrint = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), 2);
            for (Object item : vbRowsToPrint.toValueList()) {
                VenbanRow row = (VenbanRow) item;
                // Only sale rows are listed, and rows of type PVP or RE are skipped whatever their
                // case. Each line shows only quantity and description.
                if (!row.getTipo().equalsIgnoreCase("PVP") && !row.getTipo().equalsIgnoreCase("RE") && row.isRowVendita()) {
                    // Lines longer than dimensioneChar are cut, not wrapped.
                    writeTermic.writeText(Utils.substring(row.getQtyToPrint() + " x " + row.getDescrizioneProdottoEcr(), dimensioneChar));
                }
            }
            writeTermic.writeDividerLine();
            writeTermic.newLine();
            writeTermic.writeText(mContext.getString(R.string.filTermCash));
            // Each id is left-padded with zeros to a fixed width, e.g. point of sale 12, till 3,
            // cashier 45 give "0012-0003-00000045". Longer ids are not truncated, so the line
            // simply grows.
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));
            writeTermic.newLine();
            writeTermic.writeText(mContext.getString(R.string.greetings), NO_PARAMS_CENTER);
            writeTermic.newLine();
            stampaCurrentData(this.writeTermic, null);
            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // Runs on every exit, including the early return when connection() fails.
            writeTermic.disableConnection();
        }
    }

    /**
     * Chiusura POS
     */
    public TermicReplyPacketData printChiusuraPos(final ArrayList<ChiusuraPOSResult> receiptPosObjectList) {
        try {
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            for (ChiusuraPOSResult receiptPosObject : receiptPosObjectList) {
                writeTermic.newLine(2);
                // Blocks separated by three newlines are split first, then each block by single
                // newlines. The three-newline gaps therefore print no blank line, while an empty
                // line inside a block still prints as an empty centered line.
                String[] successFailed = receiptPosObject.getReceipt().split("\\n\\n\\n");
                for (String message : successFailed) {
                    // split message again
                    String[] lastSplit = message.split("\\n");
                    for (String text : lastSplit) {
                        writeTermic.writeText(text, NO_PARAMS_CENTER);
                    }
                }
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();
                // Waits 200 ms after each cut before the next receipt. An interrupt during the
                // wait ends in the generic catch and returns -2.
                Thread.sleep(200L);
            }
            return new TermicReplyPacketData(0, "");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("PRINT CHIUSURA POS ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE TERMICA - ERROR " + e.getMessage());
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }

    /**
     * Stampa dell'errore del POS
     */
    public TermicReplyPacketData stampaErrorePos(String message, final Cassiere cassiere, double total) {
        try {
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.prPosBancario), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.writeText(getString(R.string.prPaymentNotComplete), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            // Double newlines separate blocks and print no blank line. Each line is padded to
            // dimensioneChar with centerString rather than using printer alignment.
            String[] successFailed = message.split("\\n\\n");
            for (String msg : successFailed) {
                // split message again
                String[] lastSplit = msg.split("\\n");
                for (String text : lastSplit) {
                    writeTermic.writeText(Utils.centerString(text, dimensioneChar));
                }
            }
            writeTermic.newLine();
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper) + " : ") + String.format("%12s", Utils.decimalFormat(total)));
            writeTermic.newLine();
            writeTermic.writeText(getString(R.string.filTermCash));
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));
            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();
            return new TermicReplyPacketData(0, "");
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("STAMPA ERRORE POS - PRINT WASTE MOVEMENT - STAMPANTE TERMICA - ERROR " + e.getMessage());
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }

    /**
     * Stampa dei valori Nutrizionali dei prodotti
     */
    public void stampaValoriNutrizionali(final ArrayList<VenbanRow> rowArrayList, long nScontrino, String nData) {
        try {
            // The printer is only connected if at least one row has nutritional values. Otherwise,
            // or if connecting fails, the method returns silently with nothing printed.
            if (!rowArrayList.stream().anyMatch(o -> (o.getValoriNutrizionali() != null && !o.getValoriNutrizionali().isEmpty())) || !writeTermic.connection())
                return;
            writeTermic.writeDividerLine();
            writeTermic.writeText("VALORI NUTRIZIONALI", new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
            writeTermic.writeText("SC. NUM. " + nScontrino + " DEL " + nData, new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
            writeTermic.writeDividerLine();
            writeTermic.newLine(2);
            for (VenbanRow row : rowArrayList) {
                if (row.getValoriNutrizionali() == null || row.getValoriNutrizionali().isEmpty())
                    continue;
                // Rows with a non-zero menu section id are indented with "   * ". Both forms are
                // cut to 42 characters.
                if (row.getIdSezioneMenu() != 0)
                    writeTermic.writeText(Utils.substring("   * " + row.getQtyToPrint() + " x " + Utils.fixStringSf20(row.getDescrizioneProdottoEcr()), 42));
                else
                    writeTermic.writeText(Utils.substring(row.getQtyToPrint() + " x " + Utils.fixStringSf20(row.getDescrizioneProdottoEcr()), 42));
                // Stampa il valore nutrizionale
                for (final OrdineValoreNutrizionale nutrizionale : row.getValoriNutrizionali()) {
                    // The description and unit are padded to 23 columns, then a space and the
                    // value right-aligned in 12, for 36 in all. Longer descriptions are not cut
                    // and push the value right.
                    writeTermic.writeText(String.format("%-23s", nutrizionale.getDescrizione() + " (" + nutrizionale.getUom() + ")") + " " + String.format("%12s", Utils.fixedCustomDecimalFormat(nutrizionale.getTotale(), nutrizionale.getDecimali())));
                }
                writeTermic.newLine(2);
            }
            writeTermic.newLine(5);
            writeTermic.cutPaper();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
