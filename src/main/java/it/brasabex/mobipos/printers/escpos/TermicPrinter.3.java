package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats e-store orders into ESC/POS slips. Widths come from dimensioneChar, and spaceEnd sets
 * the blank lines before each cut.
 */
@SuppressWarnings("unused")
public class TermicPrinter {

    /**
     * These parameter objects are shared by every print call and used read-only here.
     */
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);
    private final IWriteTermic writeTermic;
    private final Context mContext;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final int dimensioneChar;
    private final int spaceEnd;

    /**
     * STAMPA ORDINE DI UN E-STORE
     * @param ordine ordine da stampare
     * @param numeroScontrini numero di copie da stampare
     * @param note nota per il cliente al volante; se presente si stampa una sola copia
     */
    public TermicReplyPacketData printOrdineEstore(OrdineEstore ordine, int numeroScontrini, OrdineNoteEstore note) {
        // Reply codes are 0 for printed, -2 for a null order or unexpected error, and -3 for
        // connection or I/O failure.
        try {
            TermicReplyPacketData tr;
            try {
                // The connection is checked before the order, so a null order still goes through
                // the finally block that disables the connection.
                if (!writeTermic.connection()) {
                    tr = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                } else if (ordine == null) {
                    tr = new TermicReplyPacketData(-2, mContext.getString(R.string.generic_error));
                } else {
                    // A note for the drive-through customer forces a single copy, whatever
                    // numeroScontrini asks for.
                    if (note != null)
                        numeroScontrini = 1;
                    // Copies are numbered from 1, so a count of zero or less prints nothing, yet
                    // the reply is still code 0.
                    for (int i = 1; i <= numeroScontrini; i++) {

                        writeTermic.writeText(this.getString(R.string.prOrdine) + " #" + ordine.getId() + this.getString(R.string.del) +
                                DateController.getInstance(mContext).toCurrentPatternData(ordine.getDataOrdine()), B_H_CENTER_PARAMS);
                        writeTermic.writeDividerLine();
                        // The drive-through block needs both a passed note and getAlvolante() ==
                        // 1. Otherwise the stored drive-through note goes in the customer section
                        // instead (see the check further down).
                        if (note != null && ordine.getAlvolante() == 1) {
                            writeTermic.writeText(this.getString(R.string.prCustomerTakeWheel), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                            writeTermic.newLine();
                            writeTermic.writeText(this.getString(R.string.prDatiInd), BOLD_PARAMS);
                            // Multi-line text is split on "\n" after trimming, and each line is
                            // chunked to dimensioneChar. "\r" becomes a space so CRLF input leaves
                            // no stray carriage return, and whitespace-only chunks are skipped.
                            if (ordine.getAlvolanteNote().trim().contains("\n")) {
                                for (String r : ordine.getAlvolanteNote().trim().split("\n"))
                                    for (String sub : Splitter.fixedLength(dimensioneChar).split(r.replace("\r", " ")))
                                        if (!sub.trim().isEmpty())
                                            writeTermic.writeText(sub);
                            } else {
                                for (String sub : Splitter.fixedLength(dimensioneChar).split(ordine.getAlvolanteNote().replace("\r", " ")))
                                    if (!sub.trim().isEmpty())
                                        writeTermic.writeText(sub);
                            }
                            writeTermic.newLine();
                            writeTermic.writeText(this.getString(R.string.prNoteTakeWheel), BOLD_PARAMS);

                            if (note.getNota().trim().contains("\n")) {
                                for (String r : note.getNota().trim().split("\n"))
                                    for (String sub : Splitter.fixedLength(dimensioneChar).split(r.replace("\r", " ")))
                                        if (!sub.trim().isEmpty())
                                            writeTermic.writeText(sub);
                            } else {
                                for (String sub : Splitter.fixedLength(dimensioneChar).split(note.getNota().replace("\r", " ")))
                                    if (!sub.trim().isEmpty())
                                        writeTermic.writeText(sub);
                            }
                            writeTermic.writeDividerLine();
                        }

                        // tipoConsegna 1 means take-away, or drive-through when getAlvolante() is
                        // nonzero. Any other value prints as delivery.
                        String deliveryType = getString(R.string.delivery);
                        if (ordine.getTipoConsegna() == 1)
                            if (ordine.getAlvolante() == 0)
                                deliveryType = getString(R.string.takeAway);
                            else
                                deliveryType = getString(R.string.prAlVolante);

                        writeTermic.writeText(deliveryType, B_H_CENTER_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeText(DateController.getInstance(mContext).toCurrentPatternData(ordine.getDataConsegna()) + " " + Utils.substring(ordine.getOraConsegna(), 5),
                                new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        writeTermic.newLine();

                        if (ordine.getTipoConsegna() == 0 && !StringUtils.isEmpty(ordine.getOraRitiroRider())) {
                            if (!OrdineEstore.getTipoRiderLiteral(ordine.getTipoRider()).isEmpty())
                                writeTermic.writeText(OrdineEstore.getTipoRiderLiteral(ordine.getTipoRider()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                            try {
                                writeTermic.newLine();
                                // Pickup time keeps only its first 5 characters, so "12:30:00"
                                // prints as "12:30". Any failure here is swallowed so the rest of
                                // the slip still prints.
                                writeTermic.writeText(this.getString(R.string.prRitiroOre) + ((ordine.getOraRitiroRider().length() > 5) ? ordine.getOraRitiroRider().substring(0, 5) : ordine.getOraRitiroRider()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                                writeTermic.newLine();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (ordine.getTipoConsegna() == 0) {
                            if (!StringUtils.isEmpty(ordine.getIndirizzoConsegna())) {
                                writeTermic.writeText(this.getString(R.string.adressDelivery));
                                // Address chunks are dimensioneChar wide, and empty chunks are not
                                // printed.
                                for (String adress : Utils.SplitStringIntoArrayFixedLength(ordine.getIndirizzoConsegna(), dimensioneChar)) {
                                    if (!StringUtils.isEmpty(adress)) {
                                        writeTermic.writeText(adress);
                                    }
                                }
                                writeTermic.newLine();
                            }
                            // The recipient name is printed only when both first and last name are
                            // present.
                            if (!StringUtils.isEmpty(ordine.getNomeConsegna()) && !StringUtils.isEmpty(ordine.getCognomeConsegna())) {
                                writeTermic.writeText(this.getString(R.string.nameDelivery));
                                writeTermic.writeText(ordine.getNomeConsegna() + " " + ordine.getCognomeConsegna());
                                writeTermic.newLine();
                            }
                            if (!StringUtils.isEmpty(ordine.getIndirizzoTwoConsegna())) {
                                writeTermic.writeText(this.getString(R.string.prUlterioriInformazioni));
                                for (String adress : Utils.SplitStringIntoArrayFixedLength(ordine.getIndirizzoTwoConsegna(), dimensioneChar)) {
                                    if (!StringUtils.isEmpty(adress)) {
                                        writeTermic.writeText(adress);
                                    }
                                }
                                writeTermic.newLine();
                            }
                        }

                        writeTermic.writeText(this.getString(R.string.pagato));
                        // tipoPagamento 1 prints as not paid, and every other value as paid.
                        writeTermic.writeText(ordine.getTipoPagamento() != 1 ? this.getString(R.string.yes) : this.getString(R.string.no), BOLD_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeText(this.getString(R.string.methodOfPaymet));
                        writeTermic.writeText(OrdineEstore.getPaymentLiteral(mContext, ordine.getTipoPagamento()), BOLD_PARAMS);

                        writeTermic.writeDividerLine();
                        writeTermic.writeText(this.getString(R.string.prDatiClienti), BOLD_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeText(this.getString(R.string.prNomeSur));
                        writeTermic.writeText(ordine.getNome() + " " + ordine.getCognome(), BOLD_PARAMS);
                        writeTermic.newLine();
                        if (ordine.getTipoConsegna() == 0) {
                            writeTermic.writeText(this.getString(R.string.adress));
                            for (String adress : Utils.SplitStringIntoArrayFixedLength(ordine.getIndirizzoConsegna(), dimensioneChar))
                                writeTermic.writeText(adress);
                            writeTermic.newLine();
                        }
                        writeTermic.writeText("Email");
                        writeTermic.writeText(ordine.getEmail(), BOLD_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeText(this.getString(R.string.phone));
                        writeTermic.writeText(ordine.getTelefono(), BOLD_PARAMS);

                        if (!StringUtils.isEmpty(ordine.getNote())) {
                            writeTermic.newLine();
                            writeTermic.writeText(this.getString(R.string.note));
                            // Accents are normalised before splitting, so chunk widths match what
                            // is printed.
                            for (String adress : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(ordine.getNote()), dimensioneChar))
                                writeTermic.writeText(adress, BOLD_PARAMS);
                        }

                        // This is the complement of the drive-through block above: with note ==
                        // null the stored drive-through note is printed here. The two checks never
                        // both pass, so it is never printed twice.
                        if (!StringUtils.isEmpty(ordine.getAlvolanteNote()) && ordine.getAlvolante() == 1 && note == null) {
                            writeTermic.newLine();
                            writeTermic.writeText(this.getString(R.string.prDatiInd));
                            for (String adress : Utils.SplitStringIntoArrayFixedLength(ordine.getAlvolanteNote(), dimensioneChar))
                                writeTermic.writeText(adress, BOLD_PARAMS);
                        }

                        writeTermic.writeDividerLine();

                        writeTermic.writeText(this.getString(R.string.prRiepOrdine), BOLD_PARAMS);

                        for (OrdineBodyEstore b : ordine.getProdotti()) {
                            // With variants, the row total is rebuilt as qty * unit price, because
                            // each variant's own amount is printed on its own line below.
                            double total = b.getTotale();
                            if (!b.getVarianti().isEmpty())
                                total = b.getQty() * b.getPrezzoSingolo();

                            // Quantity is left-padded to 3 columns, and rows of a menu section get
                            // "   * " before the description. For example, qty 2 gives "2   x "
                            // followed by the name.
                            String c = (String.format("%-3s", b.getQty()) + " x " + (b.getIdSezioneMenu() != 0 ? "   * " : "")) + b.getDescrizioneProdotto();

                            // A row wider than the description column is wrapped at
                            // dimensioneChar. Only the last chunk, found by matching k to the
                            // chunk count, carries the total right-aligned in 13 columns.
                            if (c.length() > countSub(13)) {
                                Iterable<String> arr = Utils.SplitStringIntoArrayFixedLength(c, dimensioneChar);
                                Iterator<String> iterator = arr.iterator();
                                for (int k = 1; iterator.hasNext(); k++) {
                                    String arrayK = iterator.next();
                                    if (k == Iterables.size(arr))
                                        writeTermic.writeText(String.format(allignStart(13) + "%13s", Utils.substring(Utils.trimEnd(arrayK), countSub(13)), Utils.decimalFormat(total)));
                                    else
                                        writeTermic.writeText(arrayK.trim());
                                }
                            } else
                                writeTermic.writeText(String.format(allignStart(13) + "%13s", Utils.substring(Utils.trimEnd(c), countSub(13)), Utils.decimalFormat(total)));

                            if (!b.getVarianti().isEmpty())
                                for (OrdineRowVarianteEstore var : b.getVarianti()) {
                                    // Variants of menu rows are indented by five spaces. The
                                    // amount is rounded half-up to 2 decimals and put after one
                                    // space in 12 columns, so it lines up with the 13-column
                                    // product totals.
                                    writeTermic.writeText(String.format(allignStart(13), Utils.substring(((b.getIdSezioneMenu() == 0 && b.getIdMenu() == 0) ? "" : "     ") + var.getDescrizioneMov(), countSub(13))) + " " + String.format("%12s", Utils.decimalFormat(Precision.round(var.getTotale(), 2, BigDecimal.ROUND_HALF_UP))));
                                }

                        }

                        writeTermic.writeDividerLine();
                        // Summary lines use a 12-column amount field, one narrower than product
                        // rows.
                        writeTermic.writeText(String.format(allignStart(12),this.getString(R.string.subtotalLower)) + String.format("%12s", Utils.decimalFormat(ordine.getTotaleNetto())), BOLD_PARAMS);

                        // Discounts are shown with a leading "-", and only when nonzero.
                        if (ordine.getScontoFidelity() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), this.getString(R.string.scoFidelitymatured)) + String.format("%12s", "-" + Utils.decimalFormat(ordine.getScontoFidelity())), BOLD_PARAMS);
                        }

                        // The coupon line needs both a nonzero amount and a code. The code is
                        // upper-cased with the default locale and cut to fit the label column.
                        if (ordine.getImportoScontoCoupon() != 0 && !StringUtils.isEmpty(ordine.getCodiceCoupon())) {
                            writeTermic.writeText(String.format(allignStart(12), Utils.substring(this.getString(R.string.scoCoupon) + " " + ordine.getCodiceCoupon().toUpperCase(Locale.getDefault()), countSub(12))) + String.format("%12s", "-" + Utils.decimalFormat(ordine.getImportoScontoCoupon())), BOLD_PARAMS);
                        }

                        if (ordine.getScontoPercentualeServizio() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), this.getString(R.string.sconto) + Utils.decimalFormat(ordine.getScontoPercentualeServizio()) + " %") + String.format("%12s", "-" + Utils.decimalFormat(ordine.getImportoScontoServizio())), BOLD_PARAMS);
                        }

                        // The delivery fee is shown only for delivery orders with a positive
                        // amount.
                        if (ordine.getTipoConsegna() == 0 && ordine.getImportoConsegna() > 0) {
                            writeTermic.writeText(String.format(allignStart(12), this.getString(R.string.delivery)) + String.format("%12s", Utils.decimalFormat(ordine.getImportoConsegna())), BOLD_PARAMS);
                        }
                        writeTermic.writeText(String.format(allignStart(12), this.getString(R.string.prTotalOrdine)) + String.format("%12s", Utils.decimalFormat(ordine.getTotale())), new WritePrinterParams(true, true));

                        // Two blank lines, the print timestamp, then spaceEnd lines of feed before
                        // the cut.
                        writeTermic.newLine(2);
                        this.stampaCurrentData(writeTermic, null);
                        writeTermic.newLine(spaceEnd);

                        // The paper is cut once per copy, so each copy comes out as a separate
                        // slip.
                        writeTermic.cutPaper(true);

                        // Nutritional values follow every copy, but only when the module is active
                        // and the channel report is enabled.
                        if (ao.isModuloValoriNutrizionali() && pc.isReportValoriNutrizionaliChannels()) {
                            stampaValoriNutrizionaliEstore(ordine.getProdotti(), ordine.getId());
                        }
                    }
                    tr = new TermicReplyPacketData(0, "");
                }
            } catch (IOException e) {
                // An I/O failure gets the same -3 reply as a failed connection. Any other
                // exception gets -2 with its message.
                tr = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            } catch (Exception e) {
                tr = new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
            } finally {
                // Runs on every path, including early replies and failures, so the printer
                // connection is always released.
                writeTermic.disableConnection();
            }
            return tr;
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw rethrow$(thrown);
        }
    }
}
