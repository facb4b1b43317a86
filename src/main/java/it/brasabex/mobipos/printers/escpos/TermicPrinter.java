package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.common.collect.Iterables;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicProtocolIP;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineBodyMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineRowVariantiMenuDigitale;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineNoteEstore;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloBaseFiscale;
import it.brasabex.mobipos.models.model.ModelloComanda;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloEstore;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.model.ModelloScarto;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Formats delivery and self-order receipts and writes them to an ESC/POS thermal printer over IP
 * or to a Kozen device. The printer is chosen from the configured model.
 */
public class TermicPrinter {

    /**
     * Characters per printed line for each paper or device type. The wrap and column widths below
     * depend on these values.
     */
    private static final int CHARS_80MM = 42;
    private static final int CHARS_57MM = 32;
    private static final int CHARS_KOZEN = 44;

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final DBHandler dbHandler;
    private final int dimensioneChar;
    private final PuntoVendita pv;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final StpComanda stpComanda;
    private final Context mContext;
    private final IWriteTermic writeTermic;
    private final int spaceEnd;

    private final SimpleDateFormat formatData;
    private final SimpleDateFormat formatOre;

    public TermicPrinter(@NonNull Context context, @NonNull ModelloBaseFiscale modello, @NonNull String ip) {
        this(context, new ModelPrinter(modello, ip));
    }

    public TermicPrinter(@NonNull Context context, @NonNull ModelPrinter printer) {
        this.mContext = context;
        this.dbHandler = DBHandler.getInstance(context);
        this.pv = MobiPOSApplication.getPv(context);
        this.ao = MobiPOSApplication.getAo(context);
        this.pc = MobiPOSApplication.getPc(context);
        this.dimensioneChar = getDimensioneEcr(printer);
        // The writer is built with the width computed on the line above, so the order of these two
        // assignments matters.
        this.writeTermic = getTermicByModel(context, printer, this.dimensioneChar);
        // Printers built from a ModelPrinter have no StpComanda.
        this.stpComanda = null;
        // Kozen printers get a single blank line before the cut and every other printer gets four.
        // A null writer is not a KozenPrinter, so it also gets four.
        this.spaceEnd = this.writeTermic instanceof KozenPrinter ? 1 : 4;

        this.formatData = DateController.getInstance(context).getCurrentPatternData();
        this.formatOre = DateController.getInstance(context).getCurrentPattern();
    }

    public TermicPrinter(@NonNull Context context, @NonNull StpComanda comanda) {
        this.dbHandler = DBHandler.getInstance(context);
        this.mContext = context;
        this.pv = MobiPOSApplication.getPv(context);
        this.ao = MobiPOSApplication.getAo(context);
        this.pc = MobiPOSApplication.getPc(context);
        this.stpComanda = comanda;
        this.dimensioneChar = getDimensioneEcr(comanda);
        this.writeTermic = getTermicByModel(context, comanda, this.dimensioneChar);
        this.spaceEnd = this.writeTermic instanceof KozenPrinter ? 1 : 4;

        this.formatData = DateController.getInstance(context).getCurrentPatternData();
        this.formatOre = DateController.getInstance(context).getCurrentPattern();
    }

    /**
     * Returns null when the model is not a preconto, comanda or estore model.
     */
    private static IWriteTermic getTermicByModel(@NonNull Context context, @NonNull StpComanda comanda, int dimensioneChar) {
        if (comanda.getModello() instanceof ModelloPreconto) {
            switch ((ModelloPreconto) comanda.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(comanda.getIpAddress(), dimensioneChar);
            }
        } else if (comanda.getModello() instanceof ModelloComanda) {
            switch ((ModelloComanda) comanda.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(comanda.getIpAddress(), dimensioneChar);
            }
        } else if (comanda.getModello() instanceof ModelloEstore) {
            switch ((ModelloEstore) comanda.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(comanda.getIpAddress(), dimensioneChar);
            }
        }
        return null;
    }

    /**
     * Slips for these models are never 57 mm: only Kozen changes the width, and anything else
     * falls back to 42 characters.
     */
    private static int getDimensioneEcr(@NonNull StpComanda comanda) {
        if (comanda.getModello() instanceof ModelloPreconto) {
            switch ((ModelloPreconto) comanda.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        } else if (comanda.getModello() instanceof ModelloComanda) {
            switch ((ModelloComanda) comanda.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        } else if (comanda.getModello() instanceof ModelloEstore) {
            switch ((ModelloEstore) comanda.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        }
        return CHARS_80MM;
    }

    /**
     * Only the ECR model can select the 57 mm width of 32 characters. Unknown model types use the
     * 80 mm width.
     */
    private static int getDimensioneEcr(@NonNull ModelPrinter printer) {
        if (printer.getModello() instanceof ModelloEcr) {
            switch ((ModelloEcr) printer.getModello()) {
                case TERMICA57:
                    return CHARS_57MM;
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        } else if (printer.getModello() instanceof ModelloFattura) {
            switch ((ModelloFattura) printer.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        } else if (printer.getModello() instanceof ModelloPreconto) {
            switch ((ModelloPreconto) printer.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        } else if (printer.getModello() instanceof ModelloScarto) {
            switch ((ModelloScarto) printer.getModello()) {
                case KOZENPRINTER:
                    return CHARS_KOZEN;
                default:
                    return CHARS_80MM;
            }
        }
        return CHARS_80MM;
    }

    /**
     * Returns null when the model is not an ECR, fattura, preconto or scarto model.
     */
    private static IWriteTermic getTermicByModel(@NonNull Context context, @NonNull ModelPrinter printer, int dimensioneChar) {
        if (printer.getModello() instanceof ModelloEcr) {
            switch ((ModelloEcr) printer.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(printer.getIp(), dimensioneChar);
            }
        } else if (printer.getModello() instanceof ModelloFattura) {
            switch ((ModelloFattura) printer.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(printer.getIp(), dimensioneChar);
            }
        } else if (printer.getModello() instanceof ModelloPreconto) {
            switch ((ModelloPreconto) printer.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(printer.getIp(), dimensioneChar);
            }
        } else if (printer.getModello() instanceof ModelloScarto) {
            switch ((ModelloScarto) printer.getModello()) {
                case KOZENPRINTER:
                    return new KozenPrinter(context, dimensioneChar);
                default:
                    return new TermicProtocolIP(printer.getIp(), dimensioneChar);
            }
        }
        return null;
    }

    private String getString(int id) {
        return mContext.getResources().getString(id);
    }

    /**
     * Only Deliverect orders print a cancellation slip: one copy, marked as reversed. Other types
     * return 0 with an empty message and print nothing.
     */
    public TermicReplyPacketData printOrdineCancellato(long idOrdineGlovo, TipoOrdineCloud tipoOrdineCloud) {
        switch (tipoOrdineCloud) {
            case DELIVERECT:
                return this.printOrdineDeliverect(idOrdineGlovo, 1, true);
            case DELIVERY_MOBIPOS:
            case MENU_DIGITALE:
            default:
                return new TermicReplyPacketData(0, "");
        }
    }

    /**
     * The order is cast to the subclass that matches tipoOrdineCloud, so the two arguments must
     * agree or the cast fails.
     */
    public TermicReplyPacketData printOrdine(@NonNull AbstractOrdine ordineGlovo, int commessa, @NonNull TipoOrdineCloud tipoOrdineCloud, OrdineNoteEstore note) {
        switch (tipoOrdineCloud) {
            case DELIVERECT:
                return this.printOrdineDeliverect((OrdineDeliverect) ordineGlovo, commessa, false);
            case DELIVERY_MOBIPOS:
                return this.printOrdineEstore((OrdineEstore) ordineGlovo, commessa, note);
            case MENU_DIGITALE:
                return this.printOrdineMenuDigitale((OrdineMenuDigitale) ordineGlovo, commessa);
            default:
                return new TermicReplyPacketData(0, "");
        }
    }

    public TermicReplyPacketData printOrdine(long idOrdine, int commessa, @NonNull TipoOrdineCloud tipoOrdineCloud, OrdineNoteEstore note) {
        switch (tipoOrdineCloud) {
            case DELIVERECT:
                return this.printOrdineDeliverect(idOrdine, commessa, false);
            case DELIVERY_MOBIPOS:
                return this.printOrdineEstore(idOrdine, commessa, note);
            case MENU_DIGITALE:
                return this.printOrdineMenuDigitale(idOrdine, commessa);
            default:
                return new TermicReplyPacketData(0, "");
        }
    }

    private TermicReplyPacketData printOrdineMenuDigitale(long idOrdine, int commessa) {
        OrdineMenuDigitale digitale = dbHandler.getOrdineMenuDigitaleById(idOrdine);
        return printOrdineMenuDigitale(digitale, commessa);
    }

    private TermicReplyPacketData printOrdineDeliverect(long idOrdine, int commessa, boolean stornato) {
        return printOrdineDeliverect(dbHandler.getOrdineDeliverectById(idOrdine), commessa, stornato);
    }

    private TermicReplyPacketData printOrdineMenuDigitale(OrdineMenuDigitale ordineGlovo, int commessa) {
        // Do validations
        try {
            // A null order, for example an id not found in the database, returns -2 without
            // printing.
            if (ordineGlovo == null)
                return new TermicReplyPacketData(-2, mContext.getString(R.string.generic_error));

            // Check connection
            if (!writeTermic.connection())
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));

            // Each copy is a complete receipt with its own cut. With commessa 0 or less nothing is
            // printed, but the method still connects and returns 0.
            for (int com = 1; com <= commessa; com++) {
                writeTermic.writeDividerLine();

                // Print header
                writeTermic.writeText("SELF-ORDER", B_H_CENTER_PARAMS);
                writeTermic.writeText("#" + ordineGlovo.getId() + this.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(ordineGlovo.getDataOrdine()), B_H_CENTER_PARAMS);
                writeTermic.newLine(2);

                // Tavolo / Asporto
                if (ordineGlovo.getSource() == 20) {
                    if (!StringUtils.isEmpty(ordineGlovo.getRiferimento())) {
                        writeTermic.writeDividerLine();
                        writeTermic.writeText(this.getString(R.string.prSorgeSelfBanco), BOLD_PARAMS);
                        writeTermic.writeDividerLine();

                        writeTermic.writeText(this.getString(R.string.prClienteNum), B_H_CENTER_PARAMS);
                        writeTermic.writeText(String.valueOf(ordineGlovo.getNumero()), B_H_CENTER_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeDividerLine();

                        writeTermic.writeText(this.getString(R.string.riferimento), BOLD_PARAMS);
                        writeTermic.writeText(ordineGlovo.getRiferimento(), BOLD_PARAMS);
                        writeTermic.writeDividerLine();
                    }
                } else {
                    writeTermic.writeDividerLine();
                    writeTermic.writeText(this.getString(R.string.prSorgeSelfTavolo), BOLD_PARAMS);
                    // getTavolo() and getSala() are used directly, so orders from other sources
                    // must carry both a table and a room.
                    writeTermic.writeText(this.getString(R.string.table) + " : " + ordineGlovo.getTavolo().getDescrizionePrint());
                    writeTermic.writeText(this.getString(R.string.sala) + " : " + ordineGlovo.getSala().getDescrizione());
                    writeTermic.writeDividerLine();
                }

                writeTermic.writeText(this.getString(R.string.orderPagato));
                // Payment types 10, 11 and 12 print "no" on the paid line. Any other type prints
                // "yes".
                final boolean isZeroPayments = ordineGlovo.getTipoPagamento() == 10 || ordineGlovo.getTipoPagamento() == 11 || ordineGlovo.getTipoPagamento() == 12;
                writeTermic.writeText((isZeroPayments ? this.getString(R.string.no) : this.getString(R.string.yes)), BOLD_PARAMS);
                writeTermic.writeText(this.getString(R.string.methodOfPaymet));
                writeTermic.writeText(OrdineMenuDigitale.getDescrizionePagamento(mContext, ordineGlovo.getTipoPagamento()), BOLD_PARAMS);

                if (!StringUtils.isEmpty(ordineGlovo.getLingua()) || !StringUtils.isEmpty(ordineGlovo.getNote())) {
                    writeTermic.writeDividerLine();

                    writeTermic.writeText(this.getString(R.string.infoaddCustomer));
                    // The language line is printed whenever either the language or the note is
                    // set, so it can appear with an empty value.
                    writeTermic.writeText(this.getString(R.string.language) + " " + ordineGlovo.getLingua());

                    if (!StringUtils.isEmpty(ordineGlovo.getNote())) {
                        writeTermic.writeText(this.getString(R.string.note));
                        String note = Utils.fixStringAndAccents(ordineGlovo.getNote());
                        // The note is split into chunks of the printer's character width, so each
                        // chunk fits on one line.
                        Iterable<String> lsNote = Utils.SplitStringIntoArrayFixedLength(note, dimensioneChar);
                        for (String item : lsNote)
                            writeTermic.writeText(item, BOLD_PARAMS);
                    }

                    writeTermic.writeDividerLine();
                }

                double prezzo = 0.0;
                writeTermic.writeText(this.getString(R.string.prRiepOrdine), BOLD_PARAMS);

                // Products List
                for (OrdineBodyMenuDigitale item : ordineGlovo.getProdotti()) {
                    // A row with variants prints unit price times quantity rather than its total,
                    // because its variants are listed below with their own amounts. For example,
                    // 4.50 x 3 gives 13.50.
                    prezzo = item.getTotale();
                    if (!item.getVarianti().isEmpty()) {
                        int qty = item.getQty();
                        prezzo = item.getPrezzoSingolo() * qty;
                    }

                    // The quantity is left-aligned in 3 columns, so 2 becomes "2  x ". Rows with a
                    // section id get an extra "   * " indent.
                    String desc = String.format("%-3s", item.getQty()) + " x " + (item.getIdSezione() != 0 ? "   * " : "") + item.getDescrizioneProdotto();
                    // Long descriptions are wrapped at full width. Only the last chunk is cut to
                    // countSub(13) so the price fits in the 13 right-hand columns. Earlier chunks
                    // are printed trimmed, with no price.
                    if (desc.length() > countSub(13)) {
                        Iterable<String> lsRiga = Utils.SplitStringIntoArrayFixedLength(desc, dimensioneChar);
                        int i = 1;
                        for (String s : lsRiga) {
                            if (i == Iterables.size(lsRiga))
                                writeTermic.writeText(String.format(allignStart(13) + "%13s", Utils.substring(Utils.trimEnd(s), countSub(13)), Utils.decimalFormat(prezzo)));
                            else
                                writeTermic.writeText(s.trim());
                            i++;
                        }
                    } else
                        writeTermic.writeText(String.format(allignStart(13) + "%13s", Utils.substring(Utils.trimEnd(desc), countSub(13)), Utils.decimalFormat(prezzo)));

                    if (!item.getVarianti().isEmpty()) {
                        for (OrdineRowVariantiMenuDigitale var : item.getVarianti())
                            writeTermic.writeText(String.format(allignStart(13), Utils.substring(Utils.trimEnd(((item.getIdSezione() == 0 && item.getIdMenu() == 0) ? "" : "     ") + var.getDescrizioneMov()), countSub(13))) + " " + String.format("%12s", Utils.decimalFormat(Precision.round(var.getTotale(), 2, BigDecimal.ROUND_HALF_UP))));
                    }

                    if (!StringUtils.isEmpty(item.getCottura()))
                        writeTermic.writeText(item.getCottura());
                }

                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(12) + "%12s", this.getString(R.string.subtotalLower), Utils.decimalFormat(ordineGlovo.getTotaleNetto())), BOLD_PARAMS);

                // The discount and service lines appear only when their amounts are non-zero.
                // Subtotal and total are always printed.
                if (ordineGlovo.getTotaleSconti() != 0D)
                    writeTermic.writeText(String.format(allignStart(12) + "%12s", this.getString(R.string.sconto), Utils.decimalFormat(ordineGlovo.getTotaleSconti())), BOLD_PARAMS);

                if (ordineGlovo.getTotaleServizio() != 0D)
                    writeTermic.writeText(String.format(allignStart(12) + "%12s", this.getString(R.string.servizioLower), Utils.decimalFormat(ordineGlovo.getTotaleServizio())), BOLD_PARAMS);

                // The grand total uses bold plus double height, and it shares the 12-column right
                // alignment of the lines above.
                writeTermic.writeText(String.format(allignStart(12) + "%12s", this.getString(R.string.prTotalOrdine), Utils.decimalFormat(ordineGlovo.getTotale())), new WritePrinterParams(true, true));

                writeTermic.newLine(2);
                this.stampaCurrentData(writeTermic, null);
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper(true);

                //Stampo informazioni nutrizionali
                if (this.ao.isModuloValoriNutrizionali() && this.pc.isReportValoriNutrizionaliChannels()) {
                    // This follows the cut, so the nutritional values come out as a separate slip
                    // after each copy. It is printed only when both the activation module and the
                    // point-of-sale flag are on.
                    this.stampaValoriNutrizionaliMenuDigitale(ordineGlovo.getProdotti(), ordineGlovo.getId());
                }
            }

            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog(e.getMessage());
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This runs on every return path, including the null-order return, which happens
            // before any connection is opened.
            writeTermic.disableConnection();
        }
    }

}
