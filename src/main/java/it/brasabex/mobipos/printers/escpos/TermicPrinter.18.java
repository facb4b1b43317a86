package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.StringAlignUtils;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class TermicPrinter {
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();

    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final int dimensioneChar;
    private final PuntoVendita pv;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final DBHandler dbHandler;
    private final int spaceEnd;

    /**
     * Prints the receipt without a payment-card tallon, since contoEffettuato is passed as null.
     */
    public TermicReplyPacketData stampaRicevuta(TreeNode<? extends RigaVenditaAbstract> lista, Venban v, Cassiere c, Fidelity f, CloudOrdini co) {
        return stampaRicevuta(lista, v, c, f, co, null);
    }

    /**
     * Prints the sales receipt and returns 0 on success, -3 if the printer cannot be connected, or
     * -2 with the exception message on any other failure. The finally block always releases the
     * connection, including after the early -3 return.
     */
    public TermicReplyPacketData stampaRicevuta(TreeNode<? extends RigaVenditaAbstract> lista, Venban v, Cassiere c, Fidelity f, CloudOrdini co, PayedCardBasic contoEffettuato) {
        try {
            if (!writeTermic.connection()) {
                String msg = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, msg);
            } else {

                // Every later step uses the grouped list, not the raw one: the printed rows, the
                // article count and the single-product barcode check.
                TreeNode<? extends RigaVenditaAbstract> listaRaggrp = MobiposController.raggruppaMovimenti(lista, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(v.getId()));

                writeTermic.newLine(1);
                // A 32-character line is centred; any other width is aligned to the start.
                WritePrinterParams.Alignment al = (dimensioneChar == 32 ? WritePrinterParams.Alignment.CENTER : WritePrinterParams.Alignment.START);
                WritePrinterParams params = new WritePrinterParams(al);

                // If no header of type 2 exists, no header rows are printed, and stampaPiePagina
                // later receives null.
                Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
                if (intestazione != null) {
                    //RIGA 1
                    if (!intestazione.getRow1().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                    }
                    //RIGA 2
                    if (!intestazione.getRow2().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                    }
                    //RIGA 3
                    if (!intestazione.getRow3().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                    }
                    //RIGA 4
                    if (!intestazione.getRow4().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                    }
                    //RIGA 5
                    if (!intestazione.getRow5().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                    }
                }

                writeTermic.writeDividerLine();

                // The column widths match the item rows. "NET   kg" is 8 characters, like the %-8s
                // quantity column, followed by the spaceStart(23) and %15s columns.
                writeTermic.writeText("NET" + "   kg" + String.format(spaceStart(23), "E/kg") + String.format("%15s", DigitUtils.currencyName()), new WritePrinterParams(true, true, (dimensioneChar == 32 ? WritePrinterParams.Alignment.CENTER : WritePrinterParams.Alignment.START)));

                writeTermic.writeDividerLine();

                double total = 0;
                for (RigaVenditaAbstract r : listaRaggrp.toValueList()) {
                    // PVP rows are neither printed nor added to the total.
                    if (r.getTipo().equalsIgnoreCase("PVP"))
                        continue;
                    String descrizione = "   " + r.getDescrizioneProdottoEcr();
                    writeTermic.writeText(descrizione, params);
                    //Quantità prezzo e totale
                    writeTermic.writeText(
                            String.format("%-8s", r.getQtyToPrint()) +
                                    String.format(spaceStart(23), Utils.decimalFormat(r.getPrezzo())) +
                                    String.format("%15s", Utils.decimalFormat(r.getTotale())),
                            params
                    );
                    // The printed total is summed from the printed rows. The coupon lookup below
                    // uses v.getTotale() instead.
                    total += r.getTotale();
                }

                writeTermic.writeDividerLine();

                // "ART(" plus the %-4s field makes 8 characters, so the label lines up with the
                // quantity column. The count is the size of the grouped list.
                String totale = "ART(" + String.format("%-4s", " " + listaRaggrp.getSize() + ")")
                        + String.format(spaceStart(23), getString(R.string.total))
                        + String.format("%15s", Utils.decimalFormat(total));

                writeTermic.writeText(
                        totale,
                        new WritePrinterParams(true, true, (dimensioneChar == 32 ? WritePrinterParams.Alignment.CENTER : WritePrinterParams.Alignment.START))
                );
                writeTermic.writeDividerLine();

                writeTermic.writeText(DateController.getInstance(mContext).toCurrentPatternData(DateController.internTodayDate()), params);
                writeTermic.writeText(getString(R.string.prCashier) + c.getNominativo(), params);
                writeTermic.newLine();

                // Points are printed only when the cash point enables it and a fidelity card is
                // present.
                if (pc.getStampaSituazionePunti() && f != null) {
                    stampaSituazioniPunti(co, v, f);
                }

                String code = "";
                // The barcode is built from the cash point's tallon mode. Modes 1 and 2 build a
                // "2"-prefixed string and pass it to calcutateCheckDigit. Any other value prints
                // the sale reference.
                switch (pc.getTallonBarcodeTermica()) {
                    case 1: { //Per quantità
                        String data;
                        if (listaRaggrp.getSize() == 1) { //Ad un solo prodotto
                            RigaVenditaAbstract prodInList = listaRaggrp.getValueAtPosition(0);
                            if (prodInList != null) {
                                Prodotto p = dbHandler.getProductById(prodInList.getIdProdotto(), pv.getCountryId(), prodInList.getIdListino());
                                if (p != null) {
                                    data = "2";
                                    // %6s only pads and never truncates. A PLU longer than 6
                                    // characters makes the barcode data longer.
                                    data += String.format("%6s", p.getPlu()).replace(' ', '0');
                                    // Example: a PLU of 123 and a quantity formatted as "1,500"
                                    // give "2" + "000123" + "01500" = "200012301500", which is 12
                                    // digits.
                                    data += String.format("%5s", Utils.threeDecimalFormat(prodInList.getQty()).replace(",", "")).replace(' ', '0');
                                } else
                                    data = null;
                            } else
                                data = null;
                        } else {
                            // With more than one grouped row, the generic code from the cash point
                            // replaces the PLU, and the receipt total replaces the quantity.
                            data = "2";
                            data += String.format("%6s", pc.getTallonBarcodeTermicaGenerica()).replace(' ', '0');
                            // Example: a total of 12,50 becomes "1250", which is padded to
                            // "01250".
                            data += String.format("%5s", Utils.decimalFormat(total).replace(",", "")).replace(' ', '0');
                        }
                        code = MobiposController.calcutateCheckDigit(data);
                        break;
                    }
                    case 2: { //Generica valore
                        String data;
                        if (listaRaggrp.getSize() == 1) { //Ad un solo prodotto
                            RigaVenditaAbstract prodInList = listaRaggrp.getValueAtPosition(0);
                            if (prodInList != null) {
                                Prodotto p = dbHandler.getProductById(prodInList.getIdProdotto(), pv.getCountryId(), prodInList.getIdListino());
                                if (p != null) {
                                    data = "2";
                                    data += String.format("%6s", p.getPlu()).replace(' ', '0');
                                    // Mode 2 encodes the row amount with two decimals instead of
                                    // the quantity with three.
                                    data += String.format("%5s", Utils.decimalFormat(prodInList.getTotale()).replace(",", "")).replace(' ', '0');
                                } else
                                    data = null;
                            } else
                                data = null;
                        } else {
                            data = "2";
                            data += String.format("%6s", pc.getTallonBarcodeTermicaGenerica()).replace(' ', '0');
                            data += String.format("%5s", Utils.decimalFormat(total).replace(",", "")).replace(' ', '0');
                        }
                        code = MobiposController.calcutateCheckDigit(data);
                        break;
                    }
                    case 0:
                    default: {
                        // 3 digits of store, 4 of cash point and 9 of sale id make a 16-character
                        // code. Padding never truncates, so larger ids make the code longer.
                        code = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0');
                        code += String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0');
                        code += StringUtils.leftPad(String.valueOf(v.getId()), 9, "0");
                        break;
                    }
                }

                writeTermic.newLine();
                writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                writeTermic.stampaBarcode(code, 67);
                writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                writeTermic.newLine();

                writeTermic.writeText(getString(R.string.filTermCash), params);
                // The store id is padded to 4 digits here, while the barcode above pads it to 3.
                String t = String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0');
                t += "-";
                t += String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0');
                t += "-";
                t += (String.format("%8s", c.getId()).replace(' ', '0'));
                writeTermic.writeText(t, params);
                writeTermic.newLine();
                stampaPiePagina(intestazione);

                // spaceEnd blank lines are fed before the cut.
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();

                // The coupon is handled after the cut, so it prints on its own slip. The coupon
                // user type is FIDELITY only when the sale carries a non-zero fidelity id.
                CouponRegolaGenerazione increase = CouponsController.getNextCouponCodeByType(mContext, v.getTotale(), (v.getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN), ao);
                if (increase != null) {
                    // The coupon is printed first. If printing throws, it is neither recorded on
                    // the sale nor removed, and the call returns -2.
                    stampaCoupon(increase);
                    v.setVenbanGenerazioneCoupon(new VenbanGenerazioneCoupon(v.getId(), increase.getCodice()));

                    // The same user type used for the lookup must be passed here.
                    CouponsController.removeCoupon(mContext, increase, (v.getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN));
                }

                //Stampa tallon
                if (contoEffettuato != null && (!contoEffettuato.getProfilo().isWallet() || contoEffettuato.getEmail().isEmpty())) {
                    stampaTallonsPayedCard(contoEffettuato, false);
                }
                return new TermicReplyPacketData(0, "");
            }
        } catch (Exception e) {
            // Only failures reaching this block are logged. The -3 path returns without logging.
            MainLogger.getInstance(mContext).writeLog("STAMPA RICEVUTA - STAMPANTE TERMICA - ERROR " + e.getMessage());
            String msg = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, msg);
        } finally {
            writeTermic.disableConnection();
        }
    }

    /**
     * Prints a coupon slip that ends with its own feed and cut. Header errors are swallowed, so
     * the discount, validity and code still print.
     */
    private void stampaCoupon(CouponRegolaGenerazione c) throws Exception {
        writeTermic.writeDividerLine();
        writeTermic.writeText("COUPON", new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
        writeTermic.writeDividerLine();

        boolean writeDiv = false;
        try {
            if (!StringUtils.isEmpty(c.getIntestazioneConfigurazione().getRow1().getText())) {
                // Each header row is padded to the line width using its configured alignment.
                StringAlignUtils alignStringBuilder = new StringAlignUtils(dimensioneChar, CouponsController.getAlignementCoupon(c.getIntestazioneConfigurazione().getRow1().getAlign()));
                writeTermic.writeText(alignStringBuilder.format(c.getIntestazioneConfigurazione().getRow1().getText()));
                writeDiv = true;
            }
            if (!StringUtils.isEmpty(c.getIntestazioneConfigurazione().getRow2().getText())) {
                StringAlignUtils alignStringBuilder = new StringAlignUtils(dimensioneChar, CouponsController.getAlignementCoupon(c.getIntestazioneConfigurazione().getRow2().getAlign()));
                writeTermic.writeText(alignStringBuilder.format(c.getIntestazioneConfigurazione().getRow2().getText()));
                writeDiv = true;
            }
            if (!StringUtils.isEmpty(c.getIntestazioneConfigurazione().getRow3().getText())) {
                StringAlignUtils alignStringBuilder = new StringAlignUtils(dimensioneChar, CouponsController.getAlignementCoupon(c.getIntestazioneConfigurazione().getRow3().getAlign()));
                writeTermic.writeText(alignStringBuilder.format(c.getIntestazioneConfigurazione().getRow3().getText()));
                writeDiv = true;
            }
            if (!StringUtils.isEmpty(c.getIntestazioneConfigurazione().getRow4().getText())) {
                StringAlignUtils alignStringBuilder = new StringAlignUtils(dimensioneChar, CouponsController.getAlignementCoupon(c.getIntestazioneConfigurazione().getRow4().getAlign()));
                writeTermic.writeText(alignStringBuilder.format(c.getIntestazioneConfigurazione().getRow4().getText()));
                writeDiv = true;
            }
            if (!StringUtils.isEmpty(c.getIntestazioneConfigurazione().getRow5().getText())) {
                StringAlignUtils alignStringBuilder = new StringAlignUtils(dimensioneChar, CouponsController.getAlignementCoupon(c.getIntestazioneConfigurazione().getRow5().getAlign()));
                writeTermic.writeText(alignStringBuilder.format(c.getIntestazioneConfigurazione().getRow5().getText()));
                writeDiv = true;
            }
            // The blank lines and divider are added only if at least one header row was printed.
            if (writeDiv) {
                writeTermic.newLine(2);
                writeTermic.writeDividerLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Type 2 is shown as an amount with the currency name. Any other type is shown as a
        // percentage, truncated to an integer.
        writeTermic.writeText(getString(R.string.sconto) + (c.getTipo() == 2 ? Utils.decimalFormat(c.getValore()) + DigitUtils.currencyName() : (int) c.getValore() + " %"), NO_PARAMS_CENTER);
        // A minimum-spend line appears only when the minimum is non-zero.
        if (c.getSpesaMinimaCoupon() != 0) {
            writeTermic.writeText(getString(R.string.prUtilizzaSuSpesa) + Utils.decimalFormat(c.getSpesaMinimaCoupon()) + DigitUtils.currencyName(), NO_PARAMS_CENTER);
        }
        if (c.isUsaSoloFidelizzati()) {
            writeTermic.writeText(getString(R.string.prUtilizzaConCarta), NO_PARAMS_CENTER);
        }

        writeTermic.writeText((getString(R.string.validoDal) + " "
                + DateController.getInstance(mContext).toCurrentPatternData(c.getFrom()) + " "
                + getString(R.string.al) + " "
                + DateController.getInstance(mContext).toCurrentPatternData(c.getTo())), NO_PARAMS_CENTER);

        writeTermic.writeText(getString(R.string.prNeiPuntiVendita), NO_PARAMS_CENTER);

        writeTermic.newLine(2);
        //Stampa qr code
        writeTermic.stampaQr(c.getCodice());
        writeTermic.newLine(2);
        writeTermic.writeText(c.getCodice(), NO_PARAMS_CENTER);

        writeTermic.newLine(spaceEnd);
        writeTermic.cutPaper();
    }

    /**
     * Prints a fidelity points summary, using 0, -3 and -2 as in stampaRicevuta. An IOException is
     * also reported as -3. This slip ends with a feed and no cut.
     */
    public TermicReplyPacketData stampaSaldoPuntiFidelity(Fidelity loaded) {
        try {
            if (!writeTermic.connection()) {
                String msg = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, msg);
            } else {
                writeTermic.newLine(3);
                writeTermic.writeText(getString(R.string.fid1), B_H_CENTER_PARAMS);
                writeTermic.writeDividerLine();
                writeTermic.writeText("FIDELITY CARD : " + loaded.getNumCard());
                // Total points are derived as available plus used. Example: 40 available and 10
                // used prints 50.
                writeTermic.writeText(getString(R.string.fid3) + "  : " + (loaded.getPuntiDisponibli() + loaded.getPuntiUsati()));
                writeTermic.writeText(getString(R.string.fid2) + "  : " + loaded.getPuntiUsati());
                writeTermic.writeText(getString(R.string.fid4) + " : " + (loaded.getPuntiDisponibli()));
                writeTermic.writeDividerLine();
                writeTermic.newLine();
                stampaCurrentData(writeTermic, null);
                writeTermic.newLine(spaceEnd);
                return new TermicReplyPacketData(0, "");
            }
        } catch (IOException e) {
            String msg = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, msg);
        } catch (Exception e) {
            String msg = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, msg);
        } finally {
            writeTermic.disableConnection();
        }
    }

    /**
     * Prints the credit transfer between two cards, using 0, -3 and -2 as above. The heading says
     * GIFT CARD only when the new card is a GiftCard.
     */
    public TermicReplyPacketData stampaTraferimentoCard(PayedCardBasic vechia, PayedCardBasic nuova, Cassiere operatore) {
        try {
            if (!writeTermic.connection()) {
                String msg = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, msg);
            } else {
                writeTermic.newLine(2);
                writeTermic.writeText("TRASFERIMENTO CREDITO  " + (nuova instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
                writeTermic.newLine();
                writeTermic.writeText(String.format("%-16s", "IMPORTO TRASFERITO EURO : "), NO_PARAMS);
                // The amount printed is the old card's balance at the moment of printing.
                writeTermic.writeText(String.format("%-16s", Utils.decimalFormat(vechia.getSaldoInConto())), NO_PARAMS);
                writeTermic.writeText("DALLA CARD: ", NO_PARAMS);
                writeTermic.writeText(vechia.getNumCard(), NO_PARAMS);
                writeTermic.writeText(vechia.getNome() + " " + vechia.getCognome(), NO_PARAMS);
                writeTermic.newLine();
                writeTermic.writeText("ALLA CARD: ", NO_PARAMS);
                writeTermic.writeText(nuova.getNumCard(), NO_PARAMS);
                writeTermic.writeText(nuova.getNome() + " " + nuova.getCognome(), NO_PARAMS);
                writeTermic.newLine(2);
                writeTermic.writeText("Operatore", NO_PARAMS);
                // The operator id is zero-padded to 8 digits, matching the receipt footer.
                writeTermic.writeText(String.format("%8s", operatore.getId()).replace(' ', '0'), NO_PARAMS);
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();
                return new TermicReplyPacketData(0, "");
            }
        } catch (IOException e) {
            String msg = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, msg);
        } catch (Exception e) {
            String msg = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, msg);
        } finally {
            writeTermic.disableConnection();
        }
    }
}
