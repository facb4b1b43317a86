package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class TermicPrinter {
    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final DBHandler dbHandler;

    private final int spaceEnd;
    /**
     * Width used to wrap and clip text lines throughout the ticket.
     */
    private final int dimensioneChar;
    /**
     * These parameter objects are static, so every instance and every ticket shares them.
     */
    private final static WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);
    private final static WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);

    /**
     * Prints the order numCopies times, each a complete ticket ending in a paper cut. It returns 0
     * on success, -3 when the printer can't be reached or a write fails, and -2 on a null order or
     * any other exception. With numCopies of zero or less it still connects and returns 0 without
     * printing.
     */
    private TermicReplyPacketData printOrdineDeliverect(OrdineDeliverect ordine, int numCopies, boolean cancellato) {
        TermicReplyPacketData termicReplyPacketData;
        try {

            if (ordine != null) {
                // The connection is checked once before any copy. Failure returns -3 without
                // printing anything.
                if (!writeTermic.connection()) {
                    termicReplyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                } else {

                    for (int copie = 1; copie <= numCopies; copie++) {

                        writeTermic.writeDividerLine();

                        // The cancelled banner is printed both before the header and again after
                        // the totals, so both ends of the ticket show it.
                        if(cancellato){
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);

                            writeTermic.writeText(getString(R.string.prCancellato), B_H_CENTER_PARAMS);

                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);
                        }

                        writeTermic.writeText(getString(R.string.prOrdine) + ordine.getChannelDeliverect().getChannelName(), B_H_CENTER_PARAMS);
                        writeTermic.writeText(ordine.getChannelOrderDisplayId() + getString(R.string.del) + DateController.getInstance(this.mContext).toCurrentPatternData(ordine.getCreated()), B_H_CENTER_PARAMS);

                        writeTermic.writeDividerLine();
                        writeTermic.writeText(getString(R.string.orderPagato));
                        writeTermic.writeText(getString(ordine.isAlreadyPaid() ? R.string.yes : R.string.no), BOLD_PARAMS);

                        // Metodo di pagamento
                        writeTermic.writeText(getString(R.string.methodOfPaymet));
                        writeTermic.writeText(ordine.getPaymentDeliverect().getPaymentDescription(), BOLD_PARAMS);

                        writeTermic.writeText(getString(R.string.methodOfDelivery));
                        writeTermic.writeText(OrdineDeliverect.getLiteralOrderType(mContext, ordine.getOrderType()), BOLD_PARAMS);


                        // Data consegna
                        if (!StringUtils.isEmpty(ordine.getDeliveryTime()) && ordine.getOrderType() == 2) {
                            writeTermic.writeText(getString(R.string.dateOrdineConsegna));
                            writeTermic.writeText(DateController.getInstance(this.mContext).toCurrentPattern(ordine.getDeliveryTime()), BOLD_PARAMS);
                        }

                        // This divider is printed even when neither time line is shown, so two
                        // dividers can follow each other.
                        writeTermic.writeDividerLine();

                        if (!StringUtils.isEmpty(ordine.getPickupTime()) && ordine.getOrderType() != 2) {
                            writeTermic.writeText(getString(R.string.dateOrdineConsegna));
                            writeTermic.writeText(DateController.getInstance(this.mContext).toCurrentPattern(ordine.getPickupTime()), BOLD_PARAMS);
                        }

                        writeTermic.writeDividerLine();

                        // Dati Cliente
                        writeTermic.writeText(getString(R.string.prDatiClienti), BOLD_PARAMS);
                        writeTermic.writeText(getString(R.string.prNomeSur));
                        writeTermic.writeText(ordine.getCustomerDeliverect().getName(), BOLD_PARAMS);

                        if (!StringUtils.isEmpty(ordine.getCustomerDeliverect().getPhone())) {
                            writeTermic.writeText(getString(R.string.phone));
                            writeTermic.writeText(ordine.getCustomerDeliverect().getPhone(), BOLD_PARAMS);
                        }

                        if (!StringUtils.isEmpty(ordine.getCustomerDeliverect().getEmail())) {
                            writeTermic.writeText("Email");
                            writeTermic.writeText(ordine.getCustomerDeliverect().getEmail(), BOLD_PARAMS);
                        }

                        if (!StringUtils.isEmpty(ordine.getCustomerDeliverect().getNote())) {
                            writeTermic.writeText(getString(R.string.noteCustomer));
                            // The customer note is normalised for accents, wrapped at
                            // dimensioneChar, and each chunk is clipped to that width again.
                            for (String split : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(ordine.getCustomerDeliverect().getNote()), dimensioneChar)) {
                                writeTermic.writeText(Utils.substring(split, dimensioneChar));
                            }
                        }

                        // Dati Consegna
                        if (ordine.getOrderType() == 2 && ordine.getDeliveryInfoDeliverect() != null) {
                            if (!StringUtils.isEmpty(ordine.getDeliveryInfoDeliverect().getAddressStreet() + " " + ordine.getDeliveryInfoDeliverect().getAddressStreetNumber())) {
                                writeTermic.writeText(getString(R.string.adressDelivery));
                                for (String stringSpl : Utils.SplitStringIntoArrayFixedLength(ordine.getDeliveryInfoDeliverect().getAddressStreet() + " " + ordine.getDeliveryInfoDeliverect().getAddressStreetNumber(), dimensioneChar) ) {
                                    writeTermic.writeText(stringSpl);
                                }
                            }

                            if(!StringUtils.isEmpty(ordine.getDeliveryInfoDeliverect().getAddressCity())){
                                writeTermic.writeText(getString(R.string.prCitta));
                                writeTermic.writeText(ordine.getDeliveryInfoDeliverect().getAddressCity());
                            }

                            if(!StringUtils.isEmpty(ordine.getDeliveryInfoDeliverect().getAddressPostalCode())){
                                writeTermic.writeText("Cap");
                                writeTermic.writeText(ordine.getDeliveryInfoDeliverect().getAddressPostalCode());
                            }

                            if(!StringUtils.isEmpty(ordine.getDeliveryInfoDeliverect().getAddressExtra())){
                                writeTermic.writeText(getString(R.string.infoaddCustomer));
                                for (String split : Utils.SplitStringIntoArrayFixedLength(ordine.getDeliveryInfoDeliverect().getAddressExtra(), dimensioneChar)) {
                                    writeTermic.writeText(split);
                                }
                            }
                        }

                        // Dati Fiscali
                        if (!StringUtils.isEmpty(ordine.getCustomerDeliverect().getCompanyName()) || !StringUtils.isEmpty(ordine.getCustomerDeliverect().getVat())) {
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(getString(R.string.prDatiFattura), BOLD_PARAMS);

                            if(!StringUtils.isEmpty(ordine.getCustomerDeliverect().getCompanyName())){
                                writeTermic.writeText(getString(R.string.ragSociale));
                                writeTermic.writeText(ordine.getCustomerDeliverect().getCompanyName(), BOLD_PARAMS);
                            }

                            if(!StringUtils.isEmpty(ordine.getCustomerDeliverect().getVat())){
                                writeTermic.writeText(getString(R.string.piva));
                                writeTermic.writeText(ordine.getCustomerDeliverect().getVat(), BOLD_PARAMS);
                            }

                            writeTermic.writeDividerLine();
                        }

                        // Dati rider
                        writeTermic.writeText(getString(R.string.prInfoRider), BOLD_PARAMS);
                        if(!StringUtils.isEmpty(ordine.getCourier().getCourierName()) || !StringUtils.isEmpty(ordine.getCourier().getCourierSurname())){
                            writeTermic.writeText(getString(R.string.nominativo));
                            writeTermic.writeText(ordine.getCourier().getCourierName() + " " + ordine.getCourier().getCourierSurname(), BOLD_PARAMS);
                        }
                        if(!StringUtils.isEmpty(ordine.getCourier().getCourierPhone())){
                            writeTermic.writeText(getString(R.string.phone));
                            writeTermic.writeText(ordine.getCourier().getCourierPhone(), BOLD_PARAMS);
                        }
                        if(!StringUtils.isEmpty(ordine.getCourier().getCourierDeliveryBy())){
                            writeTermic.writeText(getString(R.string.deliveryFrom));
                            writeTermic.writeText(ordine.getCourier().getCourierDeliveryBy(), BOLD_PARAMS);
                        }



                        writeTermic.writeDividerLine();

                        // includeCutlery
                        if (ordine.isIncludeCutlery()) {
                            writeTermic.writeText(getString(R.string.prCustomerFlatware), BOLD_PARAMS);
                            writeTermic.writeDividerLine();
                        }

                        // Note
                        if (ordine.getNote() != null && !ordine.getNote().isEmpty()) {
                            writeTermic.writeText(getString(R.string.note), BOLD_PARAMS);
                            for (String split : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(ordine.getNote()), dimensioneChar)) {
                                writeTermic.writeText(split);
                            }
                            writeTermic.writeDividerLine();
                        }

                        // Prodotti
                        writeTermic.writeText(getString(R.string.prRiepOrdine), BOLD_PARAMS);
                        for (OrdineBodyDeliverect ordineBodyDeliverect : ordine.getProdotti()) {

                            double totaleRiga = ordineBodyDeliverect.getTotale();

                            if (ordineBodyDeliverect.getProductType() == 3) {
                                Iterable<String> strings = Utils.SplitStringIntoArrayFixedLength(ordineBodyDeliverect.getDescrizioneProdotto(), dimensioneChar);
                                if (strings != null) {
                                    for (String split : strings) {
                                        writeTermic.writeText(split, BOLD_PARAMS);
                                    }
                                }
                                // Type 3 rows print only their description in bold, and continue
                                // skips the row total below, so they never add an amount line.
                                continue;
                            } else {
                                // Quantity is left-aligned in three characters, so qty 2 with
                                // "Pizza" gives "2   x Pizza"; longer quantities widen the line.
                                String rigaProdotto = String.format("%-3s", ordineBodyDeliverect.getQty()) + " x " + ordineBodyDeliverect.getDescrizioneProdotto();
                                if (rigaProdotto.length() > countSub(13)) {
                                    // When the line is longer than countSub(13), it is cut into
                                    // dimensioneChar-wide chunks, with trailing spaces trimmed and
                                    // each chunk clipped again to dimensioneChar.
                                    for (String split : Utils.SplitStringIntoArrayFixedLength(rigaProdotto, dimensioneChar)) {
                                        writeTermic.writeText(Utils.substring(Utils.trimEnd(split), dimensioneChar), new WritePrinterParams(true));
                                    }
                                } else {
                                    writeTermic.writeText(Utils.substring(Utils.trimEnd(rigaProdotto), dimensioneChar), new WritePrinterParams(true));
                                }

                                // Each variant's total is added to the product's row total, so the
                                // printed figure covers product plus variants, e.g. 8.00 + 1.50 +
                                // 0.50 prints 10.00.
                                for (OrdineBodyVarianteDeliverect variante : ordineBodyDeliverect.getVarianti()) {
                                    writeTermic.writeText(Utils.substring("    " + variante.getQty() + " x " + variante.getDescrizioneRow(), dimensioneChar));
                                    totaleRiga += variante.getTotale();
                                }

                                if (!StringUtils.isEmpty(ordineBodyDeliverect.getRemark())) {
                                    Iterable<String> strings = Utils.SplitStringIntoArrayFixedLength(ordineBodyDeliverect.getRemark(), dimensioneChar);
                                    if (strings != null) {
                                        for (String split : strings) {
                                            writeTermic.writeText(split);
                                        }
                                    }
                                }
                            }

                            // Totale riga
                            writeTermic.writeText(String.format(spaceStart(0), Utils.decimalFormat(totaleRiga)), BOLD_PARAMS);
                        }

                        writeTermic.writeDividerLine();

                        // Conteggio Totale Pagamento
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.subtotalLower)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getTotalOrder())), BOLD_PARAMS);
                        // Optional charges are printed only when they differ exactly from zero.
                        // Subtotal and total are always printed.
                        if (ordine.getPaymentDeliverect().getDiscountTotal() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.sconto)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getDiscountTotal())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getServiceCharge() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.costiService)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getServiceCharge())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getDeliveryCost() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.speseDelivery)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getDeliveryCost())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getTip() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.manciaLower)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getTip())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getDriverTip() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.manciaRiderLower)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getDriverTip())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getBagFee() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.costiTrasnfer)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getBagFee())), BOLD_PARAMS);
                        }
                        if (ordine.getPaymentDeliverect().getTaxTotal() != 0) {
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.impostaLower)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getTaxTotal())), BOLD_PARAMS);
                        }
                        // The final total uses its own two-flag parameters, unlike the other
                        // totals lines, which use BOLD_PARAMS.
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.prTotalOrdine)) + String.format("%" + 12 + "s", Utils.decimalFormat(ordine.getPaymentDeliverect().getPaymentAmount())), new WritePrinterParams(true, true));

                        writeTermic.newLine(2);
                        stampaCurrentData(writeTermic, null);
                        writeTermic.newLine(2);

                        if(cancellato){
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);

                            writeTermic.writeText(getString(R.string.prCancellato), B_H_CENTER_PARAMS);

                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);
                            writeTermic.writeText("******************************************************", B_H_CENTER_PARAMS);


                            // Below the cancelled footer banner, the channel and order id are
                            // printed again so the footer identifies the order on its own.
                            writeTermic.writeText(getString(R.string.prOrdine) + ordine.getChannelDeliverect().getChannelName(), B_H_CENTER_PARAMS);
                            writeTermic.writeText(ordine.getChannelOrderDisplayId() + " del " + DateController.getInstance(this.mContext).toCurrentPatternData(ordine.getCreated()), B_H_CENTER_PARAMS);

                            writeTermic.writeDividerLine();
                        }

                        // Feeds spaceEnd blank lines before cutting.
                        writeTermic.newLine(spaceEnd);
                        writeTermic.cutPaper(true);

                        // Pauses 200 ms after every cut, including the one after the last copy.
                        Thread.sleep(200);

                    }
                    termicReplyPacketData = new TermicReplyPacketData(0, "");
                }
            } else {
                termicReplyPacketData = new TermicReplyPacketData(-2, mContext.getString(R.string.generic_error));
            }

        } catch (final IOException e) {
            // A write failure in the middle of a copy returns the same -3 as no connection, so a
            // partial ticket may already be on paper. This case is not logged.
            termicReplyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (final Exception e) {
            // Any runtime failure lands here and is logged, as does an interrupt during the sleep
            // between copies. This covers a null channel, payment, customer or courier. The early
            // return still runs the finally block.
            MainLogger.getInstance(mContext).writeLog(e.getMessage());
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // Runs on every path, including the null order and failed connection cases, so the
            // printer connection is never left open by this method.
            writeTermic.disableConnection();
        }
        return termicReplyPacketData;
    }

    /**
     * Loads the e-store order by id and passes it, with the copy count and cancellation note, to
     * the overload that takes the order itself.
     */
    public TermicReplyPacketData printOrdineEstore(long id, int numCopies, OrdineNoteEstore ordineNoteEstoreCancelled) {
        return printOrdineEstore(this.dbHandler.getOrdineEstoreById(id), numCopies, ordineNoteEstoreCancelled);
    }
  }
