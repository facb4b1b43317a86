package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;

public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private final PuntoVendita pv;
    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final int spaceEnd;
    private final ActivationObject ao;

    /**
     * Prints nutritional values per item for a digital menu order. Unlike stampaDistintaCassa,
     * this method neither checks, opens nor closes the printer connection.
     */
    public void stampaValoriNutrizionaliMenuDigitale(ArrayList<OrdineBodyMenuDigitale> ordineBodyMenuDigitales, long idOrdine) {
        try {
            // Header, feed and cut are emitted only when at least one item has nutritional values.
            // Otherwise nothing is printed.
            if (ordineBodyMenuDigitales
                    .stream()
                    .anyMatch(x -> !x.getValoriNutrizionali().isEmpty())) {

                writeTermic.writeDividerLine();
                writeTermic.writeText("ORDINE NUM. #" + idOrdine, new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
                writeTermic.writeDividerLine();
                for (OrdineBodyMenuDigitale item : ordineBodyMenuDigitales) {
                    if (null != item.getValoriNutrizionali() && !item.getValoriNutrizionali().isEmpty()) {
                        //DESCRIZIONE PRODOTTO
                        writeTermic.writeText(Utils.substring(item.getQty() + " x " + ((item.getIdSezione() == 0 && item.getIdMenu() == 0) ? "" : "    *") + item.getDescrizioneProdotto(), 42), new WritePrinterParams());

                        //VARIANTI
                        if (!item.getVarianti().isEmpty()) {
                            for (OrdineRowVariantiMenuDigitale variante : item.getVarianti()) {
                                // Variants of menu items are indented five spaces so they sit
                                // under the "    *" marker of their product. Items with both
                                // section and menu at 0 get no indent.
                                writeTermic.writeText(Utils.substring(((item.getIdSezione() == 0 && item.getIdMenu() == 0) ? "" : "     ") + variante.getDescrizioneMov(), 42), new WritePrinterParams());
                            }
                        }

                        for (OrdineValoreNutrizionale ordineValoreNutrizionale : item.getValoriNutrizionali()) {
                            // Description padded to 29, one space, and value right-aligned in 12
                            // make a 42-column row. A longer "description (uom)" is not truncated
                            // and pushes the value right.
                            writeTermic.writeText(String.format("%-29s", ordineValoreNutrizionale.getDescrizione() + " (" + ordineValoreNutrizionale.getUom() + ")") + " " + String.format("%12s", Utils.fixedCustomDecimalFormat(ordineValoreNutrizionale.getTotale(), ordineValoreNutrizionale.getDecimali())), new WritePrinterParams());
                        }
                        writeTermic.newLine(2);
                    }
                }
                writeTermic.newLine(5);
                writeTermic.cutPaper();
            }
        } catch (Exception ex) {
            // Errors are only logged. The caller gets no result, and a slip already partly written
            // stays uncut.
            ex.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("ERROR STAMPA TALLON TERMICA - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Same layout as stampaValoriNutrizionaliMenuDigitale, but the menu test uses
     * getIdSezioneMenu.
     */
    public void stampaValoriNutrizionaliEstore(ArrayList<OrdineBodyEstore> ordineBodyEstores, long idOrdine) {
        try {
            if (ordineBodyEstores
                    .stream()
                    .anyMatch(x -> !x.getValoriNutrizionali().isEmpty())) {

                writeTermic.writeDividerLine();
                writeTermic.writeText("ORDINE NUM. #" + idOrdine, new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
                writeTermic.writeDividerLine();
                for (OrdineBodyEstore item : ordineBodyEstores) {
                    if (null != item.getValoriNutrizionali() && !item.getValoriNutrizionali().isEmpty()) {
                        //DESCRIZIONE PRODOTTO
                        writeTermic.writeText(Utils.substring(item.getQty() + " x " + ((item.getIdSezioneMenu() == 0 && item.getIdMenu() == 0) ? "" : "    *") + item.getDescrizioneProdotto(), 42), new WritePrinterParams());

                        //VARIANTI
                        if (!item.getVarianti().isEmpty()) {
                            for (OrdineRowVarianteEstore variante : item.getVarianti()) {
                                writeTermic.writeText(Utils.substring(((item.getIdSezioneMenu() == 0 && item.getIdMenu() == 0) ? "" : "     ") + variante.getDescrizioneMov(), 42), new WritePrinterParams());
                            }
                        }

                        for (OrdineValoreNutrizionale ordineValoreNutrizionale : item.getValoriNutrizionali()) {
                            writeTermic.writeText(String.format("%-29s", ordineValoreNutrizionale.getDescrizione() + " (" + ordineValoreNutrizionale.getUom() + ")") + " " + String.format("%12s", Utils.fixedCustomDecimalFormat(ordineValoreNutrizionale.getTotale(), ordineValoreNutrizionale.getDecimali())), new WritePrinterParams());
                        }
                        writeTermic.newLine(2);
                    }
                }
                writeTermic.newLine(5);
                writeTermic.cutPaper();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("ERROR STAMPA TALLON TERMICA - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Prints the cash count slip. Returns code 0 on success, -3 when the printer is unreachable or
     * times out, and -2 on any other exception.
     */
    public TermicReplyPacketData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> listaTagli, JSONArray valuteEstere, double contanti, double carte, double assegni, double credito, double prelievi, double versamenti, double fondoCassa) {
        TermicReplyPacketData termicReplyPacketData;

        try {
            if (!writeTermic.connection()) {
                termicReplyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            } else {
                writeTermic.newLine(1);

                // Header rows of type 3 for this till. A missing header prints nothing, and blank
                // rows are skipped.
                Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 3);
                if (null != intestazione) {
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
                writeTermic.writeText("DISTINTA CASSA DEL " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), NO_PARAMS_CENTER);
                writeTermic.writeDividerLine();
                writeTermic.writeText("PUNTO VENDITA : " + pv.getDescrizione(), NO_PARAMS);
                writeTermic.writeText("PUNTO CASSA : " + pc.getDescrizione(), NO_PARAMS);
                writeTermic.writeText("CASSIERE : " + cassiere.getId() + " - " + cassiere.getNominativo(), NO_PARAMS);
                writeTermic.writeDividerLine();

                //EURO
                for (TagliView tv : listaTagli) {
                    // Denominations with no pieces are left out of the slip.
                    if (tv.getPezzi() > 0)
                        writeTermic.writeText(String.format("%-29s", tv.getPezzi() + " x " + tv.getStrPrint() + " EURO") + String.format("%12s", Utils.decimalFormat(tv.getTotale())), NO_PARAMS);
                }
                writeTermic.writeDividerLine();

                //AREA CONTANTE
                if (contanti > 0) writeTermic.writeText(String.format("%-29s", "CONTANTI") + String.format("%12s", Utils.decimalFormat(contanti)), NO_PARAMS);
                // Each payment row appears only when its amount is positive.
                if (carte > 0) writeTermic.writeText(String.format("%-29s", "CARTE") + String.format("%12s", Utils.decimalFormat(carte)), NO_PARAMS);
                if (assegni > 0) writeTermic.writeText(String.format("%-29s", "ASSEGNI") + String.format("%12s", Utils.decimalFormat(assegni)), NO_PARAMS);
                if (credito > 0) writeTermic.writeText(String.format("%-29s", "CREDITO") + String.format("%12s", Utils.decimalFormat(credito)), NO_PARAMS);

                double total = 0.0;
                // VALUTE ESTERE
                for (int i = 0; i < valuteEstere.length(); i++) {
                    JSONObject valuta = valuteEstere.getJSONObject(i);
                    // Every foreign currency is printed and added to the total, including zero
                    // values.
                    writeTermic.writeText(String.format("%-29s", valuta.getString("descrizione")) + String.format("%12s", Utils.decimalFormat(valuta.getDouble("valore"))), NO_PARAMS);
                    total += valuta.getDouble("valore");
                }

                //FONDO CASSA
                if (fondoCassa > 0 || versamenti > 0 || prelievi > 0)
                    writeTermic.writeDividerLine();

                if (fondoCassa > 0) {
                    writeTermic.writeText(String.format("%-29s", "FONDO CASSA") + String.format("%12s", Utils.decimalFormat(fondoCassa)), NO_PARAMS);
                }

                if (versamenti > 0) {
                    writeTermic.writeText(String.format("%-29s", "VERSAMENTI") + String.format("%12s", Utils.decimalFormat(versamenti)), NO_PARAMS);
                }

                if (prelievi > 0) {
                    // Withdrawals are shown as a negative amount. For example, prelievi 50 prints
                    // as the formatted -50.
                    writeTermic.writeText(String.format("%-29s", "PRELIEVI") + String.format("%12s", Utils.decimalFormat(-prelievi)), NO_PARAMS);
                }


                writeTermic.writeDividerLine();
                // The total adds only cash, cards, cheques, credit and the foreign currency sum.
                // Fondo cassa, versamenti and prelievi are printed above but never added. Amounts
                // that are zero or negative are still added even though their rows are skipped.
                writeTermic.writeText(String.format("%-33s", "TOTAL IN CASSA") + String.format("%12s", Utils.decimalFormat(contanti + carte + assegni + credito + total)), NO_PARAMS);
                writeTermic.writeDividerLine();
                writeTermic.newLine(2);
                writeTermic.writeText("FIRMA");
                writeTermic.newLine(2);
                writeTermic.writeText(mContext.getResources().getString(R.string.filTermCash));
                // Ids are left-padded with zeros by padding with spaces and then swapping them.
                // For example, till 7 and cashier 123 give "0007" and "00000123". Ids longer than
                // the width are not cut.
                writeTermic.writeText((String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')));
                // The trailing feed before the cut comes from spaceEnd, while the nutrition slips
                // use a fixed 5.
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();
                termicReplyPacketData = new TermicReplyPacketData(0, "");
            }
        } catch (SocketTimeoutException ste) {
            // A timeout is reported with the same -3 code and message as a failed connection.
            termicReplyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            // Any other failure returns -2 straight away, for example a JSONException from a
            // foreign currency entry missing "descrizione" or "valore". The finally block still
            // disconnects before the value is returned.
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This runs on every exit, including the -2 early return and the path where
            // connection() returned false.
            writeTermic.disableConnection();
        }
        return termicReplyPacketData;
    }
}
