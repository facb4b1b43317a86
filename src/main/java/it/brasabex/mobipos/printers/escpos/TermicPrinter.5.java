package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import com.google.common.base.Splitter;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds ESC/POS slips through IWriteTermic. Each print method connects, writes, cuts the paper
 * and always disconnects. It returns 0 on success, -2 on an unexpected exception, -3 when the
 * printer can't be reached, and -4 when there is nothing to print.
 */
public class TermicPrinter {

    /**
     * Shared parameter sets reused by the plain, centred, bold and double-height writes.
     */
    private final static WritePrinterParams
            NO_PARAMS = new WritePrinterParams(),
            NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER),
            BOLD_PARAMS = new WritePrinterParams(true),
            D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    private final Context mContext;
    private final DBHandler dbHandler;
    private final IWriteTermic writeTermic;
    private final SimpleDateFormat formatData;
    private final int dimensioneChar;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final int spaceEnd;

    public TermicReplyPacketData printMovimentoMagazzino(MovimentoMagazzino movimentoMagazzino, Cassiere cassiere) {
        try {
            // A refused connection returns -3 before anything is written.
            if (writeTermic.connection()) {
                writeTermic.newLine(1);
                writeTermic.writeText(getString(R.string.prMovMag), new WritePrinterParams(true, true, false, false, false, WritePrinterParams.Alignment.CENTER));
                writeTermic.newLine();
                writeTermic.writeDividerLine();
                writeTermic.writeText(getString(R.string.prMovMagRegistrato) + formatData.format(DateController.getInternationalPatternData().parse(movimentoMagazzino.getDataRegistrazione())), NO_PARAMS);

                if (!movimentoMagazzino.getDataDocumento().isEmpty()) {
                    writeTermic.writeText(getString(R.string.prMovMagDel) + formatData.format(DateController.getInternationalPatternData().parse(movimentoMagazzino.getDataDocumento())), NO_PARAMS);
                }

                // Series and number print only together. An empty series or a number of 0 or less
                // hides both.
                if (!movimentoMagazzino.getSerieDocumento().isEmpty() && movimentoMagazzino.getNumeroDocumento() > 0) {
                    writeTermic.writeText(getString(R.string.prSerieNumero) + movimentoMagazzino.getSerieDocumento() + "/" + movimentoMagazzino.getNumeroDocumento(), NO_PARAMS);
                }

                if (movimentoMagazzino.getTipoDocumento() > 0) {
                    // Type 0 is never printed. Any other value is used directly as an index into
                    // tipoDocumentoMagazzino.
                    writeTermic.writeText(getString(R.string.prTipoDocument) + mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino)[movimentoMagazzino.getTipoDocumento()], NO_PARAMS);
                }
                writeTermic.writeDividerLine();
                if (movimentoMagazzino.getNote() != null && !movimentoMagazzino.getNote().isEmpty()) {
                    writeTermic.writeText(getString(R.string.noteMag), NO_PARAMS_CENTER);
                    // Notes are split on \n, and a leftover \r from CRLF text becomes a space.
                    // Each line is then cut into chunks of dimensioneChar. For example, a
                    // 70-character line at 32 chars prints as 32, 32 and 6.
                    for (String linea : Utils.fixStringAndAccents(movimentoMagazzino.getNote()).trim().split("\n")) {
                        for (String row : Splitter.fixedLength(dimensioneChar).split(linea.replace("\r", " "))) {
                            writeTermic.writeText(row, NO_PARAMS);
                        }
                    }
                    writeTermic.writeDividerLine();
                }
                writeTermic.writeText(getString(R.string.prOperatore) + movimentoMagazzino.getEuser(), NO_PARAMS);
                writeTermic.writeText(getString(R.string.prCausale) + movimentoMagazzino.getCausaleMagazzino().getDescrizione(), NO_PARAMS);
                writeTermic.writeText(getString(R.string.detailPv) + pv.getDescrizione(), NO_PARAMS);
                writeTermic.writeText(getString(R.string.detailPc) + pc.getDescrizione(), NO_PARAMS);
                writeTermic.writeDividerLine();
                // With prices, each product takes two lines: code/description/uom, then qty/unit
                // price/total. Without prices, a single line holds code/description/uom/qty. The
                // header widths match the product rows below so the columns line up.
                if (movimentoMagazzino.isHaveProductMoney()) {
                    writeTermic.writeText(String.format("%-14s", Utils.substring(getString(R.string.codice), 14)) + " "
                                    + String.format(allignStart(19), Utils.substring(getString(R.string.descrizione), countSub(19))) + " "
                                    + String.format("%3s", Utils.substring(getString(R.string.scarto30), 3)),
                            BOLD_PARAMS);
                    writeTermic.writeText(String.format("%10s", getString(R.string.prQta)) + " "
                                    + String.format(spaceStart(25), getString(R.string.prPrzUnit)) + " "
                                    + String.format("%13s", getString(R.string.total)),
                            BOLD_PARAMS);
                } else {
                    writeTermic.writeText(String.format("%-10s", Utils.substring(getString(R.string.codice), 10)) + " "
                                    + String.format(allignStart(24), Utils.substring(getString(R.string.descrizione), countSub(24))) + " "
                                    + String.format("%3s", Utils.substring(getString(R.string.scarto30), 3)) + " "
                                    + String.format("%8s", getString(R.string.prQta)),
                            BOLD_PARAMS);
                }
                writeTermic.writeDividerLine();
                for (ProdottoMovimentoMagazzino prodottoMovimentoMagazzino : movimentoMagazzino.getProdotti()) {
                    if (movimentoMagazzino.isHaveProductMoney()) {
                        writeTermic.writeText(String.format("%-14s", Utils.substring(prodottoMovimentoMagazzino.getCodice(), 14)) + " "
                                        + String.format(allignStart(19), Utils.substring(prodottoMovimentoMagazzino.getDescrizione(), 23)) + " "
                                        + String.format("%3s", Utils.substring(prodottoMovimentoMagazzino.getUom(), 3)),
                                NO_PARAMS);
                        writeTermic.writeText(String.format("%10s", Utils.threeDecimalFormat(prodottoMovimentoMagazzino.getQta())) + " "
                                        + String.format(spaceStart(25), Utils.decimalFormat(prodottoMovimentoMagazzino.getPrezzo())) + " "
                                        + String.format("%13s", Utils.decimalFormat(prodottoMovimentoMagazzino.getTotale())),
                                NO_PARAMS);
                    } else {
                        writeTermic.writeText(String.format("%-10s", Utils.substring(prodottoMovimentoMagazzino.getCodice(), 10)) + " "
                                        + String.format(allignStart(24), Utils.substring(prodottoMovimentoMagazzino.getDescrizione(), countSub(24))) + " "
                                        + String.format("%3s", Utils.substring(prodottoMovimentoMagazzino.getUom(), 3)) + " "
                                        + String.format("%8s", Utils.threeDecimalFormat(prodottoMovimentoMagazzino.getQta())),
                                NO_PARAMS);
                    }
                }
                writeTermic.newLine();

                writeTermic.writeDividerLine();
                writeTermic.writeText(getString(R.string.filTermCash));
                // Each id is left-padded with zeros to 4, 4 and 8 characters. For example, point
                // of sale 12, till 3 and cashier 45 give "0012-0003-00000045". Longer ids are not
                // truncated.
                writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));
                writeTermic.newLine();
                stampaCurrentData(writeTermic, null);
                // spaceEnd blank lines feed the last printed text past the cutter before cutPaper.
                writeTermic.newLine(spaceEnd);

                writeTermic.cutPaper(true);

                return new TermicReplyPacketData(0, "");
            } else {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // Runs on every exit path, including the early -3/-4 returns and both catches, so the
            // printer link is always released before the reply goes back.
            writeTermic.disableConnection();
        }
    }

    public TermicReplyPacketData stampaRescontoTavolo(OperatoreAbstract operatoreAbstract, Tavolo tavolo, Sala sala, int num_conto) {

        try {
            // The rows are read before connecting, so an empty table answers -4 without touching
            // the printer.
            TreeNode<MovimentoRisto> listaRighe = dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), num_conto);
            final int numCoperti = dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), sala.getId(), num_conto, false);

            if (!listaRighe.isEmpty()) {
                if (writeTermic.connection()) {
                    writeTermic.writeText(getString(R.string.prRescontoTavolo), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));

                    // The account number is appended only when the table has more than one conto.
                    writeTermic.writeText(tavolo.getDescrizionePrint() + " - " + sala.getDescrizione() + (tavolo.getConti().size() > 1 ? "  - C : " + (num_conto) : ""), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
                    writeTermic.newLine();
                    writeTermic.writeDividerLine();
                    writeTermic.newLine();
                    writeTermic.writeText(((operatoreAbstract instanceof Cassiere) ? getString(R.string.prOperatore) : getString(R.string.prCameriere)) + operatoreAbstract.getNominativo());
                    writeTermic.writeText(getString(R.string.numofCoperti) + numCoperti);
                    writeTermic.writeDividerLine();
                    writeTermic.writeText(String.format(allignStart(19), getString(R.string.scarto29))
                                    + String.format("%10s", getString(R.string.prQta))
                                    + String.format("%9s", DigitUtils.currencyName().toUpperCase())
                    );
                    writeTermic.writeDividerLine();
                    Date dataDoc = null;
                    double totaleImporto = 0.0, totaleProdotti = 0.0;
                    for (RigaVenditaAbstract row : listaRighe.toValueList()) {
                        // The date header only follows product-like rows (P, ME, PR). It is
                        // printed again whenever the parsed insert date differs from the last one
                        // printed, so it groups only consecutive rows with equal dates.
                        if (row.getTipo().equalsIgnoreCase("P") || row.getTipo().equalsIgnoreCase("ME") || row.getTipo().equalsIgnoreCase("PR")) {
                            if (dataDoc == null || !dataDoc.equals(DateController.getInternationalPatternData().parse(row.getDataIns()))) {
                                dataDoc = DateController.getInternationalPatternData().parse(row.getDataIns());
                                writeTermic.newLine();
                                writeTermic.writeText(formatData.format(dataDoc), BOLD_PARAMS);
                            }
                        }
                        // Rows of type C and O are neither printed nor counted in any total.
                        if (!row.getTipo().equalsIgnoreCase("C") && !row.getTipo().equalsIgnoreCase("O")) {
                            // Discount rows (SC/SCF) print only a description and an amount. They
                            // add to totaleImporto but not to the piece count.
                            if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                writeTermic.writeText(
                                        String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13)))
                                                + " " + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                );
                            } else {
                                totaleProdotti += row.getQty();
                                writeTermic.writeText(
                                        String.format(allignStart(19), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(19)))
                                                + " " + String.format("%9s", row.getQtyToPrint()) + " " +
                                                String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                );
                            }
                            totaleImporto += row.getTotale();
                        }
                    }
                    writeTermic.writeDividerLine();

                    // Adding 0.0 turns a -0.0 total, left when discounts cancel the products
                    // exactly, into 0.0 before formatting.
                    writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totaleImporto + 0.0)), D_HEIGHT_PARAMS);
                    writeTermic.writeDividerLine();

                    writeTermic.newLine();
                    // The plural choice uses the truncated count, so 1.5 pieces selects the
                    // singular word.
                    String tipoProdotti = " " + ((int) totaleProdotti == 1 ? getString(R.string.pezzoLower) : getString(R.string.pezziLower));
                    // Whole counts print as an integer, e.g. 3.0 prints "3". Fractional counts go
                    // through the three-decimal format.
                    writeTermic.writeText((totaleProdotti % 1 == 0) ? ((int) totaleProdotti + tipoProdotti) : (Utils.threeDecimalFormat(totaleProdotti) + tipoProdotti) + "");
                    stampaCurrentData(writeTermic, null);
                    writeTermic.writeDividerLine();
                    writeTermic.newLine(spaceEnd);

                    writeTermic.cutPaper(true);
                    return new TermicReplyPacketData(0, "");
                } else {
                    return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            } else {
                return new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }

        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // Also runs when the table had no rows and connection() was never called, so
            // disableConnection must tolerate an unopened link.
            writeTermic.disableConnection();
        }
    }
}
