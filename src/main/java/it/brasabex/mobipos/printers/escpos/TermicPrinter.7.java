package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cameriere;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Prints waste reports and waiter messages on a thermal printer through IWriteTermic. Each public
 * method opens the connection, writes, cuts the paper and always releases the connection. A reply
 * code of 0 means success and negative codes mean failure.
 */
public class TermicPrinter {
    /**
     * This single static params instance is shared by all header rows and all instances.
     */
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private final Context mContext;

    private final ActivationObject ao;
    private final PuntoVendita pv;
    private final PuntoCassa pc;

    private final IWriteTermic writeTermic;
    private final DBHandler dbHandler;

    private final int spaceEnd;
    private final SimpleDateFormat formatOre;

    public TermicReplyPacketData stampaReportScarto(final Scarto scarto,
                                                    Cassiere cassiere) {
        try {
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));

            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.scarto23), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine(2);

            // An id of 0 means the waste movement has not been saved yet. In that case the next id
            // from the database is printed, so this number is only a preview and may differ from
            // the id assigned when the record is saved.
            writeTermic.writeText(getString(R.string.scarto24) + " : " + (scarto.getId() == 0 ? dbHandler.getNextIdScarto() : scarto.getId()));
            // The stored date is in the international pattern and is re-rendered with formatOre. A
            // ParseException here ends in the catch block after part of the ticket is already
            // sent, and the paper is not cut.
            writeTermic.writeText(getString(R.string.scarto25) + " : " + formatOre.format(DateController.getInternationalPattern().parse(scarto.getData())));
            writeTermic.writeText(getString(R.string.casher) + " : " + scarto.getNominativoCassiere());
            // Point-of-sale and register descriptions come from this printer's fields, not from
            // the Scarto itself.
            writeTermic.writeText(getString(R.string.scarto27) + " : " + pv.getDescrizione());
            writeTermic.writeText(getString(R.string.scarto28) + " : " + pc.getDescrizione());

            writeTermic.newLine();
            writeTermic.writeDividerLine();

            // The header column widths must stay equal to the widths used for the item rows below,
            // or headers and values drift apart on paper.
            writeTermic.writeText(String.format(allignStart(20), getString(R.string.scarto29)) +
                    String.format("%-4s", getString(R.string.scarto30)) +
                    String.format("%7s", getString(R.string.prQta)) +
                    String.format("%9s", getString(R.string.totalUpper)));

            writeTermic.writeDividerLine();

            // Totals grouped by unit of measure
            HashMap<String, ItemResocontoUm> infoAllUm = new HashMap<>();

            for (ScartoRiga item : scarto.getRigheScarto()) {
                // The "* " marker for MR rows is added before countSub truncation, so it uses up
                // part of the description width. The %-4s and %7s columns pad but never cut, so an
                // over-long unit or quantity pushes the total column right.
                writeTermic.writeText(String.format(allignStart(20),
                        Utils.substring(
                                (item.getTipo().equalsIgnoreCase("MR") ? "* " : "") +
                                        item.getDescrizioneProdotto(), countSub(20)
                        )) +
                                String.format("%-4s", item.getUom()) +
                                Utils.replaceChar(String.format("%7s",
                                        Precision.round(item.getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                                String.format("%9s",
                                        Utils.decimalFormat(Precision.round(item.getTotale(), 2, 4)))
                );

                // Quantities and totals are summed unrounded per unit of measure, and rounding
                // happens only when printing. The key is the raw uom string, so values differing
                // in case or spacing become separate rows.
                if (infoAllUm.containsKey(item.getUom()))
                    infoAllUm.put(item.getUom(), new ItemResocontoUm(
                            (infoAllUm.get(item.getUom()).getQty() + item.getQty()),
                            (infoAllUm.get(item.getUom()).getTotale() + item.getTotale())
                    ));
                else
                    infoAllUm.put(item.getUom(), new ItemResocontoUm(item.getQty(), item.getTotale()));
            }

            writeTermic.newLine();
            writeTermic.writeDividerLine();

            writeTermic.writeText(String.format(allignStart(16), getString(R.string.scarto32)) +
                    String.format("%7s", getString(R.string.prQta)) +
                    String.format("%9s", getString(R.string.total)));

            writeTermic.writeDividerLine();

            // HashMap iteration order is unspecified, so the order of the unit-of-measure rows can
            // change between prints of the same data.
            for (Map.Entry<String, ItemResocontoUm> entry : infoAllUm.entrySet())
                writeTermic.writeText(String.format(allignStart(16), entry.getKey()) +
                        Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                        String.format("%9s", Utils.decimalFormat(Precision.round(entry.getValue().getTotale(), 2, 4))));

            writeTermic.writeDividerLine();
            writeTermic.newLine(1);

            writeTermic.writeText(getString(R.string.filTermCash));
            // The ids are zero-padded into a fixed footer code. For example, pv 7, pc 12 and
            // cashier 345 print as 0007-0012-00000345. %4s and %8s only pad and never truncate, so
            // longer ids widen the code.
            writeTermic.writeText(String.format("%4s", pv.getId()).replace(' ', '0') +
                    "-" + String.format("%4s", pc.getId()).replace(' ', '0') +
                    "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')
            );

            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();

            return new TermicReplyPacketData(0, "");
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO - PRINT WASTE MOVEMENT - STAMPANTE TERMICA - ERROR " + ex.getMessage());
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, ex.getMessage()));
        } finally {
            // Runs on every exit, including the early return when the connection could not be
            // opened.
            writeTermic.disableConnection();
        }
    }

    public TermicReplyPacketData stampaMessaggio(String messaggio, Tavolo tavolo, Sala sala, Cameriere cameriere, byte[] image) {
        try {
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));

            // Only the header rows with visible text are printed. Blank and whitespace-only rows
            // are skipped, and nothing is printed when no header exists.
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 0);
            if (intestazione != null) {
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

            writeTermic.newLine(2);

            writeTermic.writeText(getString(R.string.prMessageCameriere), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            writeTermic.writeText(cameriere.getNominativo(), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            writeTermic.newLine();

            // The room and table block appears only when at least one of them is given. The
            // missing one still prints an empty line.
            if (sala != null || tavolo != null) {
                writeTermic.writeDividerLine();
                writeTermic.newLine();
                writeTermic.writeText(sala != null ? "Sala : " + sala.getDescrizione() + " " : "",
                        new WritePrinterParams());
                writeTermic.writeText(tavolo != null ? "Tavolo : " + tavolo.getDescrizionePrint() : "",
                        new WritePrinterParams());
                writeTermic.newLine();
            }

            writeTermic.writeDividerLine();
            writeTermic.writeText(messaggio, new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.writeDividerLine();

            // The image is optional. When present, it gets its own spacing and closing divider.
            if (image != null) {
                writeTermic.newLine();
                writeTermic.stampaImage(image);
                writeTermic.newLine();
                writeTermic.writeDividerLine();
            }

            writeTermic.newLine(2);

            stampaCurrentData(writeTermic, null);

            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();

            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }

    public TermicReplyPacketData PrintReportScartiInPeriod(ArrayList<Scarto> movimenti, Cassiere cassiere, final FilterItemMovimentiScarto filtro) {
        try {
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));

            writeTermic.newLine(2);
            // When the range starts and ends on the same day, the title shows a single date. The
            // check is a case-insensitive compare of the raw filter strings.
            if (filtro.getDal().equalsIgnoreCase(filtro.getAl()))
                writeTermic.writeText(getString(R.string.scarto23) +
                                getString(R.string.delUPP) + DateController.getInstance(mContext).toCurrentPatternData(filtro.getDal()),
                        new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            else {
                writeTermic.writeText(getString(R.string.scarto23), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                writeTermic.writeText(getString(R.string.dal) + " " +
                                DateController.getInstance(mContext).toCurrentPatternData(filtro.getDal()) + " " +
                                getString(R.string.al) + " " +
                                DateController.getInstance(mContext).toCurrentPatternData(filtro.getAl()),
                        new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            }
            writeTermic.newLine(2);

            for (Scarto s : movimenti) {
                // Unlike the single report, the stored id is printed as is, with no next-id
                // substitution for 0.
                writeTermic.writeText(getString(R.string.scarto24) + " : " + s.getId());
                writeTermic.writeText(getString(R.string.scarto25) + " : " + formatOre.format(DateController.getInternationalPattern().parse(s.getData())));
                writeTermic.writeText(getString(R.string.casher) + " : " + s.getNominativoCassiere());
                // As in the single report, pv and pc are this terminal's, even for movements
                // listed from the period.
                writeTermic.writeText(getString(R.string.scarto27) + " : " + pv.getDescrizione());
                writeTermic.writeText(getString(R.string.scarto28) + " : " + pc.getDescrizione());

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                writeTermic.writeText(String.format(allignStart(20), getString(R.string.scarto29)) +
                        String.format("%-4s", getString(R.string.scarto30)) +
                        String.format("%7s", getString(R.string.prQta)) +
                        String.format("%9s", getString(R.string.totalUpper)));

                writeTermic.writeDividerLine();

                // Totals grouped by unit of measure
                HashMap<String, ItemResocontoUm> infoAllUm = new HashMap<>();
                for (ScartoRiga item : s.getRigheScarto()) {
                    writeTermic.writeText(String.format(allignStart(20),
                            Utils.substring(
                                    (item.getTipo().equalsIgnoreCase("MR") ? "* " : "") +
                                            item.getDescrizioneProdotto(),
                                    countSub(20)

                            )) +
                            String.format("%-4s", item.getUom()) +
                            Utils.replaceChar(String.format("%7s",
                                    Precision.round(item.getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                            String.format("%9s",
                                    Utils.decimalFormat(Precision.round(item.getTotale(), 2, 4)))
                    );

                    if (infoAllUm.containsKey(item.getUom()))
                        infoAllUm.put(item.getUom(), new ItemResocontoUm(
                                (infoAllUm.get(item.getUom()).getQty() + item.getQty()),
                                (infoAllUm.get(item.getUom()).getTotale() + item.getTotale())
                        ));
                    else
                        infoAllUm.put(item.getUom(), new ItemResocontoUm(item.getQty(), item.getTotale()));
                }

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                writeTermic.writeText(String.format(allignStart(16), getString(R.string.scarto32)) +
                        String.format("%7s", getString(R.string.prQta)) +
                        String.format("%9s", getString(R.string.totalUpper)));

                writeTermic.writeDividerLine();

                for (Map.Entry<String, ItemResocontoUm> entry : infoAllUm.entrySet())
                    writeTermic.writeText(String.format(allignStart(16), entry.getKey()) +
                            Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                            String.format("%9s", Utils.decimalFormat(Precision.round(entry.getValue().getTotale(), 2, 4))));

                writeTermic.writeDividerLine();
                writeTermic.newLine();
            }
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.filTermCash));
            writeTermic.writeText(String.format("%4s", pv.getId()).replace(' ', '0') +
                    "-" + String.format("%4s", pc.getId()).replace(' ', '0') +
                    "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));

            writeTermic.newLine(spaceEnd);
            writeTermic.cutPaper();

            return new TermicReplyPacketData(0, "");
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE TERMICA - ERROR " + ex.getMessage());
            // Every failure in this method, including a date parse error, is reported as -3 with
            // the connection message. The other print methods report -2 for non-connection errors.
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } finally {
            writeTermic.disableConnection();
        }
    }
}
