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
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyDeliverect;
import it.brasabex.mobipos.models.estore.deliverect.OrdineBodyVarianteDeliverect;
import com.google.common.base.Splitter;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import java.util.Iterator;
import java.util.Locale;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.mobipos.models.users.Cassiere;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.utils.TreeNode;
import java.util.Date;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import java.util.HashMap;
import java.util.Map;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.users.Cameriere;
import it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import java.util.LinkedList;
import android.util.SparseBooleanArray;
import it.brasabex.library.printerlibrary.WritePrinterParams.Alignment;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import java.util.stream.Collectors;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import java.util.List;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.models.ItemFiscaleStampa;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.vendite.VenbanGenerazioneCoupon;
import java.util.GregorianCalendar;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.utilslibrary.StringAlignUtils;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import java.text.ParseException;
import it.brasabex.mobipos.models.FilterRapportoFinanziario;
import it.brasabex.mobipos.models.ItemCompleteRapportoFinanziario;
import it.brasabex.mobipos.models.ItemListExpadable;
import it.brasabex.mobipos.models.MovimentiCassa;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFAliquoteIva;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFFormePagamento;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFProdotti;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCameriere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaCassiere;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaExtra;
import it.brasabex.mobipos.models.rapportofinanziario.ItemRFVenditaMance;
import java.util.Calendar;

public class TermicPrinter {

    /**
     * Characters per printed line for each paper or device type. The wrap and column widths below
     * depend on these values.
     */
    private static final int CHARS_80MM = 42;
    private static final int CHARS_57MM = 32;
    private static final int CHARS_KOZEN = 44;

    /**
     * The write parameters are shared constants, reused on every line instead of being built per
     * call.
     */
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    /**
     * This single static params instance is shared by all header rows and all instances.
     */
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    /**
     * These parameter objects are shared by every print call and used read-only here.
     */
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    /**
     * These parameter objects are static, so every instance and every ticket shares them.
     */
    private final static WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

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

    /**
     * Rilancia l'eccezione data, anche se controllata, senza che il metodo la dichiari.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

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

    /**
     * This prints a sales report for the period from dataInizio to dataFine. With type 0 it prints
     * one line per sale plus a grand total. Any other type reprints every sale in full, in the
     * layout selected by pc.getReportEcrTermica(): 2 for the English layout with VAT columns, 1
     * for the Spanish simplified invoice, anything else for the default layout. The return code is
     * 0 on success, -3 on a connection or I/O failure, and -2 for any other exception. The finally
     * block releases the connection on every path, including the early return.
     */
    public TermicReplyPacketData stampaGDFE(String dataInizio, String dataFine, Cassiere cassiere, int type) {
        try {
            // A refused connection returns -3 before anything is written, and the finally block
            // still disables the connection.
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            //intestazione
            writeTermic.writeText(getString(R.string.printGdfe), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine();
            // Both dates must match the international pattern. A ParseException ends in the
            // generic catch and returns -2 after the title has already been sent.
            writeTermic.writeText(formatData.format(DateController.getInternationalPatternData().parse(dataInizio)) + " - " + formatData.format(DateController.getInternationalPatternData().parse(dataFine)), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            writeTermic.newLine(2);

            // The sales are read once for the whole period. With an empty list, type 0 prints the
            // header and a 0.00 total, and the detailed mode prints only the title before the feed
            // and cut.
            ArrayList<Venban> venbanList = dbHandler.getAllVenbansInPeriod(dataInizio, dataFine);
            // The header may be null. In that case no header rows are printed, and layout 2 also
            // skips its fixed centred line.
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
            if (type == 0) { //type 0 is standard, any other type is with details
                if (intestazione != null) {
                    //Riga 1
                    if (!intestazione.getRow1().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                    }
                    //Riga 2
                    if (!intestazione.getRow2().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                    }
                    //Riga 3
                    if (!intestazione.getRow3().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                    }
                    //Riga 4
                    if (!intestazione.getRow4().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                    }
                    //Riga 5
                    if (!intestazione.getRow5().trim().isEmpty()) {
                        writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                    }
                }
                writeTermic.newLine(2);

                // The total is summed in double and rounded to 2 decimals only when printed. For
                // example, 0.1 + 0.2 gives 0.30000000000000004 and prints as 0.30.
                double totS = 0;
                for (Venban venban : venbanList) {

                    // Each line has the sale time right-aligned in 16 chars, "N." plus the sale
                    // number cut to countSub(30) chars, and the amount right-aligned in 14 chars
                    // after the upper-case currency name.
                    writeTermic.writeText(String.format("%16s", formatOre.format(DateController.getInternationalPattern().parse(venban.getData())))
                            + String.format(spaceStart(30), Utils.substring("N." + venban.getNumero(), countSub(30)))
                            + String.format("%14s", DigitUtils.currencyName().toUpperCase() + " " + Utils.addComma(venban.getTotale())));
                    writeTermic.newLine();
                    totS += venban.getTotale();
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.prIncassiTotale))
                        + String.format("%12s", Utils.addComma(Precision.round(totS, 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            } else {
                for (Venban venban : venbanList) {
                    //carico le righe dello scontrino
                    TreeNode<VenbanRow> root = dbHandler.getVenbanRowsBy(venban.getId());
                    if (intestazione != null) {
                        //Riga 1
                        if (!intestazione.getRow1().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                        }
                        //Riga 2
                        if (!intestazione.getRow2().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                        }
                        //Riga 3
                        if (!intestazione.getRow3().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                        }
                        //Riga 4
                        if (!intestazione.getRow4().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                        }
                        //Riga 5
                        if (!intestazione.getRow5().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                        }

                        if (pc.getReportEcrTermica() == 2) {
                            // This fixed centred line is printed under the header only in layout 2
                            // and only when a header exists.
                            writeTermic.writeText(Utils.centerString("EXO 3860", dimensioneChar));
                        }
                    }

                    //Stampo l'intestazione del VENBAN
                    writeTermic.newLine();

                    // pagato is the tobacco payment total of this sale. It is subtracted from the
                    // printed receipt total and from the first payment larger than it. Example:
                    // totale 50, pagato 10, paga1 30, paga2 20 prints total 40.00, cash 20.00 and
                    // cards 20.00, so the printed payments still add up to the printed total. When
                    // pagato is 0, every payment prints in full.
                    double pagato = dbHandler.getTotaleTabacchiPagamento(venban);
                    if (pc.getReportEcrTermica() == 2) {
                        // The sale number, the cashier id and the raw sale date string are each
                        // centred on dimensioneChar chars.
                        writeTermic.writeText(Utils.centerString("Sale No: " + venban.getNumero(), dimensioneChar));
                        writeTermic.writeText(Utils.centerString("Cashier: " + cassiere.getId(), dimensioneChar));
                        writeTermic.writeText(Utils.centerString(venban.getData(), dimensioneChar));
                        writeTermic.newLine();
                        writeTermic.writeDividerLine();

                        // After the 29-char item column, the header tail is 29 chars wide. This
                        // matches the row tail of " " + 7 + 6 + 8 + 4 + 3 chars, so both lines
                        // have the same width.
                        writeTermic.writeText(String.format(allignStart(29), "ITEM")
                                + "    QTY  UNIT   TOTAL     VAT");
                        writeTermic.writeText(String.format(spaceStart(16), DigitUtils.currencyName())
                                + "    " +
                                String.format("%-12s", DigitUtils.currencyName())
                        );
                        writeTermic.writeDividerLine();

                        // Only sale rows and non-sale rows count toward qty. Refund and discount
                        // rows and excluded products do not.
                        double qty = 0;
                        // aliquota della riga precedente, usata per sconti e righe non di vendita
                        AliquotaIva ivaDescrizione = null;
                        HashMap<Integer, ItemResocontoIva> riassuntoIva = new HashMap<>();
                        for (TreeNode<VenbanRow> node : root.toTreeList()) {
                            VenbanRow row = node.getValue();
                            long idProdotto = MobiposController.getIdProductByRowOnList(node);
                            // Rows of excluded products print nothing, but the VAT summary below
                            // sits outside this check, so their totals still add to the per-rate
                            // tax and a row of any kind still updates ivaDescrizione.
                            if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                // Refund rows print the product code, price and rate just like
                                // sales. Their quantity uses getQtyToPrint() without the width of
                                // 7 that sale rows use.
                                if (row.getTipo().equalsIgnoreCase("RE")) {
                                    Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                    AliquotaIva aliquotaProdotto = dbHandler.getAliquotaIvaById(prodotto.getIdIva());
                                    writeTermic.writeText(Utils.centerString("REFOUND", dimensioneChar));
                                    writeTermic.writeText(Utils.substring(row.getDescrizioneProdottoEcr(), dimensioneChar));
                                    writeTermic.writeText(
                                            String.format(allignStart(29), prodotto.getCodice())
                                                    + " "
                                                    + String.format("%7s", row.getQtyToPrint()) +
                                                    String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                    String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                    + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                    + String.format("%3s", aliquotaProdotto.getCodiceAlpha()));
                                } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC")
                                        || row.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(
                                            String.format(allignStart(29), getString(R.string.p_04))
                                                    + " "
                                                    + String.format("%7s", row.getQtyToPrint()) +
                                                    String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                    String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                    + String.format("%4s", (int) ivaDescrizione.getAliquota() + "%")
                                                    + String.format("%3s", ivaDescrizione.getCodiceAlpha()));
                                } else {
                                    qty += row.getQty();
                                    if (row.isRowVendita()) {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        AliquotaIva aliquotaProdotto = dbHandler.getAliquotaIvaById(prodotto.getIdIva());
                                        writeTermic.writeText(Utils.substring(row.getDescrizioneProdottoEcr(), dimensioneChar));
                                        writeTermic.writeText(
                                                String.format(allignStart(29), prodotto.getCodice())
                                                        + " "
                                                        + String.format("%7s", row.getQtyToPrint(7)) +
                                                        String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                        String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                        + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                        + String.format("%3s", aliquotaProdotto.getCodiceAlpha())
                                        );

                                        // The prices are compared exactly as doubles. When they
                                        // differ, a discount line repeats the quantity, the
                                        // discounted price and the total under the sale line.
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(29), getString(R.string.p_04))
                                                            + " "
                                                            + String.format("%7s", row.getQtyToPrint(7)) +
                                                            String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                            String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                            + String.format("%4s", (int) aliquotaProdotto.getAliquota() + "%")
                                                            + String.format("%3s", aliquotaProdotto.getCodiceAlpha()));
                                        }
                                    } else {
                                        writeTermic.writeText(
                                                String.format(allignStart(29), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(29)))
                                                        + " "
                                                        + String.format("%7s", row.getQtyToPrint(7)) +
                                                        String.format("%6s", Utils.decimalFormat(row.getPrezzoScontato())) +
                                                        String.format("%8s", Utils.decimalFormat(row.getTotale()))
                                                        + String.format("%4s", (int) ivaDescrizione.getAliquota() + "%")
                                                        + String.format("%3s", ivaDescrizione.getCodiceAlpha())
                                        );
                                    }
                                }
                            }

                            //riassunto iva
                            final AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                            // The first row with a given VAT id creates the bucket, and later rows
                            // add to it. The summary is keyed by the row's own VAT id, not by the
                            // product's.
                            if (!riassuntoIva.containsKey(row.getIdIva())) {
                                if (aliquotaIva != null) {
                                    // The VAT is taken out of a gross row total: imponibile =
                                    // totale * 100 / (100 + rate), rounded to 6 decimals, and iva
                                    // is the remainder. Example: 12.20 at 22% gives 10.000000 and
                                    // 2.200000. Negative totals from refunds or discounts lower
                                    // the bucket. Rows whose rate is not found are left out of the
                                    // summary.
                                    double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                    double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                    riassuntoIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                                }
                            } else {
                                ItemResocontoIva itemResocontoIva = riassuntoIva.get(row.getIdIva());
                                if (aliquotaIva != null) {
                                    double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                    double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                    itemResocontoIva.setImponibile(itemResocontoIva.getImponibile() + imponibile);
                                    itemResocontoIva.setIva(itemResocontoIva.getIva() + iva);
                                    riassuntoIva.put(row.getIdIva(), itemResocontoIva);
                                }
                            }
                            // This must stay after the row is printed. Discount rows and non-sale
                            // rows take their VAT label from the row just before them in the
                            // flattened list, including excluded rows. Moving this assignment
                            // earlier would make a row show its own rate instead.
                            ivaDescrizione = aliquotaIva;
                        }
                        writeTermic.writeDividerLine();
                        // The item count is printed with 3 decimals, so weighed quantities add up
                        // as well. For example, 2 pieces plus 0.5 kg prints "Item(s) 2.500".
                        writeTermic.writeText(Utils.substring("Item(s) " + String.format("%.3f", qty), dimensioneChar));
                        writeTermic.newLine();

                        double totIva = 0.0;
                        // HashMap gives no fixed order, so the VAT lines may come out in any order
                        // from one print to the next.
                        Iterator it = riassuntoIva.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry pair = (Map.Entry) it.next();
                            ItemResocontoIva itemResocontoIva = ((ItemResocontoIva) pair.getValue());
                            double imponibile = itemResocontoIva.getImponibile();
                            totIva += itemResocontoIva.getIva();

                            // The rate is looked up again from the map key only to print its
                            // percentage, which is again cast to int.
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById((Integer) pair.getKey());

                            writeTermic.writeText(
                                    String.format(allignStart(12), "Vat " + String.format("%2s", (int) aliquotaIva.getAliquota()) + " % :")
                                            + String.format("%-12s", Utils.decimalFormat(itemResocontoIva.getIva())));
                        }
                        writeTermic.writeText(
                                String.format(allignStart(12), "Total Vat Paid : ")
                                        + String.format("%-12s", Utils.decimalFormat(totIva)));
                        writeTermic.newLine();
                        // The receipt total excludes pagato, and the result is rounded half-up to
                        // 2 decimals.
                        writeTermic.writeText(
                                String.format(allignStart(12), "RECEIPT TOTAL") +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                BOLD_PARAMS);
                        // hasPagato ensures that pagato is taken from one payment only: the first,
                        // in the order cash, cards, cheques, credit, then custom payments, whose
                        // amount exceeds it. The first check has no hasPagato test because nothing
                        // can have set it yet.
                        boolean hasPagato = false;
                        if (venban.getPaga1() != 0) {
                            if (venban.getPaga1() > pagato && pagato != 0) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga2() != 0) {
                            if (venban.getPaga2() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga3() != 0) {
                            if (venban.getPaga3() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga4() != 0) {
                            if (venban.getPaga4() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                                if (payment.getImporto() > pagato && pagato != 0 && !hasPagato) {
                                    writeTermic.writeText(String.format(allignStart(12), payment.getFormaPagamento()) +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImporto(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                    hasPagato = true;
                                } else {
                                    writeTermic.writeText(String.format(allignStart(12), payment.getFormaPagamento()) +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(payment.getImporto(), 2, BigDecimal.ROUND_HALF_UP))));
                                }
                            }
                        }
                        writeTermic.newLine();
                    } else {
                        // Layout 1 prints a Spanish simplified invoice with its own labels and a
                        // VAT table. The default layout below has no VAT table.
                        if (pc.getReportEcrTermica() == 1) {
                            writeTermic.writeText("FACTURA SIMPLIFICADA", B_H_CENTER_PARAMS);
                            writeTermic.newLine();
                            writeTermic.writeDividerLine();
                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(mContext.getString(R.string.numDel, venban.getNumero(), formatData.format(dataVenban)));
                            writeTermic.writeDividerLine();

                            //stampo il numero del ticket se presente
                            if (venban.getNumeroTicket() != 0) {
                                // The ticket number is printed only when it is not 0.
                                writeTermic.writeText("TICKET : " + venban.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            //stampo la scontrino parlante se scritta
                            if (!venban.getScontrinoParlante().trim().isEmpty()) {
                                // The customer tax code is trimmed and converted to upper case
                                // using the device's default locale.
                                writeTermic.writeText("NIF-CIF: " + venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }

                            //riassunto iva
                            HashMap<Integer, ItemResocontoIva> rIva = new HashMap<>();
                            for (TreeNode<VenbanRow> node : root.toTreeList()) {
                                VenbanRow row = node.getValue();
                                long idProdotto = MobiposController.getIdProductByRowOnList(node);
                                if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                    if (row.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText("RETORNO", NO_PARAMS_CENTER);
                                        writeTermic.writeText(
                                                String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(
                                                String.format(allignStart(13), "DESCUENTO ") + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        // Weighed products are recognised only when scale codes
                                        // are enabled. The amount is price times quantity, rounded
                                        // to 2 decimals. For example, 0.350 kg at 12.00 gives
                                        // 4.20. The "kg x price" line is cut to 30 chars.
                                        if (pc.getCodiciBilancia() == 1 && prodotto.getaPeso()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                            writeTermic.writeText(Utils.substring(row.getQtyToPrint() + " kg x "
                                                    + String.format("%.2f", row.getPrezzo()), 30));
                                        } else {
                                            // The "qty x price" line is printed only for
                                            // quantities other than 1.
                                            if (row.getQty() != 1) {
                                                writeTermic.writeText(row.getQtyToPrint() + " x " + Utils.decimalFormat(row.getPrezzo()));
                                            }
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                        }

                                        // The discount amount is qty * (prezzo - prezzoScontato),
                                        // rounded to 2 decimals, with a minus sign in front. For
                                        // example, 3 * (10.00 - 8.50) prints "-4.50", next to the
                                        // discount percentage from getSconto().
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), "DESCUENTO " + Utils.decimalFormat(row.getSconto()) + " %") + " "
                                                            + String.format("%12s", "-" + Utils.decimalFormat(
                                                            Precision.round((row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP)
                                                    )));
                                        }
                                    }
                                }

                                // The Spanish summary also takes every row, including excluded,
                                // refund and discount rows. The amounts are the same as in layout
                                // 2.
                                if (!rIva.containsKey(row.getIdIva())) {
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                        double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                        rIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                                    }
                                } else {
                                    ItemResocontoIva itemResocontoIva = rIva.get(row.getIdIva());
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(row.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imponibile = Precision.round(row.getTotale() / (100 + aliquotaIva.getAliquota()) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                        double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                        itemResocontoIva.setImponibile(itemResocontoIva.getImponibile() + imponibile);
                                        itemResocontoIva.setIva(itemResocontoIva.getIva() + iva);
                                        rIva.put(row.getIdIva(), itemResocontoIva);
                                    }
                                }
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    "IVA  " +
                                            String.format(allignStart(24), "DESCRIPCION") +
                                            "      BASE    CUOTA");
                            writeTermic.writeDividerLine();

                            Iterator itS = rIva.entrySet().iterator();
                            while (itS.hasNext()) {
                                Map.Entry entry = (Map.Entry) itS.next();
                                ItemResocontoIva itemResocontoIva = ((ItemResocontoIva) entry.getValue());
                                double imponibile = itemResocontoIva.getImponibile();
                                double iva = itemResocontoIva.getIva();

                                // The first column prints the map key, which is the VAT rate id
                                // and not its percentage. The description is cut to countSub(24)
                                // characters so it stays within its column.
                                writeTermic.writeText(
                                        String.format("%3s", entry.getKey()) + "  "
                                                + String.format(allignStart(24), Utils.substring(itemResocontoIva.getDescrizioneIva(), countSub(24)))
                                                + String.format("%10s", Utils.decimalFormat(imponibile))
                                                + String.format("%9s", Utils.decimalFormat(iva))
                                );
                            }
                            writeTermic.writeDividerLine();


                            // This total also excludes pagato and is rounded half-up to 2
                            // decimals, matching the other layouts.
                            writeTermic.writeText(
                                            String.format(allignStart(12), "TOTAL (Impuestos Incl.)") +
                                                    String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                    BOLD_PARAMS);
                        } else {
                            //stampo il numero del ticket se presente
                            if (venban.getNumeroTicket() != 0) {
                                writeTermic.writeText(getString(R.string.p_02) + venban.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            //stampo la scontrino parlante se scritta
                            if (!venban.getScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText("CF-PIVA: " + venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }

                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(mContext.getString(R.string.numDel, venban.getNumero(), formatData.format(dataVenban)));
                            writeTermic.writeDividerLine();
                            for (TreeNode<VenbanRow> node : root.toTreeList()) {
                                VenbanRow row = node.getValue();
                                long idProdotto = MobiposController.getIdProductByRowOnList(node);
                                if (!dbHandler.getEscludiByProductId(idProdotto, 0)) {
                                    if (row.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText(getString(R.string.reso), NO_PARAMS_CENTER);
                                        writeTermic.writeText(
                                                String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), 29)) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else if (row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCC") || row.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(
                                                String.format(allignStart(13), getString(R.string.p_04)) + " "
                                                        + String.format("%12s", Utils.decimalFormat(row.getTotale()))
                                        );
                                    } else {
                                        Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), row.getIdListino());
                                        if (pc.getCodiciBilancia() == 1 && prodotto.getaPeso()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                            // Here the quantity is printed with a width of 7, and
                                            // the line is not truncated as it is in layout 1.
                                            writeTermic.writeText(row.getQtyToPrint(7) + " kg x " + String.format("%.2f", row.getPrezzo()));
                                        } else {
                                            if (row.getQty() != 1) {
                                                writeTermic.writeText(row.getQtyToPrint() + " x " + Utils.decimalFormat(row.getPrezzo()));
                                            }
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), Utils.substring(row.getDescrizioneProdottoEcr(), countSub(13))) + " " +
                                                            String.format("%12s", Utils.decimalFormat(Precision.round(row.getPrezzo() * row.getQty(), 2, BigDecimal.ROUND_HALF_UP)))
                                            );
                                        }
                                        if (row.getPrezzo() != row.getPrezzoScontato()) {
                                            writeTermic.writeText(
                                                    String.format(allignStart(13), getString(R.string.p_04) + Utils.decimalFormat(row.getSconto()) + " %") + " "
                                                            + String.format("%12s", "-" + Utils.decimalFormat(
                                                            Precision.round((row.getQty() * Utils.substract(row.getPrezzo(), row.getPrezzoScontato())), 2, BigDecimal.ROUND_HALF_UP)
                                                    )));
                                        }
                                    }
                                }
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.totalUpper))
                                            +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getTotale(), pagato), 2, BigDecimal.ROUND_HALF_UP))),
                                    BOLD_PARAMS
                            );
                        }
                        // This is the same payment logic as layout 2, shared by layout 1 and the
                        // default layout. The only difference is that custom payments use a
                        // 13-char label plus a space instead of a 12-char label.
                        boolean hasPagato = false;
                        if (venban.getPaga1() != 0) {
                            if (venban.getPaga1() > pagato && pagato != 0) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga1(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.contanti)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga1(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga2() != 0) {
                            if (venban.getPaga2() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga2(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.carte)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga2(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga3() != 0) {
                            if (venban.getPaga3() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga3(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.assegni)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga3(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPaga4() != 0) {
                            if (venban.getPaga4() > pagato && pagato != 0 && !hasPagato) {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(venban.getPaga4(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                hasPagato = true;
                            } else {
                                writeTermic.writeText(String.format(allignStart(12), getString(R.string.credito)) +
                                        String.format("%12s", Utils.decimalFormat(Precision.round(venban.getPaga4(), 2, BigDecimal.ROUND_HALF_UP))));
                            }
                        }
                        if (venban.getPagamentiPersonalizzati() != null) {
                            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                                if (payment.getImporto() > pagato && pagato != 0 && !hasPagato) {
                                    writeTermic.writeText(String.format(allignStart(13), payment.getFormaPagamento()) + " " +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImporto(), pagato), 2, BigDecimal.ROUND_HALF_UP))));
                                    hasPagato = true;
                                } else {
                                    writeTermic.writeText(String.format(allignStart(13), payment.getFormaPagamento()) + " " +
                                            String.format("%12s", Utils.decimalFormat(Precision.round(payment.getImporto(), 2, BigDecimal.ROUND_HALF_UP))));
                                }
                            }
                        }
                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // The terminal id zero-pads the store and till ids to 4 digits and the
                        // cashier id to 8. For example, 12, 3 and 45 give "0012-0003-00000045".
                        // Longer values are not cut.
                        writeTermic.writeText(
                                String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') +
                                        "-" +
                                        String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') +
                                        "-" +
                                        String.format("%8s", cassiere.getId()).replace(' ', '0')
                        );
                        writeTermic.newLine();
                        // Layout 2 ends its sale block before this point, so it prints neither the
                        // terminal id nor the greeting.
                        writeTermic.writeText(Utils.centerString(getString(R.string.greetings), dimensioneChar));
                    }
                    writeTermic.newLine();

                    // In detailed mode the footer and the current date are repeated after every
                    // sale, so each sale reads as a full receipt.
                    stampaPiePagina(intestazione);
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, null);
                }
            }
            // spaceEnd blank lines are fed and the paper is cut only once, after the last sale, so
            // a detailed report comes out as one strip.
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

    /**
     * Stampa la comanda di una pietanza modificata; con quantita' negativa stampa l'annullo.
     *
     * @return the termic reply packet data
     */
    public TermicReplyPacketData stampaEditPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int numeroConto, long idMovimento, long idComanda, double qta, ArrayList<Long> idVarianti, int filtroTurno) {
        String messageError;
        String message;
        TreeNode<MovimentoRisto> root;
        TreeNode<MovimentoRisto> movRisto;
        TermicReplyPacketData ris;
        boolean segueTurno;
        try {
            // This sets the account number on the caller's Tavolo object, not on a copy.
            tavolo.setnConto(numeroConto);
            boolean cashier = false;
            root = new TreeNode<>();
            movRisto = dbHandler.getMovimentBy(idMovimento);
            segueTurno = dbHandler.haveTurni(tavolo);
            createRowToPrint(movRisto, root, null, null, idVarianti, filtroTurno);
            // This check runs before connecting, so an empty selection never reaches the printer.
            if (root.isEmpty()) {
                /*NESSUN MOVIMENTO DA STAMPARE*/
                return new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }
            if (writeTermic.connection()) {
                // -1 makes the first row print a turn header whenever turns are in use, unless a
                // turn is itself -1.
                int turnoPrecedente = -1;

                writeTermic.newLine();
                /***PRINT INTESTAZIONE COMANDA*****************************************/
                if (qta > 0) {
                    String numeroComStr = "";
                    if (stpComanda.isStampaNumeroComanda()) {
                        // An idComanda of 0 is treated as having no number to show.
                        numeroComStr = (idComanda != 0 ? " " + idComanda : "");
                    }
                    writeTermic.writeText(getString(R.string.prComanda) + numeroComStr, new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));
                } else {
                    writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                }

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                /** PRINT SALA E TAVOLO */
                printInfoTavolo(null, tavolo, sala, numeroConto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                /*STAMPA OPERATORE*/
                WritePrinterParams writePrinterCameriere = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                if (writePrinterCameriere != null && operatore != null) {
                    if (operatore instanceof Cameriere)
                        writeTermic.writeText(getString(R.string.prCameriere) + operatore.getNominativo(), writePrinterCameriere);
                    else
                        writeTermic.writeText(getString(R.string.prCashier) + operatore.getNominativo(), writePrinterCameriere);
                    // The flag means an operator line was written, whether waiter or cashier. It
                    // decides the divider below.
                    cashier = true;
                }
                if (cashier) {
                    writeTermic.writeDividerLine();
                }
                /*FINE STAMPA OPERATORE*/
                /**
                 * PIETANZE E VARIANTI
                 */

                WritePrinterParams writePrinterPietanza = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                WritePrinterParams writePrinterVariante = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
                WritePrinterParams writePrinterTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
                for (TreeNode<MovimentoRisto> r : root.getChildren()) {
                    MovimentoRisto mov = r.getValue();

                    //STAMPA TURNO
                    if (segueTurno && turnoPrecedente != mov.getnTurno()) {
                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), writePrinterTurno);
                        } else
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), writePrinterTurno);
                        writeTermic.newLine();
                    }

                    // Read the stored quantity before updateQty overwrites it. It is the divisor
                    // used to scale menu items and their variants.
                    double qtaFromDatabase = mov.getQty();
                    // The sign of qta only chooses between the order and cancellation banners.
                    // Every printed quantity uses its absolute value.
                    mov.updateQty(Math.abs(qta));
                    // Only P and PR (dish with variants) and ME (menu) rows are printed. Other
                    // types print nothing but still update turnoPrecedente.
                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA
                        for (TreeNode<MovimentoRisto> p : r.getChildren()) { //STAMPA LE VARIANTI
                            // Dish variants and menu modifiers take the edited quantity as is,
                            // with no scaling.
                            p.getValue().updateQty(Math.abs(qta));
                            stampaRowWithParams(writePrinterVariante, p.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else {
                        if (mov.getTipo().equalsIgnoreCase("ME")) {
                            stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA IL MENU

                            for (TreeNode<MovimentoRisto> pietMenu : r.getChildren()) { //STAMPA LE PIETANZE DEL MENU
                                if (pietMenu.getValue().isModifierType()) {
                                    pietMenu.getValue().updateQty(Math.abs(qta));
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false);
                                } else {
                                    // Menu items scale with the edited quantity rather than taking
                                    // it directly. Per-menu amount is stored qty divided by the
                                    // menu's stored qty, then times |qta|. Example: menu stored as
                                    // 2 with an item at 4 gives 2 per menu, so editing to 3 prints
                                    // 6.
                                    pietMenu.getValue().updateQty(pietMenu.getValue().getQty() / qtaFromDatabase * Math.abs(qta));
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false); //STAMPA LA PIETANZA DEL MENU
                                    for (TreeNode<MovimentoRisto> var : pietMenu.getChildren()) { //STAMPA LE VARIANTI DELLE PIETANZE DEL MENU
                                        // Variants of a menu item scale by the menu's stored
                                        // quantity, just like their parent item.
                                        var.getValue().updateQty(var.getValue().getQty() / qtaFromDatabase * Math.abs(qta));
                                        stampaRowWithParams(writePrinterVariante, var.getValue(), stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }
                    }
                    // A header appears only when the turn changes from the previous row. A turn
                    // that comes back after another one gets a second header.
                    turnoPrecedente = mov.getnTurno();
                }

                writeTermic.writeDividerLine();
                /*DATA E NUMERO PEZZI*/
                WritePrinterParams writePrinterPezziData = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (writePrinterPezziData != null) {
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, writePrinterPezziData);
                }

                //FINE STAMPA

                writeTermic.newLine();
                if (qta < 0) {
                    // Negative quantities repeat the cancellation banner at the foot of the
                    // ticket.
                    writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                }

                writeTermic.newLine();
                // spaceEnd extra lines are fed before the paper is cut.
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();

                return new TermicReplyPacketData(0, "");
            } else {
                /*RITORNO COME KO*/
                message = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, message);
            }
        } catch (IOException e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, message);
        } catch (Exception e) {
            /*RITORNO COME KO*/
            messageError = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            ris = new TermicReplyPacketData(-2, messageError);
        } finally {
            // This runs on every exit, including the -4 early return where no connection was
            // opened. Codes returned: 0 printed, -2 unexpected exception, -3 printer unreachable
            // or IOException, -4 nothing to print.
            if (writeTermic != null) {
                writeTermic.disableConnection();
            }
        }
        // ris is assigned only in the generic catch. Every other path has already returned.
        return ris;
    }

    /**
     * Prints a cancellation ticket for one movement and its selected variants, with quantities as
     * stored. The cancellation banner appears at both top and bottom. Return codes match
     * stampaEditPietanza.
     */
    public TermicReplyPacketData stampaAnnulloPietanza(OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int numeroConto, long idMovimento, ArrayList<Long> idVarianti, int filtroTurno) {
        String message;
        TreeNode<MovimentoRisto> root;
        TreeNode<MovimentoRisto> movRisto;
        TermicReplyPacketData ris;
        boolean segueTurno;
        try {
            tavolo.setnConto(numeroConto);

            boolean cashier = false;

            root = new TreeNode<>();
            movRisto = dbHandler.getMovimentBy(idMovimento);
            segueTurno = dbHandler.haveTurni(tavolo);
            createRowToPrint(movRisto, root, null, null, idVarianti, filtroTurno);


            // Grouping happens only on the cancellation ticket and replaces root. The empty check
            // below therefore sees the grouped tree.
            if (stpComanda.isRaggruppaPietanze()) {
                root = MobiposController.raggruppaMovimentiVariantiETurno(root);
            }


            // Checked after grouping and before connecting, so nothing is opened when there is
            // nothing to print.
            if (root.isEmpty()) {
                /*NESSUN MOVIMENTO DA STAMPARE*/
                return new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }
            if (writeTermic.connection()) {
                int turnoPrecedente = -1;
                writeTermic.newLine();
                writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));

                writeTermic.newLine();
                writeTermic.writeDividerLine();

                /** PRINT SALA E TAVOLO */
                printInfoTavolo(null, tavolo, sala, numeroConto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                /*STAMPA OPERATORE*/
                WritePrinterParams writePrinterCameriere = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                if (writePrinterCameriere != null && operatore != null) {
                    if (operatore instanceof Cameriere)
                        writeTermic.writeText(getString(R.string.prCameriere) + operatore.getNominativo(), writePrinterCameriere);
                    else
                        writeTermic.writeText(getString(R.string.prCashier) + operatore.getNominativo(), writePrinterCameriere);
                    cashier = true;
                }
                if (cashier) {
                    writeTermic.writeDividerLine();
                }
                /*FINE STAMPA OPERATORE*/
                /**
                 * PIETANZE E VARIANTI
                 */
                WritePrinterParams writePrinterPietanza = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                WritePrinterParams writePrinterVariante = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
                WritePrinterParams writePrinterTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
                for (TreeNode<MovimentoRisto> r : root.getChildren()) {

                    MovimentoRisto mov = r.getValue();

                    // Same turn-header rule as the edit ticket: printed only when turns are in use
                    // and the turn differs from the previous row.
                    if (turnoPrecedente != mov.getnTurno() && segueTurno) {
                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), writePrinterTurno);
                        } else
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), writePrinterTurno);
                        writeTermic.newLine();
                    }

                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA
                        for (TreeNode<MovimentoRisto> p : r.getChildren()) { //STAMPA LE VARIANTI
                            stampaRowWithParams(writePrinterVariante, p.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else {
                        if (mov.getTipo().equalsIgnoreCase("ME")) {
                            stampaRowWithParams(writePrinterPietanza, mov, stpComanda.isStampaPrezzi()); //STAMPA IL MENU
                            for (TreeNode<MovimentoRisto> pietMenu : r.getChildren()) { //STAMPA LE PIETANZE DEL MENU
                                if (pietMenu.getValue().isModifierType()) {
                                    stampaRowWithParams(writePrinterVariante, pietMenu.getValue(), stpComanda.isStampaPrezzi(), false);
                                } else {
                                    // Here menu items use the dish style. In stampaEditPietanza
                                    // they use the variant style.
                                    stampaRowWithParams(writePrinterPietanza, pietMenu.getValue(), stpComanda.isStampaPrezzi()); //STAMPA LA PIETANZA DEL MENU
                                    for (TreeNode<MovimentoRisto> var : pietMenu.getChildren()) { //STAMPA LE VARIANTI DELLE PIETANZE DEL MENU
                                        stampaRowWithParams(writePrinterVariante, var.getValue(), stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }
                    }
                    // The optional blank line between rows exists only on the cancellation ticket.
                    if (stpComanda.isRigaVuota()) {
                        writeTermic.newLine();
                    }
                    turnoPrecedente = mov.getnTurno();
                }

                writeTermic.writeDividerLine();
                /*DATA E NUMERO PEZZI*/
                WritePrinterParams writePrinterPezziData = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (writePrinterPezziData != null) {
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, writePrinterPezziData);
                }

                writeTermic.newLine();
                writeTermic.writeText(Utils.centerString(getString(R.string.prCancelPietanza), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                //FINE STAMPA
                writeTermic.newLine();
                writeTermic.newLine(spaceEnd);
                writeTermic.cutPaper();

                return new TermicReplyPacketData(0, "");
            } else {
                /*RITORNO COME KO*/
                message = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, message);
            }
        } catch (IOException e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, message);
        } catch (Exception e) {
            /*RITORNO COME KO*/
            message = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            ris = new TermicReplyPacketData(-2, message);
        } finally {
            if (writeTermic != null) {
                writeTermic.disableConnection();
            }
        }
        // Reached only from the generic catch. Every other path returns inside the try.
        return ris;
    }

    /**
     * Prints a cancellation ticket for the given listIds and returns its outcome: 0 printed, -4
     * nothing to print, -3 printer unreachable or I/O failure, -2 any other exception.
     */
    public TermicReplyPacketData stampaAnnulloComanda(OperatoreAbstract operatoreAbstract, Tavolo ntavolo, Sala nsala, int numconto, ArrayList<Long> listIds) {
        TermicReplyPacketData trpd;
        try {
            TreeNode<MovimentoRisto> comanda;

            // Only movements already printed for this table, room and bill are read, since only
            // those can be cancelled.
            TreeNode<MovimentoRisto> listaMovimentoToPrint = dbHandler.getMovimentiRistoByTavoloAndSalaPrinted(ntavolo.getId(), nsala.getId(), numconto);
            TreeNode<MovimentoRisto> listaMovimentoFinal = new TreeNode<>();
            TreeNode<MovimentoRisto> listaMovimentoTotale = new TreeNode<>();
            // Covers are read before any output so a failing query aborts the ticket before the
            // printer is touched.
            int coperti = dbHandler.getCopertiFromTavoloAndSala(ntavolo.getId(), nsala.getId(), numconto, false);

            LinkedList<CategoriaMerceologica> categorie = new LinkedList<>();
            //Recupera i movimenti da stampare
            createRowToPrint(listaMovimentoToPrint, listaMovimentoFinal, listaMovimentoTotale, categorie, listIds, false, ntavolo.getIdZona());

            // Grouping merges equal dishes with their variants and course; without it every
            // movement gets its own row.
            if (stpComanda.isRaggruppaPietanze()) {
                comanda = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoFinal);
            } else {
                comanda = listaMovimentoFinal;
            }

            // The summary list is grouped only when a summary will actually be printed and
            // grouping is on.
            if (stpComanda.isRaggruppaPietanze() && stpComanda.isRiepilogativa()) {
                listaMovimentoTotale = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoTotale);
            }

            //Recupera i movimenti da dare come righe di stampa
            if (!comanda.isEmpty()) {

                // The emptiness check comes first, so no connection is opened when there is
                // nothing to cancel; the finally block still calls disableConnection.
                if (!this.writeTermic.connection()) { //Controlla che la stampante sia raggiungibile
                    String label = mContext.getString(R.string.p_08);
                    trpd = new TermicReplyPacketData(-3, label);
                } else {

                    // Top margin from the layout, fed before the header logo.
                    this.writeTermic.newLine(stpComanda.getSpaceStart());

                    // Alignment is switched to center only for the logo and set back to START so
                    // later rows are not centered.
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.printIcon(stpComanda.getKeyLogoIntestazione());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                    //STAMPIAMO L'INTESTAZIONE DI ANNULLO
                    this.writeTermic.newLine();
                    // The same banner is printed again as a footer, so the ticket reads as a
                    // cancellation from either end.
                    this.writeTermic.writeText(Utils.centerString(getString(R.string.prCancelComanda), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                    this.writeTermic.newLine();
                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO TAVOLO E SALA
                    printInfoTavolo(null, ntavolo, nsala, numconto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                    //STAMPIAMO ALTRE INFORMAZIONI
                    WritePrinterParams writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                    // A null layout entry means the section is turned off, so both the text and
                    // its divider are skipped.
                    if (writeParams != null) {
                        //STAMPIAMO CAMERIERE O CASSIERE con dividerline
                        if (operatoreAbstract instanceof Cameriere)
                            this.writeTermic.writeText(getString(R.string.prCameriere) + operatoreAbstract.getNominativo(), writeParams);
                        else
                            this.writeTermic.writeText(getString(R.string.prCashier) + " : " + operatoreAbstract.getNominativo(), writeParams);
                        this.writeTermic.writeDividerLine();
                    }

                    //STAMPAMO IL NUMERO DI COPERTI (SE PRESENTI)
                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                    // Zero or negative covers print nothing, as does a disabled COPERTO entry.
                    if ((coperti > 0) && (writeParams != null)) {
                        this.writeTermic.writeText(getString(R.string.numofCoperti) + coperti, writeParams);
                        this.writeTermic.writeDividerLine();
                    }

                    WritePrinterParams writeParamsPiet = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                    WritePrinterParams writeParamsVar = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);

                    // Sum of every printed row at every tree level, dishes, menus and variants
                    // alike.
                    double totale = 0.0;

                    //Cicliamo i movimenti da stampare - raggruppati o no per tipo eliminati primo livello in caso di presenza di varianti
                    for (TreeNode<MovimentoRisto> treeNode : comanda.getChildren()) {

                        MovimentoRisto tempFiglio = treeNode.getValue();

                        // Added before the type check, so a top-level row of a type other than P,
                        // PR or ME counts in the total even though it prints no row.
                        totale += tempFiglio.getTotale();

                        // P and PR rows have a single child level, always printed with the variant
                        // layout.
                        if (tempFiglio.getTipo().equalsIgnoreCase("P") || tempFiglio.getTipo().equalsIgnoreCase("PR")) {
                            //STAMPA SICURAMENTE PIETANZE NON VARIANTI
                            stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                            for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli delle pietanze
                                MovimentoRisto inner = treeNode1.getValue();
                                totale += inner.getTotale();

                                // Direct children of a dish use false as the last flag, while
                                // variants nested under a menu item use true.
                                stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                            }
                        } else if (tempFiglio.getTipo().equalsIgnoreCase("ME")) {
                            //PROCEDIAMO AL CONTROLLO DEI VARI CASI
                            stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                            for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli dei menu per scovare le varianti
                                MovimentoRisto inner = treeNode1.getValue();
                                totale += inner.getTotale();
                                // Menu children are either modifiers, printed as variants, or menu
                                // items, which are printed as dishes and may have their own
                                // variants one level deeper.
                                if (inner.isModifierType()) {
                                    stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                } else {
                                    stampaRowWithParams(writeParamsPiet, inner, stpComanda.isStampaPrezzi());
                                    for (TreeNode<MovimentoRisto> treeNode2 : treeNode1.getChildren()) { //Cicla tutti i figli delle varianti
                                        MovimentoRisto innerInner = treeNode2.getValue();
                                        totale += innerInner.getTotale();
                                        stampaRowWithParams(writeParamsVar, innerInner, stpComanda.isStampaPrezzi(), true);
                                    }
                                }
                            }
                        }

                        // The blank line follows every top-level row, including types that printed
                        // nothing.
                        if (stpComanda.isRigaVuota())
                            this.writeTermic.newLine();
                    }

                    //STAMPA RIEPILOGO
                    if (stpComanda.isRiepilogativa()) {
                        // The -1 argument is passed unchanged to stampaRiepilogo.
                        stampaRiepilogo(listaMovimentoTotale, categorie, -1);
                    }

                    this.writeTermic.writeDividerLine();

                    // The total uses double arithmetic; e.g. rows of 2.5 and 1.2 sum to 3.7 before
                    // decimalFormat.
                    if (stpComanda.isTotalePrezzi()) {
                        this.writeTermic.writeText(getString(R.string.totalUpper) + " " + String.format(spaceStart(7), Utils.decimalFormat(totale)), D_HEIGHT_PARAMS);
                        this.writeTermic.writeDividerLine();
                    }

                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                    if (writeParams != null) {
                        this.writeTermic.newLine(1);
                        stampaCurrentData(this.writeTermic, writeParams);
                    }

                    //FOOTER ANNULLO
                    this.writeTermic.newLine();
                    this.writeTermic.writeText(Utils.centerString(getString(R.string.prCancelComanda), dimensioneChar), new WritePrinterParams(true, true, false, false, true, WritePrinterParams.Alignment.CENTER));
                    this.writeTermic.newLine();

                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.printIcon(stpComanda.getKeyLogoPiePagina());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                    // Feeds the device margin plus the layout margin before cutting.
                    this.writeTermic.newLine(spaceEnd + stpComanda.getSpaceEnd());

                    //Taglia CARTA
                    this.writeTermic.cutPaper();

                    // 0 marks success; the message is empty only in this case.
                    trpd = new TermicReplyPacketData(0, "");
                }

            } else {
                // -4 means no movement matched, and the printer was never contacted.
                String label = getString(R.string.noMovToPrint);
                trpd = new TermicReplyPacketData(-4, label);
            }
        } catch (IOException ex) {
            // IOException must be caught before Exception, being its subclass; in the other order
            // the code would not compile.
            String label = mContext.getString(R.string.p_08);
            trpd = new TermicReplyPacketData(-3, label);
        } catch (Exception ex) {
            String label = mContext.getString(R.string.errorExceptionMsg, ex.getMessage());
            trpd = new TermicReplyPacketData(-2, label);
        } finally {
            // Runs on every path, including when connection() failed or was never attempted.
            this.writeTermic.disableConnection();
        }
        return trpd;
    }

    /**
     * Prints a course-start ticket; modalita is passed to createRowToPrint to pick the rows.
     * Return codes match stampaAnnulloComanda. No total is computed here.
     */
    public TermicReplyPacketData stampaTurno(OperatoreAbstract operatoreAbstract, Tavolo ntavolo, Sala nsala, int numconto, int numTurno, ArrayList<Long> listIds, int modalita) {
        TermicReplyPacketData trpd;
        try {
            TreeNode<MovimentoRisto> listaMovimentoFinal = new TreeNode<>();
            TreeNode<MovimentoRisto> listaMovimentoTotale = new TreeNode<>();
            LinkedList<CategoriaMerceologica> categorie = new LinkedList<>();
            // Only movements of course numTurno are read.
            TreeNode<MovimentoRisto> listaMovimentoToPrint = dbHandler.getMovimentiRistoByTavoloAndSalaPrinted(ntavolo.getId(), nsala.getId(), numconto, numTurno);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(ntavolo.getId(), nsala.getId(), numconto, false);

            //Recupera i movimenti da stampare
            createRowToPrint(listaMovimentoToPrint, listaMovimentoFinal, listaMovimentoTotale, categorie, listIds, modalita);

            TreeNode<MovimentoRisto> comanda;

            // Same grouping rule as the cancellation ticket.
            if (stpComanda.isRaggruppaPietanze()) {
                comanda = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoFinal);
            } else {
                comanda = listaMovimentoFinal;
            }

            // The summary list is grouped according to stpComanda.isRiepilogativa, while whether
            // it is printed depends on pv.getStpTurnoRiepilogo.
            if (stpComanda.isRaggruppaPietanze() && stpComanda.isRiepilogativa()) {
                listaMovimentoTotale = MobiposController.raggruppaMovimentiVariantiETurno(listaMovimentoTotale);
            }

            //Recupera i movimenti da dare come righe di stampa
            if (!comanda.isEmpty()) {

                if (!this.writeTermic.connection()) { //Controlla che la stampante sia raggiungibile
                    String label = this.mContext.getString(R.string.p_08);
                    trpd = new TermicReplyPacketData(-3, label);
                } else {

                    this.writeTermic.newLine();

                    this.writeTermic.writeDividerLine();

                    this.writeTermic.writeText(stpComanda.getDescrizione(), new WritePrinterParams(true, true, true, WritePrinterParams.Alignment.CENTER));

                    // The next line shows the course: numTurno 0 uses the register's
                    // immediate-course text, any other number the shop's text plus the number,
                    // e.g. course 2 gives that text followed by " 2".
                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO IL NUMERO DEL TURNO
                    this.writeTermic.writeText(getString(R.string.prInizio) + " " + ((numTurno == 0) ? pc.getDescrizioneTurnoImmediato() : pv.getDescrizioneSegueTurnoComanda() + " " + numTurno), B_H_CENTER_PARAMS);
                    this.writeTermic.newLine();

                    this.writeTermic.writeDividerLine();

                    //STAMPIAMO TAVOLO E SALA
                    printInfoTavolo(null, ntavolo, nsala, numconto, 0, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                    //STAMPIAMO ALTRE INFORMAZIONI
                    WritePrinterParams writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                    // A null operator is allowed here and simply omits the operator line.
                    if ((operatoreAbstract != null) && (writeParams != null)) {
                        //SE OPERATORE !NULL STAMPIAMO CAMERIERE O CASSIERE
                        if (operatoreAbstract instanceof Cameriere)
                            this.writeTermic.writeText(getString(R.string.prCameriere) + operatoreAbstract.getNominativo(), writeParams);
                        else
                            this.writeTermic.writeText(getString(R.string.prCashier) + operatoreAbstract.getNominativo(), writeParams);
                    }

                    //STAMPAMO IL NUMERO DI COPERTI (SE PRESENTI)
                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                    if ((coperti > 0) && (writeParams != null)) {
                        this.writeTermic.writeText(getString(R.string.numofCoperti) + coperti, writeParams);
                    }

                    // When the shop prints course tickets without content, the header alone is
                    // printed, with no dish rows and no summary.
                    if (!pv.getStampaTurnoNoContenuto()) {
                        this.writeTermic.writeDividerLine();

                        WritePrinterParams writeParamsPiet = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                        WritePrinterParams writeParamsVar = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);

                        //Cicliamo i movimenti da stampare - raggruppati o no per tipo eliminati primo livello in caso di presenza di varianti
                        for (TreeNode<MovimentoRisto> treeNode : comanda.getChildren()) {

                            MovimentoRisto tempFiglio = treeNode.getValue();
                            // Same tree walk as the cancellation ticket, without summing totals.
                            if (tempFiglio.getTipo().equalsIgnoreCase("P") || tempFiglio.getTipo().equalsIgnoreCase("PR")) {
                                //STAMPA SICURAMENTE PIETANZE NON VARIANTI
                                stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli delle pietanze
                                    MovimentoRisto inner = treeNode1.getValue();
                                    stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                }
                            } else if (tempFiglio.getTipo().equalsIgnoreCase("ME")) {
                                //PROCEDIAMO AL CONTROLLO DEI VARI CASI
                                stampaRowWithParams(writeParamsPiet, tempFiglio, stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> treeNode1 : treeNode.getChildren()) { //Cicla tutti i figli dei menu per scovare le varianti
                                    MovimentoRisto inner = treeNode1.getValue();
                                    if (inner.isModifierType()) {
                                        stampaRowWithParams(writeParamsVar, inner, stpComanda.isStampaPrezzi(), false);
                                    } else {
                                        stampaRowWithParams(writeParamsPiet, inner, stpComanda.isStampaPrezzi());
                                        for (TreeNode<MovimentoRisto> treeNode2 : treeNode1.getChildren()) { //Cicla tutti i figli delle varianti
                                            MovimentoRisto innerInner = treeNode2.getValue();
                                            stampaRowWithParams(writeParamsVar, innerInner, stpComanda.isStampaPrezzi(), true);
                                        }
                                    }
                                }
                            }

                            if (stpComanda.isRigaVuota())
                                this.writeTermic.newLine();
                        }

                        //STAMPA RIEPILOGO
                        if ((pv.getStpTurnoRiepilogo()) && (!listaMovimentoTotale.isEmpty())) {
                            // An empty summary list prints no summary block even when the shop
                            // asks for one.
                            stampaRiepilogo(listaMovimentoTotale, categorie, -1);
                        }
                    }

                    this.writeTermic.writeDividerLine();

                    writeParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                    if (writeParams != null) {
                        this.writeTermic.newLine();
                        stampaCurrentData(this.writeTermic, writeParams);
                    }
                    // Only the device margin is fed here, without the layout's own end margin.
                    this.writeTermic.newLine(spaceEnd);

                    //Taglia CARTA
                    this.writeTermic.cutPaper(stpComanda.isBeep());

                    // 0 marks success.
                    trpd = new TermicReplyPacketData(0, "");
                }

            } else {
                String label = getString(R.string.noMovToPrint);
                trpd = new TermicReplyPacketData(-4, label);
            }
        } catch (IOException ex) {
            String label = mContext.getString(R.string.p_08);
            trpd = new TermicReplyPacketData(-3, label);
        } catch (Exception ex) {
            String label = mContext.getString(R.string.errorExceptionMsg, ex.getMessage());
            trpd = new TermicReplyPacketData(-2, label);
        } finally {
            // Runs on every path, whatever the outcome above.
            if (this.writeTermic != null)
                this.writeTermic.disableConnection();
        }
        return trpd;
    }

    /**
     * Prints a table-move ticket. Nothing is returned; any exception is only logged, so the caller
     * never learns of a failure.
     */
    public void spostaTavoloTallon(OperatoreAbstract op, Tavolo oldTavolo, Tavolo newTavolo, int numConto) {
        try {
            if (!this.writeTermic.connection())
                this.writeTermic.newLine();

            this.writeTermic.writeDividerLine();
            this.writeTermic.writeText(getString(R.string.prComanda), B_H_CENTER_PARAMS);
            this.writeTermic.writeText(stpComanda.getDescrizione(), B_H_CENTER_PARAMS);
            this.writeTermic.writeDividerLine();

            this.writeTermic.writeText(getString(R.string.prSpostaTavolo), NO_PARAMS_CENTER);
            this.writeTermic.writeDividerLine();
            // A null old table means the order came from the counter, so no room or table is
            // printed for the source.
            if (oldTavolo == null) {
                this.writeTermic.writeText(getString(R.string.prFromBanco));
            } else {
                this.writeTermic.writeText(getString(R.string.prFromSala) + dbHandler.getSalaById(oldTavolo.getIdSala()).getDescrizione());
                this.writeTermic.writeText(getString(R.string.prFromTable) + oldTavolo.getDescrizionePrint());
            }
            // The bill number is printed only for bills after the first.
            if (numConto > 1)
                this.writeTermic.writeText(getString(R.string.prFromConto) + numConto);
            this.writeTermic.newLine();
            this.writeTermic.writeText(getString(R.string.prToSala) + dbHandler.getSalaById(newTavolo.getIdSala()).getDescrizione());
            this.writeTermic.writeText(getString(R.string.prToTavolo) + newTavolo.getDescrizionePrint());
            this.writeTermic.writeDividerLine();
            this.writeTermic.newLine();
            if (op instanceof Cameriere)
                this.writeTermic.writeText(getString(R.string.prCameriere) + op.getNominativo());
            else
                this.writeTermic.writeText(getString(R.string.prCashier) + op.getNominativo());

            // Null params make stampaCurrentData use its own default style.
            stampaCurrentData(this.writeTermic, null);

            this.writeTermic.newLine(spaceEnd);
            this.writeTermic.cutPaper(stpComanda.getBeep());
        } catch (Exception e) {
            // Every exception, I/O included, ends here after printing its stack trace.
            e.printStackTrace();
        } finally {
            // The connection is released on every path.
            this.writeTermic.disableConnection();
        }
    }

    /**
     * Overload that passes an empty PreparazioneCode list, so the call carries no preparation
     * queues.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract operatoreAbstract, TreeNode<MovimentoRisto> listaMovimento, Tavolo ntavolo, Sala nsala, int numconto, long coperti, long idPrenotazione, CloudOrdini cloudOrdini, boolean isVisualizza, ArrayList<Long> listIds) {
        return stampaComanda(operatoreAbstract, listaMovimento, ntavolo, nsala, numconto, coperti, idPrenotazione, cloudOrdini, new ArrayList<PreparazioneCode>(), isVisualizza, listIds);
    }

    /**
     * Return codes are 0 for printed, -4 for nothing to print, -3 for a failed connection or I/O
     * error, and -2 for any other exception. The finally block calls disableConnection on every
     * path, including the early -4 return where connection() was never attempted.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, TreeNode<MovimentoRisto> res, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            CloudOrdini co, ArrayList<PreparazioneCode> elencoCodici, boolean forceCodeOfTavolo,
            ArrayList<Long> turniAnalizzati) {
        Intestazione hs = null; //intestazione della comanda
        TreeNode<MovimentoRisto> movimenti; //movimenti da stampare normali
        TreeNode<MovimentoRisto> movimentiF; //movimenti da stampare per la riepilogativa
        LinkedList<CategoriaMerceologica> catMerc; //categorie da stampare
        TermicReplyPacketData reply;
        int copie;
        int turnoPrec = -1;
        double qtyPezziGlob = 0L;
        double totalePrezzi = 0;
        int coperti;
        WritePrinterParams paramDataEPezzi, paramTurno, paramOperatori, paramCoperto, paramVarianti, paramPietanze;
        double qty;
        boolean firstTurno;

        try {
            firstTurno = dbHandler.haveTurni(t);
            movimenti = new TreeNode<>();
            catMerc = new LinkedList<>();
            movimentiF = new TreeNode<>();
            copie = 1;

            // This fills movimenti (ticket rows), movimentiF (summary rows) and catMerc from res.
            // It must run before grouping and before the empty check.
            createRowToPrint(res, movimenti, movimentiF, catMerc, turniAnalizzati, t.getIdZona());

            coperti = dbHandler.getCopertiFromTavoloAndSala(t.getId(), s.getId(), turnoType, false); //numero di coperti

            if (stpComanda.isRaggruppaPietanze())
                movimenti = MobiposController.raggruppaMovimentiVariantiETurno(movimenti);

            // The summary tree is grouped only when summaries are enabled, since otherwise it is
            // never printed.
            if (stpComanda.isRiepilogativa() && stpComanda.isRaggruppaPietanze())
                movimentiF = MobiposController.raggruppaMovimentiVariantiETurno(movimentiF);

            // The course count is taken after grouping and is passed to the overall summary.
            int totalTurni = MobiposController.countTurniByTurni(movimentiF);

            // This check comes before connection(), so an empty ticket never opens the printer.
            if (movimenti.isEmpty()) {
                return new TermicReplyPacketData(-4,getString(R.string.noMovToPrint));
            }

            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }

            paramTurno = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.TURNO);
            paramVarianti = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);
            paramPietanze = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
            // copie starts at 1, so a configured copy count of 0 or less prints nothing and still
            // returns 0. Each pass prints the whole ticket, from header to cut.
            while (copie <= stpComanda.getCopie()) {
                // stampiamo lo spaziatore
                writeTermic.newLine(stpComanda.getSpaceStart());
                // stampa dell'intestazione
                writeTermic.setAllignament(Alignment.CENTER);
                writeTermic.printIcon(stpComanda.getKeyLogoIntestazione());
                writeTermic.setAllignament(Alignment.START);
                writeTermic.newLine();
                // The header is read again for each copy. A missing header skips all five rows,
                // and rows that are blank after trimming are left out.
                hs = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 0);
                if (hs != null) {
                    if (!hs.getRow1().trim().isEmpty())
                        writeTermic.writeText(hs.getRow1().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow2().trim().isEmpty())
                        writeTermic.writeText(hs.getRow2().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow3().trim().isEmpty())
                        writeTermic.writeText(hs.getRow3().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow4().trim().isEmpty())
                        writeTermic.writeText(hs.getRow4().trim(), NO_PARAMS_CENTER);
                    if (!hs.getRow5().trim().isEmpty())
                        writeTermic.writeText(hs.getRow5().trim(), NO_PARAMS_CENTER);
                }

                // stampiamo il numero della comanda
                if (!stpComanda.isStampaNumeroComanda())
                    nExit = 0;

                // A forced table code replaces the order title entirely, and in that case no order
                // number is printed.
                if (forceCodeOfTavolo) {
                    writeTermic.writeText(getString(R.string.f14).toUpperCase(Locale.ROOT), new WritePrinterParams(true, true, true, Alignment.CENTER));
                } else {
                    writeTermic.writeText(getString(R.string.prComanda) + ((nExit != 0) ? " " + nExit : ""), new WritePrinterParams(true, true, true, Alignment.CENTER));
                }

                writeTermic.writeText(stpComanda.getDescrizione(), new WritePrinterParams(true, true, true, Alignment.CENTER));
                writeTermic.writeDividerLine();
                printInfoTavolo(co, t, s, turnoType, nCopyRoom, stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV));

                // stampa dettagli operatori
                paramOperatori = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);
                // A null layout param means this section is switched off in the layout. The same
                // rule applies to the covers and the date/pieces block.
                if (o != null && paramOperatori != null) {
                    if (o instanceof Cameriere) {
                        writeTermic.writeText(getString(R.string.prCameriere) + o.getNominativo(), paramOperatori);
                    } else {
                        writeTermic.writeText(getString(R.string.prCashier) + o.getNominativo(), paramOperatori);
                    }
                    writeTermic.writeDividerLine();
                }

                // stampiamo il numero dei coperti
                paramCoperto = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);
                // The covers line is skipped when there are no covers.
                if (coperti > 0 && paramCoperto != null) {
                    writeTermic.writeText(getString(R.string.numofCoperti) + coperti, paramCoperto);
                    writeTermic.writeDividerLine();
                }

                // Rows of type "ME" are counted once per id in the totals and piece count, but
                // printed every time they appear. The id is narrowed to int for the key. The map
                // is rebuilt for each copy.
                SparseBooleanArray idStampati = new SparseBooleanArray();
                SparseBooleanArray riepilogoStampato = new SparseBooleanArray();
                // stampa movimenti ordine
                for (TreeNode<MovimentoRisto> m : movimenti.getChildren()) {
                    MovimentoRisto mov = m.getValue();
                    // Course headers appear only when the table has courses (firstTurno). Course 0
                    // uses the cash point's immediate description; the others use the shop's
                    // follow-up text plus the course number.
                    if (turnoPrec != mov.getnTurno() && firstTurno) {
                        // turnoPrec >= 0 keeps an end-of-course summary from printing before any
                        // course has been seen.
                        if (stpComanda.isRiepilogativa() && turnoPrec >= 0 && stpComanda.getReportTurnoOrdinal() == StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal()) {
                            stampaRiepilogo(movimentiF, catMerc, turnoPrec);
                            riepilogoStampato.put(turnoPrec, false);
                        }

                        writeTermic.newLine();
                        if (mov.getnTurno() == 0) {
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), paramTurno);
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mov.getnTurno(), paramTurno);
                        }
                        writeTermic.newLine();
                    }

                    // For "P" and "PR" rows, only the parent quantity counts as pieces. The
                    // children are variants whose totals are added to the price but not to the
                    // piece count.
                    if (mov.getTipo().equalsIgnoreCase("P") || mov.getTipo().equalsIgnoreCase("PR")) {
                        qty = mov.getQty();
                        totalePrezzi += mov.getTotale();
                        qtyPezziGlob += qty;
                        stampaRowWithParams(paramPietanze, mov, stpComanda.isStampaPrezzi());

                        for (TreeNode<MovimentoRisto> child : m.getChildren()) {
                            totalePrezzi += child.getValue().getTotale();
                            stampaRowWithParams(paramVarianti, child.getValue(), stpComanda.isStampaPrezzi(), false);
                        }
                    } else if (mov.getTipo().equalsIgnoreCase("ME")) {
                        if (!idStampati.get((int) mov.getId(), false)) {
                            qty = mov.getQty();
                            totalePrezzi += mov.getTotale();
                            qtyPezziGlob += qty;
                            idStampati.put((int) mov.getId(), true);
                        }

                        stampaRowWithParams(paramPietanze, mov, stpComanda.isStampaPrezzi());

                        // A menu child is either a modifier, printed as a variant, or a component
                        // dish. A component's quantity joins the piece count unless it is a mix
                        // row. Its own children are variants, printed with the last flag set to
                        // true.
                        for (TreeNode<MovimentoRisto> childP : m.getChildren()) {
                            totalePrezzi += childP.getValue().getTotale();
                            if (childP.getValue().isModifierType()) {
                                stampaRowWithParams(paramVarianti, childP.getValue(), stpComanda.isStampaPrezzi(), false);
                            } else {
                                if (!childP.getValue().isRowMix())
                                    qtyPezziGlob += childP.getValue().getQty(); //aggiorna il numero di pezzi
                                stampaRowWithParams(paramPietanze, childP.getValue(), stpComanda.isStampaPrezzi());
                                for (TreeNode<MovimentoRisto> child : childP.getChildren()) {
                                    totalePrezzi += child.getValue().getTotale();
                                    stampaRowWithParams(paramVarianti, child.getValue(), stpComanda.isStampaPrezzi(), true);
                                }
                            }
                        }
                    }

                    if (stpComanda.isRigaVuota()) {
                        writeTermic.newLine();
                    }
                    turnoPrec = mov.getnTurno();
                }

                // With A_FINE_TURNO, the loop only prints a course summary when the course
                // changes, so the last course's summary is printed here. Lower report ordinals
                // print one overall summary (course -1) instead. Higher ordinals print no summary
                // here.
                if (stpComanda.isRiepilogativa()) {
                    if (stpComanda.getReportTurnoOrdinal() == StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal()) {
                        stampaRiepilogo(movimentiF, catMerc, turnoPrec);
                        riepilogoStampato.put(turnoPrec, false);
                    }

                    if (stpComanda.getReportTurnoOrdinal() < StpComanda.TypeReportTurno.A_FINE_TURNO.ordinal())
                        stampaRiepilogo(movimentiF, catMerc, -1, firstTurno, riepilogoStampato, totalTurni);
                }

                writeTermic.writeDividerLine();
                if (stpComanda.isTotalePrezzi()) {
                    // The label is followed by the total right-aligned in 12 columns, so the line
                    // is 24 characters wide.
                    writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totalePrezzi)), D_HEIGHT_PARAMS);
                    writeTermic.writeDividerLine();
                }

                if (elencoCodici != null && !elencoCodici.isEmpty()) {
                    writeTermic.newLine();
                    writeTermic.writeText("Code", new WritePrinterParams(true, Alignment.CENTER));
                    for (PreparazioneCode pc : elencoCodici) {
                        // The loop variable pc hides the cash point field inside this loop.
                        // Descriptions are cut to 35 characters.
                        writeTermic.writeText(Utils.substring(pc.getDescrizione().trim(), 35) + " : " + pc.getNumerazione(), BOLD_PARAMS);
                    }
                }

                writeTermic.newLine();
                paramDataEPezzi = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);
                if (paramDataEPezzi != null) {
                    // The singular/plural word is chosen on the truncated count, so 1.5 pieces
                    // takes the singular word. Whole counts print without decimals; any fraction
                    // goes through threeDecimalFormat.
                    String pezzi = " " + getString(((int) qtyPezziGlob == 1) ? R.string.pezzoLower : R.string.pezziLower);
                    if (qtyPezziGlob % 1 == 0)
                        pezzi = ((int) qtyPezziGlob) + pezzi;
                    else
                        pezzi = Utils.threeDecimalFormat(qtyPezziGlob) + pezzi;
                    writeTermic.writeText(pezzi, paramDataEPezzi);
                    writeTermic.newLine();
                    stampaCurrentData(writeTermic, paramDataEPezzi);
                }

                writeTermic.setAllignament(Alignment.CENTER);
                writeTermic.printIcon(stpComanda.getKeyLogoPiePagina());
                writeTermic.setAllignament(Alignment.START);

                // The bottom feed adds the printer's own spaceEnd to the layout's value. The paper
                // is cut once per copy.
                writeTermic.newLine(spaceEnd + stpComanda.getSpaceEnd());
                writeTermic.cutPaper(stpComanda.getBeep());

                copie++;
            }
            reply = new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            // An I/O error while writing reports the same code and message as a failed connection.
            reply = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            reply = new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // disabilitiamo la connessione
            writeTermic.disableConnection();
        }
        return reply;
    }

    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            boolean rePrint, CloudOrdini co, boolean forceTavolo, ArrayList<Long> turniAnalizzati) {
        TreeNode<MovimentoRisto> dbMov = dbHandler.getMovimentiRistoByTavoloAndSalaToPrint(t.getId(), s.getId(), turnoType, rePrint);
        return stampaComanda(o, dbMov, t, s, turnoType, nCopyRoom, nExit, co, forceTavolo, turniAnalizzati);
    }

    /**
     * This overload reads the movements for the table, room and course type from the database;
     * rePrint is passed through to that query.
     */
    public TermicReplyPacketData stampaComanda(OperatoreAbstract o, Tavolo t, Sala s, int turnoType, long nCopyRoom, long nExit,
            boolean rePrint, CloudOrdini co, ArrayList<PreparazioneCode> elencoCodici, boolean forceTavolo, ArrayList<Long> turniAnalizzati) {
        return stampaComanda(o, dbHandler.getMovimentiRistoByTavoloAndSalaToPrint(t.getId(), s.getId(), turnoType, rePrint), t, s, turnoType, nCopyRoom, nExit, co, elencoCodici, forceTavolo, turniAnalizzati);
    }

    // creazione delle righe da stampare
    private void createRowToPrint(final TreeNode<MovimentoRisto> res, TreeNode<MovimentoRisto> movimenti, TreeNode<MovimentoRisto> movimentiF, LinkedList<CategoriaMerceologica> catMerc, ArrayList<Long> turniAnalizzati, int idZona) {
        createRowToPrint(res, movimenti, movimentiF, catMerc, turniAnalizzati, true, idZona);
    }

    @SuppressWarnings("unchecked")
    private void createRowToPrint(TreeNode<MovimentoRisto> radice, TreeNode<MovimentoRisto> stampaNodo,
                                  TreeNode<MovimentoRisto> riepilogoNodo, LinkedList<CategoriaMerceologica> categorie,
                                  ArrayList<Long> idsStampabili, boolean bForceAll, int turno) {
        TreeNode<MovimentoRisto> sourceNode;
        if(radice.getValue() == null){
            sourceNode = radice;
        } else {
            sourceNode = new TreeNode<>(radice);
        }
        for (TreeNode<MovimentoRisto> movimento : sourceNode.getChildren()) {
            // Only ME is handled in this branch, so a type that is not P, PR or ME reaches neither
            // stampaNodo nor riepilogoNodo.
            if (!movimento.getValue().getTipo().equalsIgnoreCase("P") && !movimento.getValue().getTipo().equalsIgnoreCase("PR")) {//ciclo i prodotti del menù
                if (movimento.getValue().getTipo().equalsIgnoreCase("ME")) {
                    // Separate nodes for the print side and the summary side, so the same menu can
                    // contribute products to both.
                    TreeNode<MovimentoRisto> nodo = new TreeNode<>(new MovimentoRisto(movimento.getValue()), null);
                    TreeNode<MovimentoRisto> nodoRiepilogoMenu = new TreeNode<>(new MovimentoRisto(movimento.getValue()), null);
                    for (TreeNode<MovimentoRisto> prodotto : movimento.getChildren()) {
                        // Modifiers always take the else branch and so always follow the printed
                        // side of the menu.
                        if (!prodotto.getValue().isModifierType() && !dbHandler.canPrintProduct(prodotto.getValue().getIdProdotto(), stpComanda.getId(), idsStampabili, turno)) {//prodotto del menu non stampabile: eventuale riepilogo
                            if (riepilogoNodo != null && stpComanda.isRiepilogativa() && (prodotto.getValue().isModifierType() || dbHandler.canPrintRiepilogoProduct(prodotto.getValue().getIdProdotto(), stpComanda.getId()))) {
                                // When the product turn differs from the current group, the group
                                // is flushed and a new one starts with that turn. If turns
                                // alternate, for example 1, 2, 1, one menu yields three groups.
                                if (prodotto.getValue().getnTurno() != nodoRiepilogoMenu.getValue().getnTurno()) {
                                    if (!nodoRiepilogoMenu.getChildren().isEmpty()) {
                                        // A group holding only modifiers is dropped.
                                        if (nodoRiepilogoMenu.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())) {
                                            nodoRiepilogoMenu.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                            riepilogoNodo.addChild(nodoRiepilogoMenu);
                                        }
                                    }
                                    MovimentoRisto mr = new MovimentoRisto(movimento.getValue());
                                    mr.setnTurno(prodotto.getValue().getnTurno());
                                    nodoRiepilogoMenu = new TreeNode<>(mr, null);
                                }
                                // The product node itself is attached, not a copy, so its modifier
                                // children come along.
                                nodoRiepilogoMenu.addChild(prodotto);
                                //Aggiunta / modifica categoria merceologica
                                if (categorie != null && stpComanda.getTipoRiepilogo() == 1 && prodotto.getValue().getIdProdotto() != 0) {
                                    CategoriaMerceologica cm = dbHandler.getCategoriaMerceologicaByMov(prodotto.getValue());
                                    if(cm != null) {
                                        CategoriaMerceologica cmCompare = categorie.stream().filter(res -> cm.getId() == res.getId() && res.getTurno() == cm.getTurno()).findFirst().orElse(null);
                                        if (cmCompare != null) {
                                            cmCompare.increaseQty(cm.getQty());
                                        } else {
                                            categorie.add(cm);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Printed menu products are split by turn only when bForceAll is set.
                            // Otherwise they all stay in one node under the menu turn.
                            if(bForceAll && prodotto.getValue().getnTurno() != nodo.getValue().getnTurno()){
                                if(!nodo.getChildren().isEmpty()){
                                    if(nodo.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())){
                                        nodo.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                        stampaNodo.addChild(nodo);
                                    }
                                }
                                MovimentoRisto mr = new MovimentoRisto(movimento.getValue());
                                mr.setnTurno(prodotto.getValue().getnTurno());
                                nodo = new TreeNode<>(mr, null);
                            }
                            nodo.addChild(prodotto);
                        }
                    }
                    // Flushes the last open groups, which the loop only closes on a turn change.
                    if(!nodo.getChildren().isEmpty()){
                        if(nodo.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())){
                            nodo.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                            stampaNodo.addChild(nodo);
                        }
                    }
                    if (riepilogoNodo != null) {
                        if (!nodoRiepilogoMenu.getChildren().isEmpty()) {
                            if (nodoRiepilogoMenu.getChildren().stream().anyMatch(movimentoRistoTreeNode -> !movimentoRistoTreeNode.getValue().isModifierType())) {
                                nodoRiepilogoMenu.getChildren().sort(new MovimentoRisto.TipoTreeComparator());
                                riepilogoNodo.addChild(nodoRiepilogoMenu);
                            }
                        }
                    }
                }
            } else {
                if (dbHandler.canPrintProduct(movimento.getValue().getIdProdotto(), stpComanda.getId(), idsStampabili, turno)) {
                    // Adds the same node, shared with the source tree.
                    stampaNodo.addChild(movimento);//Prodotti stampabili
                } else if (riepilogoNodo != null && stpComanda.isRiepilogativa() && dbHandler.canPrintRiepilogoProduct(movimento.getValue().getIdProdotto(), stpComanda.getId())) {
                    riepilogoNodo.addChild(movimento);
                    if (categorie != null && stpComanda.getTipoRiepilogo() == 1 && movimento.getValue().getIdProdotto() != 0) {
                        CategoriaMerceologica cm = dbHandler.getCategoriaMerceologicaByMov(movimento.getValue());
                        if(cm != null) {
                            CategoriaMerceologica cmCompare = categorie.stream().filter(res -> cm.getId() == res.getId() && res.getTurno() == cm.getTurno()).findFirst().orElse(null);
                            if (cmCompare != null) {
                                cmCompare.increaseQty(cm.getQty());
                            } else {
                                categorie.add(cm);
                            }
                        }
                    }
                }
            }
        }

        // The turn headings in stampaRiepilogo are written whenever the turn differs from the
        // previous entry, so entries must be grouped by turn or a heading repeats.
        stampaNodo.getChildren().sort(new MovimentoRisto.TurnoTreeComparator());
        if(riepilogoNodo != null) riepilogoNodo.getChildren().sort(new MovimentoRisto.TurnoTreeComparator());
        if(categorie != null) categorie.sort(new CategoriaMerceologica.TurnoComparator());
    }

    private void stampaRiepilogo(TreeNode<MovimentoRisto> nodoRiepilogo, LinkedList<CategoriaMerceologica> categorie, int turno) throws Exception{
        // An empty array with -1 never matches the size check, and a missing key reads as true, so
        // every turn is allowed.
        stampaRiepilogo(nodoRiepilogo, categorie, turno, false, new SparseBooleanArray(), -1);
    }

    private void stampaRiepilogo(TreeNode<MovimentoRisto> nodoRiepilogo, LinkedList<CategoriaMerceologica> categorie,
                                 int turno, boolean bForceAll, SparseBooleanArray bTurnoRiepilogo, int iNElements) throws Exception{
        // A null categorie suppresses the summary even for summary type 0, which reads only the
        // tree.
        if(nodoRiepilogo == null || categorie == null || (bTurnoRiepilogo.size() == iNElements) || (nodoRiepilogo.isEmpty() && categorie.isEmpty()))
            return;
        int lastTurno = -1;
        // turno -1 means all turns. The title is printed only in that case.
        if (turno == -1) {
            writeTermic.writeText(getString(R.string.prRiepilogo), B_H_CENTER_PARAMS);
            writeTermic.writeDividerLine();
        }
        // Type 0 prints movement lines from the tree. Any other value prints categories, which
        // createRowToPrint fills only for type 1.
        if(stpComanda.getTipoRiepilogo() == 0){
            if(!nodoRiepilogo.isEmpty()) {
                writeTermic.newLine();
                for (TreeNode<MovimentoRisto> movimento : nodoRiepilogo.getChildren()) {//scorro il primo livello dei movimenti
                    MovimentoRisto mr = movimento.getValue();
                    // With a given turn, other turns and turns mapped to false in bTurnoRiepilogo
                    // are skipped.
                    if (turno != -1 && (turno != mr.getnTurno() || !bTurnoRiepilogo.get(mr.getnTurno(), true)))//Con turno indicato considero solo quel turno
                        continue;
                    // Turn 0 gets its own heading text. Other turns get a text followed by the
                    // number, for example turn 2 gives the text plus " 2".
                    if(turno == -1 && bForceAll && lastTurno != mr.getnTurno()){
                        if(mr.getnTurno() == 0){
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mr.getnTurno(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        }
                        lastTurno = mr.getnTurno();
                    }
                    if (mr.getTipo().equalsIgnoreCase("P") || mr.getTipo().equalsIgnoreCase("PR")) {
                        //Altri prodotti stampabili
                        writeTermic.writeText(String.format("%3s", "") + printMovimentoStart(mr, true), NO_PARAMS);
                        for (TreeNode<MovimentoRisto> modifier : movimento.getChildren()) {
                            writeTermic.writeText(String.format("%4s", "") + modifier.getValue().getDescrizioneProdotto());
                        }
                    } else if (mr.getTipo().equalsIgnoreCase("ME")) {
                        writeTermic.writeText(String.format("%3s", "") + printMovimentoStart(mr, true), NO_PARAMS);
                        for (TreeNode<MovimentoRisto> prodotto : movimento.getChildren()) {
                            if (prodotto.getValue().isModifierType()) {
                                writeTermic.writeText(String.format("%4s", "") + prodotto.getValue().getDescrizioneProdotto());
                            } else {
                                writeTermic.writeText(String.format("%4s", "") + printMovimentoStart(prodotto.getValue(), true), NO_PARAMS);
                                for (TreeNode<MovimentoRisto> modifier : prodotto.getChildren()) {
                                    writeTermic.writeText(String.format("%6s", "") + modifier.getValue().getDescrizioneProdotto());
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if(!categorie.isEmpty()){
                writeTermic.newLine();
                for (CategoriaMerceologica mr : categorie) {
                    // This branch ignores bTurnoRiepilogo.
                    if ((turno != -1 && turno != mr.getTurno()))//Con turno indicato considero solo quel turno
                        continue;
                    if(turno == -1 && bForceAll && lastTurno != mr.getTurno()){
                        if(mr.getTurno() == 0){
                            writeTermic.writeText(pc.getDescrizioneTurnoImmediato(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        } else {
                            writeTermic.writeText(pv.getDescrizioneSegueTurnoComanda() + " " + mr.getTurno(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                        }
                        lastTurno = mr.getTurno();
                    }
                    writeTermic.writeText(printMovimentoCategoria(mr));
                }
            }
        }
    }

    /**
     * Prints the ticket header: order data for delivery or digital-menu orders, otherwise counter,
     * takeaway or table and room details, then optional extra info. A null params suppresses the
     * counter and the plain table headers.
     */
    private void printInfoTavolo(CloudOrdini cloudOrdini, Tavolo tavolo, Sala sala, int conto, long customerDesktop, WritePrinterParams params) throws Exception {
        if (cloudOrdini != null && cloudOrdini.hasOrdineDelivery()) {
            switch (cloudOrdini.getOrdineTipo()) {
                case DELIVERECT:
                    OrdineDeliverect ordineDeliverect = dbHandler.getOrdineDeliverectById(cloudOrdini.getIdOrdine());
                    writeTermic.writeText(getString(R.string.prOrdine) + ordineDeliverect.getChannelDeliverect().getChannelName(), B_H_CENTER_PARAMS);
                    writeTermic.writeText(ordineDeliverect.getChannelOrderDisplayId() + getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(ordineDeliverect.getCreated()), B_H_CENTER_PARAMS);
                    // The delivery time is printed only when it is non-empty and the order type is
                    // 2.
                    if (!StringUtils.isEmpty(ordineDeliverect.getDeliveryTime()) && ordineDeliverect.getOrderType() == 2) {
                        writeTermic.writeText(getString(R.string.dateOrdineConsegna));
                        writeTermic.writeText(DateController.getInstance(mContext).toCurrentPattern(ordineDeliverect.getDeliveryTime()), BOLD_PARAMS);
                    }
                    break;
                case DELIVERY_MOBIPOS:
                    OrdineEstore ordineEstore = dbHandler.getOrdineEstoreById(cloudOrdini.getIdOrdine());
                    if (ordineEstore != null) {
                        writeTermic.writeText(getString(R.string.prOrdine) + " #" + ordineEstore.getId() + getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(ordineEstore.getDataOrdine()), B_H_CENTER_PARAMS);
                    }
                    break;
                default:
                    break;
            }
            writeTermic.writeDividerLine();
            if (!StringUtils.isEmpty(cloudOrdini.getNote())) {
                writeTermic.writeText(getString(R.string.prNote));
                // Notes are split into chunks of dimensioneChar, and each chunk is cut again to
                // the same width, so no printed line exceeds the printer width.
                for (String noteSingle : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(cloudOrdini.getNote()), dimensioneChar)) {
                    String value = Utils.substring(noteSingle, dimensioneChar);
                    writeTermic.writeText(value);
                }
            }
            writeTermic.writeDividerLine();
        } else {
            if (cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale()) {
                if (cloudOrdini.getSource() == 20) {
                    writeTermic.writeText(getString(R.string.prNumberCustomer) + cloudOrdini.getNumero());
                    if (!StringUtils.isEmpty(cloudOrdini.getNominativoOrdine())) {
                        writeTermic.writeText(getString(R.string.prRiferimento));
                        writeTermic.writeText(cloudOrdini.getNominativoOrdine());
                    }
                }
                if (!StringUtils.isEmpty(cloudOrdini.getNote())) {
                    writeTermic.writeText(getString(R.string.prNote));
                    for (String noteSingle : Utils.SplitStringIntoArrayFixedLength(Utils.fixStringAndAccents(cloudOrdini.getNote()), dimensioneChar)) {
                        String value = Utils.substring(noteSingle, dimensioneChar);
                        writeTermic.writeText(value);
                    }
                }
                writeTermic.writeDividerLine();
            } else if (customerDesktop != 0) {
                writeTermic.writeText(getString(R.string.p_02) + customerDesktop, new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                writeTermic.writeDividerLine();
            }
            // The order of these branches matters. A tavolo and sala with id 0 print as counter
            // whenever params is non-null, even if the tavolo is an Asporto. The Asporto block is
            // reached only when that first test fails.
            if (tavolo.getId() == 0 && sala.getId() == 0 && params != null) { //Desktop o asporto senza avere id tavolo
                writeTermic.writeText(getString(R.string.banco), params);

                // The conto line appears only when the table has more than one conto.
                if (tavolo.getnConto() > 1) {
                    writeTermic.writeText(String.format(allignStart(0), Utils.substring(getString(R.string.p_03) + dbHandler.getContoById(conto).getDescrizione(), countSub(0))), params);
                }
                writeTermic.writeDividerLine();
            } else if (sala.getId() == 0 && tavolo instanceof Asporto) {
                WritePrinterParams writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                // Labels get a "- " bullet only when the ASPORTO layout is start-aligned. Centred
                // or end-aligned text prints the label bare.
                String descrizioneCliente = writePrinterParams.getAlignment().equals(WritePrinterParams.Alignment.START) ? "- " : "";
                writeTermic.writeText("  " + getString(R.string.prDatiAsporto) + ((Asporto) tavolo).getNumero(), writePrinterParams);
                writeTermic.writeText(descrizioneCliente + getString(R.string.customerUpper), writePrinterParams);
                writeTermic.writeText("  " + tavolo.getDescrizionePrint(), writePrinterParams);

                writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.typeConsegnaUpper), writePrinterParams);
                writeTermic.writeText("  " + ((Asporto) tavolo).getTipoDesc(mContext), writePrinterParams);

                writeTermic.writeText(descrizioneCliente + getString(R.string.prDataDelivery), writePrinterParams);
                writeTermic.writeText("  " + ((Asporto) tavolo).getDataOraConsegnaCurrent(mContext), writePrinterParams);

                Cliente cliente = dbHandler.getClienteById(((Asporto) tavolo).getIdClienteAsporto());
                if (cliente != null && !cliente.getPhone().isEmpty()) {
                    writeTermic.writeText(descrizioneCliente + getString(R.string.phone), writePrinterParams);
                    writeTermic.writeText("  " + cliente.getPhone(), writePrinterParams);
                }
                if (!((Asporto) tavolo).getIndirizzo().isEmpty()) {
                    writeTermic.writeText(descrizioneCliente + getString(R.string.adress), writePrinterParams);
                    stampaNote("  " + ((Asporto) tavolo).getIndirizzo(), writePrinterParams, dimensioneChar);
                }
                // Rider, payment and change lines are printed only for home delivery, and change
                // only when it is above zero.
                if (((Asporto) tavolo).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                    if (!((Asporto) tavolo).getDescRider().isEmpty()) {
                        writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.rider), writePrinterParams);
                        writeTermic.writeText("  " + ((Asporto) tavolo).getDescRider(), writePrinterParams);
                    }
                    writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.payment), writePrinterParams);
                    writeTermic.writeText("  " + ((Asporto) tavolo).getTipoPagamentoPrint(mContext), writePrinterParams);

                    if (((Asporto) tavolo).getRestoCosegnato() > 0) {
                        writeTermic.writeText(descrizioneCliente + mContext.getString(R.string.restoConsegnato), writePrinterParams);
                        writeTermic.writeText("  " + Utils.decimalFormat(((Asporto) tavolo).getRestoCosegnato()), writePrinterParams);
                    }
                }
                if (!((Asporto) tavolo).getNote().isEmpty()) {
                    writeTermic.writeText("- Note", writePrinterParams);
                    stampaNote(((Asporto) tavolo).getNote(), writePrinterParams, dimensioneChar);
                }
                writeTermic.writeDividerLine();
            } else if (tavolo.getId() == -100) {
                WritePrinterParams writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                writeTermic.writeText(getString(R.string.prPrintDelivery) + tavolo.getDescrizionePrint(), writePrinterParams);
                writeTermic.writeDividerLine();
            } else if (params != null) {
                writeTermic.writeText(getString(R.string.table) + " : " + tavolo.getDescrizionePrint(), params);
                writeTermic.writeText(getString(R.string.sala) + " : " + sala.getDescrizione(), params);
                // The conto number is printed only for tables split into more than one conto.
                if (tavolo.getnConto() > 1) {
                    writeTermic.writeText(getString(R.string.cc) + " : " + conto, params);
                }
                writeTermic.writeDividerLine();
            }
        }

        // This block is printed after whichever header branch ran, including the delivery one, but
        // only when the tavolo has a riferimentoComanda and the cassa enables extra ticket info.
        if (tavolo.getRiferimentoComanda() != null && pc.getInfoComandaAggiuntiva()) {
            writeTermic.writeText(getString(R.string.prInfoAggiuntive), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            switch (tavolo.getRiferimentoComanda().getSorgenteTipo()) {
                case BANCO:
                    // Digital-menu orders get the self-service wording for the counter and table
                    // sources.
                    writeTermic.writeText(getString(cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale() ? R.string.prSorgeSelfBanco : R.string.prSorgenteBanco), BOLD_PARAMS);
                    break;
                case TAVOLO:
                    writeTermic.writeText(getString(cloudOrdini != null && cloudOrdini.hasOrdineMenuDigitale() ? R.string.prSorgeSelfTavolo : R.string.prSorgenteTavolo), BOLD_PARAMS);
                    break;
                case ASPORTO:
                    writeTermic.writeText(getString(R.string.prSorgenteAsporto), BOLD_PARAMS);
                    break;
                case KIOSK:
                    writeTermic.writeText(getString(R.string.prSorgenteKiosk), BOLD_PARAMS);
                    break;
            }
            // The service line is written only when a riferimento text exists, and only for the
            // ASPORTO and MANGIAQUI service types.
            if (!StringUtils.isEmpty(tavolo.getRiferimentoComanda().getRiferimento())) {
                switch (tavolo.getRiferimentoComanda().getServizioTipo()) {
                    case ASPORTO:
                        writeTermic.writeText(getString(R.string.prAsporto) + tavolo.getRiferimentoComanda().getRiferimento(), BOLD_PARAMS);
                        break;
                    case MANGIAQUI:
                        writeTermic.writeText(getString(R.string.prEatIn) + tavolo.getRiferimentoComanda().getRiferimento(), BOLD_PARAMS);
                        break;
                }
            }
            writeTermic.writeDividerLine();
        }
    }

    /**
     * Prints a queue ticket with the preparation numbers, then feeds, cuts the paper and opens the
     * drawer.
     */
    public TermicReplyPacketData printTallonCode(ArrayList<EliminaCode> eliminaCodes) {
        try {
            // Return codes are 0 for success, -3 when the printer cannot be reached or an
            // IOException occurs, and -2 for any other exception.
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            // The ticket body is printed only when updatePreparazioneCode succeeds. The feed, cut
            // and drawer opening below still happen when it fails, and the method still returns 0.
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(eliminaCodes)) {
                writeTermic.newLine();
                // The header is skipped when it is null, empty or the literal text "null". Each
                // line is trimmed before being cut to the printer width.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] val = pc.getHeaderEliminaCode().split("\\n");
                    for (String s : val) {
                        writeTermic.writeText(Utils.substring(s.trim(), dimensioneChar), NO_PARAMS_CENTER);
                    }
                }
                // A single centred number is printed only for one EliminaCode holding one
                // PreparazioneCode with a single preparation point. Any other combination lists
                // every preparation with its description cut to 35 characters.
                if (eliminaCodes.size() == 1 && eliminaCodes.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    writeTermic.writeText(Utils.substring(String.valueOf(eliminaCodes.get(0).getPreparazioneCodes().get(0).getNumerazione()), dimensioneChar), NO_PARAMS_CENTER);
                } else {
                    for (EliminaCode elimina : eliminaCodes) {
                        for (PreparazioneCode prep : elimina.getPreparazioneCodes()) {
                            writeTermic.writeText(Utils.substring(prep.getDescrizione().trim(), 35) + " : " + prep.getNumerazione(), BOLD_PARAMS);
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    writeTermic.newLine();
                    // Unlike the header, these lines are cut to width without trimming, so leading
                    // spaces reach the paper.
                    String[] val = pc.getTestoEliminaCode().split("\\n");
                    for (String s : val) {
                        writeTermic.writeText(Utils.substring(s, dimensioneChar), NO_PARAMS_CENTER);
                    }
                }
                writeTermic.newLine();
            }

            writeTermic.newLine(4);
            writeTermic.cutPaper();
            writeTermic.openDrawer();
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This runs on every exit, including the early return for a failed connection, so the
            // link is always released.
            writeTermic.disableConnection();
        }
    }

    /**
     * Prints takeaway orders grouped by rider with per-rider totals, followed by the
     * point-of-sale, cash register and cashier code.
     */
    public TermicReplyPacketData printAsportoForRider(ArrayList<Asporto> listaOrdini, Cassiere cassiere, FilterAsporto filter) {
        try {
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }
            writeTermic.writeText("Elenco consegna a domicilio per rider", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            // The dates are compared as strings ignoring case. When they match, a single day is
            // printed; otherwise a from–to range is printed.
            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA())) {
                writeTermic.writeText(" DEL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            } else {
                writeTermic.writeText("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()) + " AL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoA()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            }
            // Each distinct rider description opens one group, in the order first met in the list.
            ArrayList<String> descRiders = listaOrdini.stream().map(Asporto::getDescRider).distinct().collect(Collectors.toCollection(ArrayList::new));
            // Each money column gets a third of the width left after the 3-character payment
            // column, using integer division. For example, 48 characters gives 15 per column, so 3
            // + 3 × 15 fills the line, while 44 gives 13 and leaves 2 columns unused.
            final String formatterDecimal = "%" + ((dimensioneChar - 3) / 3) + "s";

            writeTermic.writeDividerLine();
            writeTermic.writeText("NUMERO  DESCRIZIONE", BOLD_PARAMS);
            writeTermic.writeText(String.format("%3s", "") + String.format(formatterDecimal, "CONTANTI") + String.format(formatterDecimal, "RESTO") + String.format(formatterDecimal, "TOTAL"), BOLD_PARAMS);

            for (String descRider : descRiders) {
                ArrayList<Asporto> listaOrdiniRider = listaOrdini.stream().filter(asporto -> asporto.getDescRider().equalsIgnoreCase(descRider)).collect(Collectors.toCollection(ArrayList::new));
                writeTermic.writeDividerLine();
                writeTermic.writeText(descRider, BOLD_PARAMS);
                writeTermic.writeDividerLine();

                // Totals add pagatoCon and restoConsegnato for every order, including POS rows
                // whose cash and change cells are printed blank.
                double totalCash = 0d;
                double totalResto = 0d;
                double totalPrice = 0d;
                for (Asporto asporto : listaOrdiniRider) {
                    totalCash += asporto.getPagatoCon();
                    totalResto += asporto.getRestoCosegnato();
                    totalPrice += asporto.getTotale();

                    // The order number is left-justified in 7 columns, so "#12" becomes "#12    ",
                    // before the description.
                    writeTermic.writeText(String.format("%-7s", "#" + asporto.getNumero()) + asporto.getDescrizionePrint(), NO_PARAMS);
                    // POS orders leave the cash and change cells blank but still show the total.
                    writeTermic.writeText(String.format("%3s", asporto.getTipoPagamentoPrint()) + String.format(formatterDecimal, asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getPagatoCon())) + String.format(formatterDecimal, asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getRestoCosegnato())) + String.format(formatterDecimal, Utils.decimalFormat(asporto.getTotale())), NO_PARAMS);
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format("%3s", "") + String.format(formatterDecimal, Utils.decimalFormat(totalCash)) + String.format(formatterDecimal, Utils.decimalFormat(totalResto)) + String.format(formatterDecimal, Utils.decimalFormat(totalPrice)), NO_PARAMS);
            }
            writeTermic.writeDividerLine();
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.filTermCash));
            // Ids are left-padded with zeros: punto vendita 7, cassa 2 and cassiere 42 print as
            // 0007-0002-00000042. Values longer than the width are not shortened.
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", cassiere.getId()).replace(' ', '0'));

            // The final feed is the printer's own trailing space plus the one configured on
            // stpComanda.
            writeTermic.newLine(this.spaceEnd + this.stpComanda.getSpaceEnd());
            writeTermic.cutPaper(stpComanda.getBeep());
            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
    }

    // Stampa il preconto: intestazione, tavolo, righe, totali, eliminacode e piede
    public TermicReplyPacketData stampaPreconto(ItemPrecontoStampa itemPrecontoStampa) {
        // Result codes: 0 when printed, -3 when the printer cannot be reached or an IOException
        // occurs, -4 when there is nothing to print, -2 for any other exception.
        TermicReplyPacketData replyPacketData;
        try {
            // Printing goes ahead only if at least one distinct product on a sale row is not
            // excluded for flag 1. Duplicate product ids are collapsed first.
            if (dbHandler.contaisNotEsclusi(new ArrayList<>(itemPrecontoStampa.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList())), 1)) {
                if (writeTermic.connection()) {
                    writeTermic.newLine(stpComanda.getSpaceStart());
                    // The header can be null. In that case the header block is skipped, but the
                    // same value is still passed to stampaPiePagina later on.
                    Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 3);

                    writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    writeTermic.printIcon(stpComanda.getKeyLogoIntestazione());
                    writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    WritePrinterParams writePrinterParamsIntor = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.INTESTAZIONE);

                    if (intestazione != null && writePrinterParamsIntor != null) {
                        // The extra blank line appears only when a header logo is configured,
                        // keeping the logo apart from the text.
                        if (stpComanda.getKeyLogoIntestazione() > 0) {
                            writeTermic.newLine();
                        }

                        if (!intestazione.getInte1().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getInte1().trim(), writePrinterParamsIntor);
                        }

                        if (!intestazione.getInte2().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getInte2().trim(), writePrinterParamsIntor);
                        }

                        writeTermic.newLine();

                        if (!intestazione.getRow1().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow1().trim(), NO_PARAMS_CENTER);
                        }

                        if (!intestazione.getRow2().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow2().trim(), NO_PARAMS_CENTER);
                        }

                        if (!intestazione.getRow3().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow3().trim(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow4().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow4().trim(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow5().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow5().trim(), NO_PARAMS_CENTER);
                        }
                    }

                    if (itemPrecontoStampa.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.p_02) + itemPrecontoStampa.getNumeroTicket(), D_HEIGHT_PARAMS);
                    }

                    WritePrinterParams writePrinterParams;

                    // The style is picked before the null check on the table. A null table is not
                    // an Asporto, so it gets the SALAETAV style.
                    if (itemPrecontoStampa.getTavolo() instanceof Asporto) {
                        writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                    } else {
                        writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.SALAETAV);
                    }

                    // The table block prints only when the table, the room and a style are all
                    // present.
                    if (itemPrecontoStampa.getTavolo() != null && itemPrecontoStampa.getSala() != null && writePrinterParams != null) {
                        writeTermic.writeDividerLine();

                        // Table id 0 together with room id 0 is treated as a counter sale.
                        if (itemPrecontoStampa.getTavolo().getId() == 0 && itemPrecontoStampa.getSala().getId() == 0) {
                            writeTermic.writeText(getString(R.string.banco), writePrinterParams);
                        } else if (itemPrecontoStampa.getSala().getId() == 0 && itemPrecontoStampa.getTavolo() instanceof Asporto) {
                            writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                            String base = "";

                            // With left alignment, labels get a "- " prefix so they stand out from
                            // the values, which are indented by two spaces.
                            if (writePrinterParams.getAlignment().equals(WritePrinterParams.Alignment.START)) {
                                base = "- ";
                            }

                            writeTermic.writeText("  " + getString(R.string.prDatiAsporto) + ((Asporto) itemPrecontoStampa.getTavolo()).getNumero(), writePrinterParams);
                            writeTermic.writeText(base + getString(R.string.customerUpper), writePrinterParams);
                            writeTermic.writeText("  " + itemPrecontoStampa.getTavolo().getDescrizionePrint(), writePrinterParams);
                            writeTermic.writeText(base + getString(R.string.typeConsegnaUpper), writePrinterParams);
                            writeTermic.writeText("  " + ((Asporto) itemPrecontoStampa.getTavolo()).getTipoDesc(mContext), writePrinterParams);
                            writeTermic.writeText(base + getString(R.string.prDataDelivery), writePrinterParams);
                            writeTermic.writeText("  " + ((Asporto) itemPrecontoStampa.getTavolo()).getDataOraConsegnaCurrent(mContext), writePrinterParams);

                            Cliente cliente = dbHandler.getClienteById(((Asporto) itemPrecontoStampa.getTavolo()).getIdClienteAsporto());

                            if (cliente != null && !cliente.getPhone().isEmpty()) {
                                writeTermic.writeText(base + mContext.getString(R.string.phone), writePrinterParams);
                                writeTermic.writeText("  " + cliente.getPhone(), writePrinterParams);
                            }

                            if (!((Asporto) itemPrecontoStampa.getTavolo()).getIndirizzo().isEmpty()) {
                                writeTermic.writeText(base + getString(R.string.adress), writePrinterParams);
                                stampaNote(((Asporto) itemPrecontoStampa.getTavolo()).getIndirizzo(), writePrinterParams, dimensioneChar);
                            }

                            // Rider, payment and change details print only for the DOMICILIO
                            // delivery type.
                            if (((Asporto) itemPrecontoStampa.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                                if (!((Asporto) itemPrecontoStampa.getTavolo()).getDescRider().isEmpty()) {
                                    writeTermic.writeText(base + mContext.getString(R.string.rider), writePrinterParams);
                                    writeTermic.writeText("  " + ((Asporto) itemPrecontoStampa.getTavolo()).getDescRider(), writePrinterParams);
                                }

                                writeTermic.writeText(base + mContext.getString(R.string.payment), writePrinterParams);
                                writeTermic.writeText("  " + ((Asporto) itemPrecontoStampa.getTavolo()).getTipoPagamentoPrint(mContext), writePrinterParams);

                                if (((Asporto) itemPrecontoStampa.getTavolo()).getRestoCosegnato() > 0) {
                                    writeTermic.writeText(base + mContext.getString(R.string.restoConsegnato), writePrinterParams);
                                    writeTermic.writeText("  " + Utils.decimalFormat(((Asporto) itemPrecontoStampa.getTavolo()).getRestoCosegnato()), writePrinterParams);
                                }
                            }

                            if (!((Asporto) itemPrecontoStampa.getTavolo()).getNote().isEmpty()) {
                                writeTermic.writeText(base.concat("Note"), writePrinterParams);
                                stampaNote(((Asporto) itemPrecontoStampa.getTavolo()).getNote(), writePrinterParams, dimensioneChar);
                            }
                        } else if (itemPrecontoStampa.getTavolo().getId() == -100) {
                            writePrinterParams = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.ASPORTO);
                            writeTermic.writeText(getString(R.string.prPrintDelivery) + itemPrecontoStampa.getTavolo().getDescrizionePrint(), writePrinterParams);
                        } else {
                            writeTermic.writeText(getString(R.string.table) + " : " + itemPrecontoStampa.getTavolo().getDescrizionePrint(), writePrinterParams);
                            writeTermic.writeText(getString(R.string.sala) + " : " + itemPrecontoStampa.getSala().getDescrizione(), writePrinterParams);

                            // The bill line prints only when the table has more than one bill.
                            if (itemPrecontoStampa.getTavolo().getnConto() > 1) {
                                writeTermic.writeText(getString(R.string.cc) + " : " + itemPrecontoStampa.getTavolo().getDescrizioneConto(), writePrinterParams);
                            }
                        }

                        writeTermic.writeDividerLine();
                    }

                    writeTermic.newLine();

                    // This uses whichever table style was last chosen above, and the line is
                    // skipped when that style is null.
                    if (itemPrecontoStampa.havePrintConto() && writePrinterParams != null) {
                        writeTermic.writeText(String.format(allignStart(0), Utils.substring(getString(R.string.p_03) + dbHandler.getContoById(itemPrecontoStampa.getnConto()).getDescrizione(), countSub(0))), writePrinterParams);
                    }

                    WritePrinterParams writePrinterParamsOperator = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.OPERATORI);

                    if (itemPrecontoStampa.getOperatore() != null && writePrinterParamsOperator != null) {
                        if (itemPrecontoStampa.getOperatore() instanceof Cameriere) {
                            writeTermic.writeText(getString(R.string.prCameriere) + itemPrecontoStampa.getOperatore().getNominativo(), writePrinterParamsOperator);
                        } else {
                            writeTermic.writeText(getString(R.string.prCashier) + itemPrecontoStampa.getOperatore().getNominativo(), writePrinterParamsOperator);
                        }
                    }

                    writeTermic.writeDividerLine();

                    WritePrinterParams writePrinterFoodParam = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.PIETANZE);
                    WritePrinterParams writePrinterBeverageParam = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.VARECOM);

                    // corpo del preconto: righe di vendita
                    double numeroPezziTotali = 0;
                    double totale = 0;
                    double totaleCoperti = 0;
                    double servizio = 0;
                    int numeroCoperti = 0;
                    double preUnitario;
                    double preTotale;
                    // totale holds only the rows that are printed. totalePezzi also takes in the
                    // totals of excluded products. totalePezzi is the base for the automatic
                    // service charge and for the QR code.
                    double totalePezzi = 0;

                    for (TreeNode row : itemPrecontoStampa.getVenbanRows().toTreeList()) {
                        RigaVenditaAbstract rigaAst = (RigaVenditaAbstract) row.getValue();
                        // PVP and C rows are skipped entirely: they are not printed and not added
                        // to any total.
                        if (rigaAst.getTipo().equalsIgnoreCase("PVP") || rigaAst.getTipo().equalsIgnoreCase("C")) {
                            continue;
                        }
                        long idProdotto = MobiposController.getIdProductByRowOnList(row);

                        // Excluded products are not printed and stay out of totale, but they still
                        // count toward totalePezzi.
                        if (dbHandler.getEscludiByProductId(idProdotto, 1)) {
                            totalePezzi += rigaAst.getTotale();
                            continue;
                        }

                        // Cover and service rows are not printed here. They are collected for the
                        // footer and still fall through to the totals below.
                        if (rigaAst.getTipo().equalsIgnoreCase("O")) {
                            numeroCoperti += rigaAst.getQty();
                            totaleCoperti += rigaAst.getTotale();
                        } else if (rigaAst.getTipo().equalsIgnoreCase("SRV")) {
                            servizio += rigaAst.getTotale();
                        } else if (rigaAst.getTipo().equalsIgnoreCase("SC") || rigaAst.getTipo().equalsIgnoreCase("SCC") || rigaAst.getTipo().equalsIgnoreCase("SCF")) {
                            // For discount rows the printed amount is price times quantity,
                            // rounded half-up to 2 decimals.
                            writeTermic.writeText(formatFiscaleRigo(rigaAst.getDescrizioneProdottoEcr(), Precision.round((rigaAst.getPrezzo() * rigaAst.getQty()), 2, BigDecimal.ROUND_HALF_UP), NO_PARAMS), NO_PARAMS);
                        } else {
                            WritePrinterParams writePrinterParamsRow;
                            if (rigaAst.getTipo().equalsIgnoreCase("V")) {
                                writePrinterParamsRow = writePrinterBeverageParam;
                            } else {
                                writePrinterParamsRow = writePrinterFoodParam;
                            }

                            Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), rigaAst.getIdListino());

                            // The weight line needs all three: scale codes set to 1, a known
                            // product, and a sold-by-weight product. Otherwise a quantity line
                            // appears only when the quantity is not 1.
                            if (pc.getCodiciBilancia() == 1 && prodotto != null && prodotto.getaPeso()) {
                                writeTermic.writeText(rigaAst.getQtyToPrint() + " kg x " + Utils.decimalFormat(rigaAst.getPrezzo()), writePrinterParamsRow);
                            } else if (rigaAst.getQty() != 1) {
                                writeTermic.writeText(rigaAst.getQtyToPrint() + " x " + Utils.decimalFormat(rigaAst.getPrezzo()), writePrinterParamsRow);
                            }

                            preUnitario = rigaAst.getPrezzo();
                            // Example: price 2.35 and quantity 3 give 7.05, rounded half-up to 2
                            // decimals.
                            preTotale = Precision.round((preUnitario * rigaAst.getQty()), 2, BigDecimal.ROUND_HALF_UP);

                            writeTermic.writeText(formatFiscaleRigo(rigaAst.getDescrizioneProdottoEcr(), preTotale, writePrinterParamsRow), writePrinterParamsRow);

                            // This is an exact double comparison. The discount line shows (price -
                            // discounted price) * quantity, e.g. 10.00 and 8.00 with quantity 2
                            // give 4.00, labelled with the discount percentage.
                            if (rigaAst.getPrezzo() != rigaAst.getPrezzoScontato()) {
                                preUnitario = Utils.substract(rigaAst.getPrezzo(), rigaAst.getPrezzoScontato());
                                preTotale = rigaAst.getQty() * preUnitario;
                                preTotale = Precision.round(preTotale, 2, BigDecimal.ROUND_HALF_UP);

                                writeTermic.writeText(formatFiscaleRigo(getString(R.string.p_04) + Utils.decimalFormat(rigaAst.getSconto()) + " %", preTotale, writePrinterParamsRow), writePrinterParamsRow);
                            }
                        }

                        // Only sale rows add to the piece count. Covers, service and discounts do
                        // not.
                        if (rigaAst.isRowVendita()) {
                            numeroPezziTotali += rigaAst.getQty();
                        }

                        totale += rigaAst.getTotale();
                        totalePezzi += rigaAst.getTotale();

                        if (stpComanda.isRigaVuota()) {
                            writeTermic.newLine();
                        }
                    }

                    // Tips and deposits are added only for a completed sale. They go into both
                    // totale and totalePezzi.
                    if (itemPrecontoStampa.getVenban() != null && itemPrecontoStampa.getVenban().getCompleted()) {
                        List<VenbanExtraPrint> mancie = dbHandler.getExtraManceByVenbanId(itemPrecontoStampa.getVenban().getId());

                        for (VenbanExtraPrint extraPrint : mancie) {
                            writeTermic.writeText(formatFiscaleRigo(mContext.getString(R.string.mancia), Precision.round(extraPrint.getTotale(), 2, BigDecimal.ROUND_HALF_UP), writePrinterFoodParam), writePrinterFoodParam);

                            totale += extraPrint.getTotale();
                            totalePezzi += extraPrint.getTotale();
                        }

                        List<VenbanExtraPrint> accontiChiusura = dbHandler.getExtraAccontoByVenbanId(itemPrecontoStampa.getVenban().getId());

                        for (VenbanExtraPrint extraPrint : accontiChiusura) {
                            writeTermic.writeText(formatFiscaleRigo(getString(R.string.acconto), extraPrint.getTotale()));

                            totale += extraPrint.getTotale();
                            totalePezzi += extraPrint.getTotale();
                        }
                    }

                    WritePrinterParams writePrinterParamsFooter = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.COPERTO);

                    // When the COPERTO style is missing, no cover or service line is printed, and
                    // the automatic service charge is never added to totale.
                    if (writePrinterParamsFooter != null) {
                        if (totaleCoperti != 0) {
                            writeTermic.writeText(formatFiscaleRigo(getString(R.string.copertoUpper) , totaleCoperti, writePrinterParamsFooter));
                        }

                        // The automatic service charge applies only when no SRV row was found.
                        // Example: 10 percent of a totalePezzi of 45.00 gives 4.50.
                        if (servizio == 0 && (itemPrecontoStampa.getSala() != null && itemPrecontoStampa.getSala().isServizioAutomatico())) {
                            servizio = itemPrecontoStampa.getSala().getServizioPerc() * totalePezzi / 100;
                            servizio = Precision.round(servizio, 2, BigDecimal.ROUND_HALF_UP);
                            totale += servizio;
                        }

                        if (servizio != 0) {
                            writeTermic.writeText(formatFiscaleRigo(getString(R.string.servizio), servizio, writePrinterParamsFooter));
                        }
                    }

                    //stampo contabilità romana
                    if (pc.getContoRomana() && itemPrecontoStampa.getNumeroContiRomana() > 1) {
                        // The split is worked out from totale, which already includes service,
                        // tips and deposits.
                        writeTermic.writeText(getString(R.string.totAPersona) + " : " + Utils.decimalFormat((totale / itemPrecontoStampa.getNumeroContiRomana())) + " " + DigitUtils.currencyName());
                    }

                    writeTermic.writeDividerLine();

                    if (stpComanda.isTotalePrezzi()) {
                        writeTermic.writeText(formatFiscaleRigo(getString(R.string.totalUpper), totale), D_HEIGHT_PARAMS);
                        writeTermic.writeDividerLine();
                    }

                    // This check also keeps the per-cover split from dividing by zero. Example:
                    // 60.00 over 4 covers prints 15.00.
                    if (numeroCoperti != 0) {
                        writeTermic.writeText(getString(R.string.numofCoperti) + numeroCoperti);
                        writeTermic.writeText(getString(R.string.totAPersona) + " : " + Utils.decimalFormat((totale / numeroCoperti)));

                        writeTermic.newLine();
                    }

                    stampaPiePagina(intestazione, writePrinterParamsIntor);

                    WritePrinterParams writePrinterParamsRef = stpComanda.getWriteParam(LayoutTestoStp.TestoValue.DATAEPEZZI);

                    if (writePrinterParamsRef != null) {
                        String riferimenti = " ";

                        // The singular form is chosen on the integer part, so 1.5 pieces is
                        // labelled singular.
                        if ((int) numeroPezziTotali == 1) {
                            riferimenti = riferimenti.concat(getString(R.string.pezzoLower));
                        } else {
                            riferimenti = riferimenti.concat(getString(R.string.pezziLower));
                        }

                        // Whole counts print without decimals. Fractional counts, for example from
                        // weighed items, use the three-decimal format.
                        if (numeroPezziTotali % 1 == 0) {
                            riferimenti = (int) numeroPezziTotali + riferimenti;
                        } else {
                            riferimenti = Utils.threeDecimalFormat(numeroPezziTotali) + riferimenti;
                        }

                        writeTermic.writeText(riferimenti, writePrinterParamsRef);

                        stampaCurrentData(writeTermic, writePrinterParamsRef);
                    }

                    // Queue numbers print only if updatePreparazioneCode returns true. Because of
                    // short-circuiting, that update never runs for a null or empty list.
                    if (itemPrecontoStampa.getEliminaCodes() != null && !itemPrecontoStampa.getEliminaCodes().isEmpty() && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(itemPrecontoStampa.getEliminaCodes())) {
                        writeTermic.newLine();

                        // The literal text "null" counts as no header, the same as an empty value.
                        // Each header line is trimmed and cut to the line width.
                        if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                            for (String s : pc.getHeaderEliminaCode().split("\\n")) {
                                writeTermic.writeText(Utils.substring(s.trim(), dimensioneChar), NO_PARAMS_CENTER);
                            }
                        }

                        // A single bare number is printed only for one code with one preparation,
                        // and only when there is just one preparation point. In every other case
                        // each description is cut to 35 characters and shown with its number.
                        if (itemPrecontoStampa.getEliminaCodes().size() == 1 && itemPrecontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                            writeTermic.writeText(Utils.substring(String.valueOf(itemPrecontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), dimensioneChar), NO_PARAMS_CENTER);
                        } else {
                            for (EliminaCode eliminaCodes : itemPrecontoStampa.getEliminaCodes()) {
                                for (PreparazioneCode preparazioneCode : eliminaCodes.getPreparazioneCodes()) {
                                    writeTermic.writeText(Utils.substring(preparazioneCode.getDescrizione().trim(), 35) + " : " + preparazioneCode.getNumerazione(), BOLD_PARAMS);
                                }
                            }
                        }


                        // As with the header, "null" counts as absent. These lines are cut to
                        // width but not trimmed.
                        if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                            writeTermic.newLine();
                            for (String s : pc.getTestoEliminaCode().split("\\n")) {
                                writeTermic.writeText(Utils.substring(s, dimensioneChar), NO_PARAMS_CENTER);
                            }
                        }

                        writeTermic.newLine();
                    }

                    // The QR code is printed only for a counter sale (no table, or sala and table
                    // id both 0) and only when the pre-bill function is 2. The QR code is built
                    // from totalePezzi, not totale.
                    if (((itemPrecontoStampa.getTavolo() == null || (itemPrecontoStampa.getTavolo().getIdSala() == 0 && itemPrecontoStampa.getTavolo().getId() == 0)) && pc.getFunzionePreconto() == 2)) {
                        writeTermic.newLine();
                        writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                        writeTermic.stampaQr(MobiposController.generateBarcodeByPreconto(itemPrecontoStampa.getnConto(), itemPrecontoStampa.getVenbanRows().getSize(), totalePezzi));
                        writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                        writeTermic.newLine();
                    }

                    if (itemPrecontoStampa.getOperatore() instanceof Cassiere) {
                        writeTermic.writeText(getString(R.string.filTermCash));
                    } else {
                        writeTermic.writeText(getString(R.string.filTermCamerire));
                    }

                    // Each id is left-padded with zeros. For example 12, 3 and 45 give
                    // 0012-0003-00000045. Longer ids are not truncated.
                    writeTermic.writeText(String.format("%4s", (ao.getIdPuntoVendita())).replace(' ', '0') + "-" + String.format("%4s", (ao.getIdPuntoCassa())).replace(' ', '0') + "-" + String.format("%8s", (itemPrecontoStampa.getOperatore().getId())).replace(' ', '0'));
                    writeTermic.newLine();

                    writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    writeTermic.printIcon(stpComanda.getKeyLogoPiePagina());
                    writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                    // The trailing paper feed is the printer's own end space plus the layout's end
                    // space.
                    writeTermic.newLine(spaceEnd + stpComanda.getSpaceEnd());
                    writeTermic.cutPaper(stpComanda.getBeep());

                    // The drawer is opened on every successful print, after the paper is cut.
                    writeTermic.openDrawer();

                    replyPacketData = new TermicReplyPacketData(0, "");
                } else {
                    replyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            } else {
                replyPacketData = new TermicReplyPacketData(-4, getString(R.string.noMovToPrint));
            }
        } catch (IOException e) {
            // An I/O failure returns the same code and message as a failed connection.
            replyPacketData = new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            replyPacketData = new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This runs on every path, including the -4 return that never opened a connection.
            writeTermic.disableConnection();
        }

        return replyPacketData;
    }

    /**
     * Prints two copies of the summary invoice on the thermal printer, with its rows,
     * VAT breakdown, totals and footer.
     */
    public TermicReplyPacketData stampaFatturaRiepilogativa(ItemInvoicePrintable fattura, JSONArray arrayIdVenban, Cassiere cassiere) {
        try {
            if (writeTermic.connection()) {
                // The header is read once and reused for both copies. When it is null, no header
                // rows are printed.
                Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 1);
                Cliente clienteFattura = fattura.getClienteFattura();

                // Two identical copies. Each one ends with its own paper cut.
                for (int copy = 0; copy < 2; copy++) {

                    // Blank header rows are skipped so they don't leave empty lines.
                    if (intestazione != null) { //stampamo intestazione
                        if (!intestazione.getRow1().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow2().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow3().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow4().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                        }
                        if (!intestazione.getRow5().trim().isEmpty()) {
                            writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                        }
                    }
                    writeTermic.newLine();
                    double imponibile;
                    double ivaCalcolata;
                    writeTermic.writeText(getString(R.string.mcf2),B_H_CENTER_PARAMS);
                    writeTermic.newLine();
                    // Everything from here down to the paper cut, including rows, VAT totals and
                    // the cut itself, runs only when the invoice has a customer. Without one, each
                    // copy prints just the header and the title.
                    if (clienteFattura != null) { //stampa del cliene
                        writeTermic.writeText(getString(R.string.dear));
                        for (String s : Utils.SplitStringIntoArrayFixedLength(clienteFattura.getDescrizione(), dimensioneChar)) {
                            writeTermic.writeText(s);
                        }
                        for (String s : clienteFattura.getIndirizzoInfoToPrintArray(dimensioneChar)) {
                            writeTermic.writeText(s);
                        }

                        if (!clienteFattura.getCf().trim().isEmpty()) {
                            writeTermic.writeText("CF: " + clienteFattura.getCf());
                        }
                        if (!clienteFattura.getPiva().trim().isEmpty()) {
                            writeTermic.writeText("PIVA: " + clienteFattura.getPiva());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                            writeTermic.writeText(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                            writeTermic.writeText(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                        }
                        writeTermic.newLine();
                        if (fattura.isNotaCredito()) {
                            writeTermic.writeText("Nota di credito num.  " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        } else if (fattura.isProforma()) {
                            writeTermic.writeText(getString(R.string.ft13) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        } else {
                            writeTermic.writeText(getString(R.string.ft12) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura()); //n. fattura e data
                        }

                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                            // The index found in Fattura.TYPE_CONTRATTO is used directly in
                            // R.array.tipoContratto, so both lists must stay in the same order.
                            int outIndex = Utils.findItem(Fattura.TYPE_CONTRATTO, s -> s.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                            String contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[outIndex];
                            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                                // The stored date is parsed with the international pattern and
                                // reprinted with formatData. A parse failure ends the print with
                                // code -2.
                                contratto = contratto + mContext.getString(R.string.del) + formatData.format(DateController.getInternationalPatternData().parse(fattura.getFtPaData().getRiferimentoContratto().getDataContratto()));
                            }
                            writeTermic.writeText(contratto, NO_PARAMS);
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                            writeTermic.writeText(mContext.getString(R.string.identificativo) + " : " + fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                            writeTermic.writeText(mContext.getString(R.string.commConv) + " : " + fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())) {
                            writeTermic.writeText("CUP : " +fattura.getFtPaData().getRiferimentoContratto().getCup());
                        }
                        if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())) {
                            writeTermic.writeText("CIG : " + fattura.getFtPaData().getRiferimentoContratto().getCig());
                        }

                        writeTermic.writeDividerLine();
                        // The column widths 16 + 6 + 10 must match the row format at 166 so the
                        // headings sit over their values.
                        writeTermic.writeText( String.format(allignStart(16), getString(R.string.descrizioneUpper)) +
                                String.format("%-6s", getString(R.string.prQta)) +
                                String.format("%10s", getString(R.string.totalUpper)));
                        writeTermic.writeDividerLine();

                        // Built fresh for each copy, so the second copy recomputes the same sums
                        // rather than doubling them.
                        HashMap<Integer, ItemResocontoIva> mapIva = new HashMap<>();

                        // A blank line separates consecutive sales. None is printed before the
                        // first one.
                        for (int i = 0; i < arrayIdVenban.length(); i++) {
                            if (i != 0) {
                                writeTermic.newLine();
                            }
                            // Each entry is read as a sale id. A non-numeric entry or a failed
                            // parse of the sale date ends the print with code -2.
                            Venban venban =  dbHandler.getVenbanByIdVenban(arrayIdVenban.getLong(i));
                            Date dataVenban = DateController.getInternationalPatternData().parse(venban.getData());
                            writeTermic.writeText(String.format(allignStart(0), getString(R.string.prRifNum) + " " + venban.getNumero() + getString(R.string.del) + formatData.format(dataVenban)));

                            for (TreeNode<VenbanRow> n : dbHandler.getVenbanRowsBy(venban.getId()).toTreeList()) {
                                VenbanRow vr = n.getValue();
                                // PVP rows are skipped entirely and take no part in the totals.
                                if (vr.getTipo().equalsIgnoreCase("PVP")) {
                                    continue;
                                }

                                long idProduct = MobiposController.getIdProductByRowOnList(n);

                                // Rows of type RE and products flagged as excluded are neither
                                // printed nor counted in the VAT summary or the totals.
                                if (!vr.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idProduct, 0)) {
                                    writeTermic.writeText(String.format(allignStart(16), Utils.substring(vr.getDescrizioneProdotto(), countSub(16))) +
                                            String.format("%6s", vr.getQtyToPrint()) +
                                            String.format("%10s", Precision.round(vr.getTotale(), 2, BigDecimal.ROUND_HALF_UP)));
                                    // One summary entry per VAT id. The first row with that id
                                    // creates it and later rows add to it. A row whose rate is not
                                    // found is still printed but counts in no total.
                                    if (!mapIva.containsKey(vr.getIdIva())) {
                                        AliquotaIva ai = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                        if (ai != null) {
                                            // Splits a VAT-inclusive row total into net and tax,
                                            // kept at 6 decimals so the sums stay accurate. For
                                            // example, a total of 122 at a rate of 22 gives 122 /
                                            // 122 * 100 = 100 net and 22 tax.
                                            imponibile = Precision.round(vr.getTotale() / (ai.getAliquota() + 100) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                            ivaCalcolata = Precision.round(vr.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                            mapIva.put(vr.getIdIva(), new ItemResocontoIva(imponibile, ivaCalcolata, ai.getDescrizione()));
                                        }

                                    } else {
                                        ItemResocontoIva iri = mapIva.get(vr.getIdIva());
                                        AliquotaIva ai = dbHandler.getAliquotaIvaById(vr.getIdIva());
                                        if (ai != null) {
                                            imponibile = Precision.round(vr.getTotale() / (ai.getAliquota() + 100) * 100, 6, BigDecimal.ROUND_HALF_UP);
                                            ivaCalcolata = Precision.round(vr.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                                            iri.setImponibile(iri.getImponibile() + imponibile);
                                            iri.setIva(iri.getIva() + ivaCalcolata);
                                            mapIva.put(vr.getIdIva(), iri);
                                        }
                                    }
                                }
                            }
                        }

                        writeTermic.writeDividerLine();
                        // The widths 19 + 10 + 9 must match the VAT lines written at 205.
                        String temp = String.format(allignStart(19), getString(R.string.descrizioneUpper)) +
                                String.format("%10s", Utils.substring(getString(R.string.rps112), 10)) +
                                String.format("%9s", getString(R.string.dmd5));
                        writeTermic.writeText(temp);
                        writeTermic.writeDividerLine();

                        // The printed totals come from the VAT summary, not from the 2-decimal row
                        // totals shown above. They can differ from the sum of the printed rows by
                        // rounding.
                        Double totIva = 0.00;
                        Double totImpon = 0.00;
                        // HashMap order is unspecified, so the VAT lines may come out in any
                        // order.
                        for (Map.Entry<Integer, ItemResocontoIva> elemento : mapIva.entrySet()) {
                            ItemResocontoIva iri = elemento.getValue();
                            totImpon += iri.getImponibile();
                            totIva += iri.getIva();
                            writeTermic.writeText(
                                    String.format(allignStart(19), Utils.substring(iri.getDescrizioneIva(),
                                            countSub(19))) + String.format("%10s", Utils.decimalFormat(iri.getImponibile()))
                                            + String.format("%9s", Utils.decimalFormat(iri.getIva())));
                        }
                        writeTermic.writeDividerLine();
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeText(getString(R.string.dmd18), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.dmd19), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                        }
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd12) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon)), BOLD_PARAMS);
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd13) + " : ") + String.format("%12s", Utils.decimalFormat(totIva)), BOLD_PARAMS);
                        // The second flag is set here only without split payment. With split
                        // payment it moves to the last line at 222 instead.
                        writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd14) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon + totIva)), new WritePrinterParams(true, !fattura.isSplitPayment()));
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd17) + " : ") + String.format("%12s", Utils.decimalFormat(totIva)), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd16) + " : ") + String.format("%12s", Utils.decimalFormat(totImpon)), new WritePrinterParams(true, true));

                        }
                        writeTermic.writeDividerLine();

                        if(fattura.getPagamentoFTPA() != null) {
                            writeTermic.writeText(String.format("%-14s", Utils.substring(getString(R.string.paymentUpper), 14)) +
                                    String.format(spaceStart(14), Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), countSub(15))));
                        }
                        writeTermic.writeDividerLine();

                        if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                            writeTermic.writeText(getString(R.string.noteFattura), NO_PARAMS_CENTER);
                            for (String row : Utils.fixStringAndAccents(fattura.getNote()).trim().split("\n")) {
                                // Each note line has carriage returns turned into spaces and is
                                // then cut into pieces of dimensioneChar characters, so no printed
                                // line exceeds the paper width.
                                for (String r : Splitter.fixedLength(dimensioneChar).split(row.replace("\r", " "))) {
                                    writeTermic.writeText(r, NO_PARAMS);
                                }
                            }
                            writeTermic.writeDividerLine();
                        }


                        if (pc.getFatturaProforma()) {
                            writeTermic.writeText(getString(R.string.prSegueFatturaElettronica), NO_PARAMS_CENTER);

                        } else {
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr2), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr3), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr4), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(getString(R.string.prCopiaCartacea1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartacea2), NO_PARAMS_CENTER);
                        }
                        writeTermic.writeDividerLine();


                        writeTermic.newLine();
                        //messaggio finale
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // Zero-padded identifier. For example, store 7, till 3 and cashier 42 give
                        // "0007-0003-00000042". Longer values are printed in full, not cut.
                        String display = String.format("%4s", ao.getIdPuntoVendita());
                        display = display.replace(' ', '0') + "-";
                        display += String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-";
                        display += String.format("%8s", cassiere.getId()).replace(' ', '0');
                        writeTermic.writeText(display);
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings),NO_PARAMS_CENTER);
                        // Feeds spaceEnd blank lines before the cut.
                        writeTermic.newLine(spaceEnd);
                        writeTermic.cutPaper();
                    }
                }
                // Code 0 is returned only after both copies were sent without an exception.
                return new TermicReplyPacketData(0, "");
            } else {
                String error = mContext.getString(R.string.p_08);
                return new TermicReplyPacketData(-3, error);
            }

        } catch (IOException e) {
            String error = mContext.getString(R.string.p_08);
            return new TermicReplyPacketData(-3, error);
        } catch (Exception e) {
            String error = mContext.getString(R.string.errorExceptionMsg, e.getMessage());
            return new TermicReplyPacketData(-2, error);
        } finally {
            // Runs on every path, including when connection() returned false.
            writeTermic.disableConnection();
        }
    }

    //3 FATTURA
    public TermicReplyPacketData stampaFattura(ItemInvoicePrintable fattura, Venban testata, Cassiere cassiere) {
        TermicReplyPacketData packetData;
        try {
            TreeNode<VenbanRow> corpo = dbHandler.getVenbanRowsBy(testata.getId());
            // When the sale is excluded from fiscal printing, nothing is printed and the result is
            // still 0.
            if (dbHandler.getNoEscludiFiscale(testata.getId())) {
                if (!writeTermic.connection()) {
                    String msg = mContext.getString(R.string.p_08);
                    return new TermicReplyPacketData(-3, msg);
                } else {
                    // The header is read once and reused for every copy and for the footer of each
                    // copy.
                    Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 1);
                    // The copy loop runs from 1 to the copy count inclusive. A count of zero or
                    // less prints no invoice, but POS receipts can still follow.
                    for (int i = 1; i <= fattura.getNumeroCopieFattura(); i++) {
                        if (intestazione != null) {
                            // Blank header rows are skipped. The row getters must not return null
                            // here.
                            if (!intestazione.getRow1().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow2().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow3().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow4().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                            }
                            if (!intestazione.getRow5().trim().isEmpty()) {
                                writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                            }
                            writeTermic.newLine();
                        }
                        if (i > 0) {
                        	writeTermic.writeText(getString(R.string.prCopiaCliente));
                            writeTermic.newLine();
                        }
                        if (fattura.getClienteFattura() != null) {
                            writeTermic.newLine();
                            writeTermic.writeText(getString(R.string.dear));
                            // The customer name is uppercased and split into chunks of
                            // dimensioneChar so that nothing overflows the paper width.
                            for (String row : Utils.SplitStringIntoArrayFixedLength(fattura.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), this.dimensioneChar)) {
                                writeTermic.writeText(row);
                            }
                            for (String row : fattura.getClienteFattura().getIndirizzoInfoToPrintArray(this.dimensioneChar)) {
                                writeTermic.writeText(row);
                            }
                            if (!fattura.getClienteFattura().getCf().trim().isEmpty()) {
                                writeTermic.writeText("CF: " + fattura.getClienteFattura().getCf().toUpperCase(Locale.getDefault()));
                            }
                            if (!fattura.getClienteFattura().getPiva().trim().isEmpty()) {
                                writeTermic.writeText("PIVA: " + fattura.getClienteFattura().getPiva());
                            }
                            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                                writeTermic.writeText(mContext.getString(R.string.rifAmministrativo), NO_PARAMS);
                                writeTermic.writeText(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento(), NO_PARAMS);
                            }
                            writeTermic.newLine();
                        }
                        if (fattura.isNotaCredito()) {
                            writeTermic.writeText("Nota di credito num.  " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        } else if (fattura.isProforma()) {
                            writeTermic.writeText(getString(R.string.ft13) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        } else {
                            writeTermic.writeText(getString(R.string.ft12) + " " + fattura.getNumeroFattura() + "/" + fattura.getSerieFattura() + getString(R.string.del) + fattura.getDataFattura());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())){
                            // The index found in Fattura.TYPE_CONTRATTO is used directly on the
                            // tipoContratto string array, so the two lists must stay in the same
                            // order and have the same length.
                            int index = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                            String[] array = mContext.getResources().getStringArray(R.array.tipoContratto);
                            String result = array[index];
                            if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())){
                                // The contract date is stored in the international pattern and
                                // reprinted with formatData. A parse failure ends the whole print
                                // with code -2.
                                result += mContext.getString(R.string.del) + formatData.format(DateController.getInternationalPatternData().parse(fattura.getFtPaData().getRiferimentoContratto().getDataContratto()));
                            }
                            writeTermic.writeText(result, NO_PARAMS);
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())){
                            writeTermic.writeText(mContext.getString(R.string.identificativo) + " : " + fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())){
                            writeTermic.writeText(mContext.getString(R.string.commConv) + " : " + fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())){
                            writeTermic.writeText("CUP : " + fattura.getFtPaData().getRiferimentoContratto().getCup());
                        }
                        if(!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())){
                            writeTermic.writeText("CIG : " + fattura.getFtPaData().getRiferimentoContratto().getCig());
                        }
                        // A parse failure on the sale date ends the print with code -2, the same
                        // as any other non-IO exception.
                        Date dataTestata = DateController.getInternationalPattern().parse(testata.getData());
                        // The map is created anew for each copy, so totals do not pile up across
                        // copies. It is keyed by VAT id, and HashMap order is unspecified, so the
                        // summary lines are not printed in a guaranteed order.
                        HashMap<Integer, ItemResocontoIva> hashMap = new HashMap<>();
                        writeTermic.writeDividerLine();
                        // The column header is 6 + 1 + 20 + 1 + 9 + 1 + 2 = 40 characters wide.
                        // Item lines keep the same widths, so a change here must be matched below.
                        writeTermic.writeText(
                                String.format("%6s", this.getString(R.string.prQta)) + ' '
                                        + String.format(allignStart(20), this.getString(R.string.descrizioneUpper)) + ' '
                                        + String.format("%9s", this.getString(R.string.totalUpper)) + ' '
                                        + "CI",
                                NO_PARAMS);

                        writeTermic.writeDividerLine();

                        // The reference to the fiscal receipt is printed only for invoices that
                        // are not direct.
                        if (!fattura.isDiretta()) {
                            writeTermic.writeText(mContext.getString(R.string.rifScontrinoFiscal, testata.getNumero(), formatData.format(dataTestata)));
                        }

                        for (TreeNode<VenbanRow> current : corpo.toTreeList()) {
                            VenbanRow riga = current.getValue();
                            // PVP rows are neither printed nor counted in the VAT summary.
                            if (riga.getTipo().equalsIgnoreCase("PVP")) {
                                continue;
                            }
                            long idItem = MobiposController.getIdProductByRowOnList(current);
                            // RE rows and rows whose product is excluded are skipped both on paper
                            // and in the VAT summary.
                            if (!riga.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idItem, 0)) {
                                // Discount rows print the row total, which is already signed, in
                                // the amount column.
                                if (riga.getTipo().equalsIgnoreCase("SC")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), this.getString(R.string.p_04)) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else if (riga.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), riga.getDescrizioneProdottoEcr()) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else if (riga.getTipo().equalsIgnoreCase("SCC")) {
                                    writeTermic.writeText(
                                            String.format("%6s", " ") + ' '
                                                    + String.format(allignStart(20), this.getString(R.string.scoCouponUpper)) + ' '
                                                    + String.format("%8s", Utils.decimalFormat(riga.getTotale())) + String.format("%4s", riga.getIdIva()));
                                } else {
                                    Prodotto prod = dbHandler.getProductById(idItem, pv.getCountryId(), riga.getIdListino());
                                    // Weighed products, used when scale codes are enabled, take
                                    // two lines: a 13-character description with a 12-character
                                    // amount rounded to 2 decimals, then the "kg x price" detail.
                                    if (pc.getCodiciBilancia() == 1 && (prod != null && prod.getaPeso())) {
                                        writeTermic.writeText(String.format(allignStart(13), Utils.substring(riga.getDescrizioneProdottoEcr(), countSub(13))) + ' '
                                                + String.format("%12s", Utils.decimalFormat(Precision.round(riga.getPrezzo() * riga.getQty(), 2, 4))));
                                        writeTermic.writeText(riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()));
                                    } else {
                                        // The amount is qty * price before any discount, left
                                        // unrounded until formatting. A separate discount line
                                        // follows when the discounted price differs. For example,
                                        // qty 2 at 10.00 discounted to 8.50 prints 20.00 and then
                                        // -3.00.
                                        writeTermic.writeText(
                                                String.format("%6s", riga.getQtyToPrint()) + ' '
                                                        + String.format(allignStart(20), Utils.substring(riga.getDescrizioneProdottoEcr(), countSub(20))) + String.format("%9s", Utils.decimalFormat(riga.getQty() * riga.getPrezzo())) + String.format("%4s", riga.getIdIva()));
                                    }
                                    if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                                        writeTermic.writeText(
                                                String.format("%6s", " ") + ' '
                                                        + String.format(allignStart(20), this.getString(R.string.p_04) + Utils.decimalFormat(riga.getSconto()) + " %") + ' '
                                                        + String.format("%8s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(riga.getPrezzo(), riga.getPrezzoScontato()) * (riga.getQty()), 2, 4))) + String.format("%4s", " "));

                                    }
                                }
                                // The VAT breakdown takes the net out of the VAT-inclusive row
                                // total. For example, 12.20 at 22% gives a net of 12.20 / 122 *
                                // 100 = 10.00 and VAT of 2.20. Amounts are rounded to 6 decimals
                                // so that the running sums stay precise; rounding to 2 happens
                                // only when they are printed. Rows whose rate is not found are
                                // printed but stay out of the summary.
                                if (!hashMap.containsKey(riga.getIdIva())) {
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imp = Precision.round(riga.getTotale() / (100d + aliquotaIva.getAliquota()) * 100d, 6, 4);//Arrotondo
                                        double iva = Precision.round(riga.getTotale() - imp, 6, 4);//Arrotonda
                                        hashMap.put(riga.getIdIva(), new ItemResocontoIva(imp, iva, aliquotaIva.getDescrizione()));
                                    }
                                } else {
                                    // The existing entry is changed in place; putting it back
                                    // leaves the map unchanged.
                                    ItemResocontoIva iva = hashMap.get(riga.getIdIva());
                                    AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                                    if (aliquotaIva != null) {
                                        double imp = Precision.round(riga.getTotale() / (100d + aliquotaIva.getAliquota()) * 100d, 6, 4);//Arrotondo
                                        double iv = Precision.round(riga.getTotale() - imp, 6, 4);//Arrotonda
                                        iva.setImponibile(iva.getImponibile() + imp);
                                        iva.setIva(iva.getIva() + iv);
                                        hashMap.put(riga.getIdIva(), iva);
                                    }
                                }
                            }


                        }

                        // Tips are always printed with quantity 1.
                        for (VenbanExtraPrint m : dbHandler.getExtraManceByVenbanId(testata.getId())) {
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(m.getIdIva());
                            writeTermic.writeText(
                                    String.format("%6s", 1) + ' '
                                            + String.format(allignStart(20), Utils.substring(this.getString(R.string.mancia), countSub(20))) + String.format("%9s", Utils.decimalFormat(m.getTotale())) + String.format("%4s", m.getIdIva()));
                            if (!hashMap.containsKey(aliquotaIva.getId())) {
                                double imp = Precision.round(m.getTotale() / (aliquotaIva.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                double iva = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                hashMap.put(m.getIdIva(), new ItemResocontoIva(imp, iva, aliquotaIva.getDescrizione()));
                            } else {
                                ItemResocontoIva iva = hashMap.get(m.getIdIva());
                                double imp = Precision.round(m.getTotale() / (aliquotaIva.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                double iv = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                iva.setImponibile(iva.getImponibile() + imp);
                                iva.setIva(iva.getIva() + iv);
                                hashMap.put(m.getIdIva(), iva);
                            }
                        }

                        // Deposits are printed and counted only when their VAT rate is found.
                        for (VenbanExtraPrint m : dbHandler.getExtraAccontoByVenbanId(testata.getId())) {
                            AliquotaIva a = dbHandler.getAliquotaIvaById(m.getIdIva());
                            if (a != null) {
                                writeTermic.writeText(
                                        String.format("%6s", " ") + ' '
                                                + String.format(allignStart(20), this.getString(R.string.acconto)) + ' '
                                                + String.format("%8s", Utils.decimalFormat(m.getTotale())) + String.format("%4s", a.getId()));
                                if (!hashMap.containsKey(a.getId())) {
                                    double imp = Precision.round(m.getTotale() / (a.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                    double iva = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                    hashMap.put(m.getIdIva(), new ItemResocontoIva(imp, iva, a.getDescrizione()));
                                } else {
                                    ItemResocontoIva iva = hashMap.get(m.getIdIva());
                                    if (iva != null) {
                                        double imp = Precision.round(m.getTotale() / (a.getAliquota() + 100d) * 100d, 6, 4);//Arrotondo
                                        double iv = Precision.round(m.getTotale() - imp, 6, 4);//Arrotonda
                                        iva.setImponibile(iva.getImponibile() + imp);
                                        iva.setIva(iva.getIva() + iv);
                                        hashMap.put(m.getIdIva(), iva);
                                    }
                                }
                            }
                        }

                        writeTermic.writeDividerLine();

                        writeTermic.writeText(
                                " CI  "
                                        + String.format(allignStart(22), this.getString(R.string.descrizioneUpper))
                                        + String.format("%10s", Utils.substring(this.getString(R.string.rps112), 10))
                                        + String.format("%7s", this.getString(R.string.dmd5))
                        );
                        writeTermic.writeDividerLine();

                        // These totals are built only from the VAT map. The printed TOTAL is
                        // therefore the sum of net plus VAT over the rows that reached the map,
                        // not a total read from the sale header.
                        double totalImponibile = 0; //E' la somma di tutti imponibili per tutte le aliquote
                        double totaleIvaPerAliquota = 0;//E' il totale dell'iva di tutte le aliquote

                        for (Map.Entry<Integer, ItemResocontoIva> entry : hashMap.entrySet()) {
                            ItemResocontoIva value = entry.getValue();
                            totalImponibile += value.getImponibile();
                            totaleIvaPerAliquota += value.getIva();
                            writeTermic.writeText(
                                    String.format("%3s", entry.getKey()) + "  "
                                            + String.format(allignStart(22), Utils.substring(value.getDescrizioneIva(), countSub(22)))
                                            + String.format("%10s", Utils.decimalFormat(value.getImponibile()))
                                            + String.format("%7s", Utils.decimalFormat(value.getIva()))
                            );
                        }
                        writeTermic.writeDividerLine();

                        if (fattura.isSplitPayment()) {
                            writeTermic.writeText(getString(R.string.dmd18), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.dmd19), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                        }

                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd12) + " : ") +  //IMPONIBILE
                                        String.format("%12s", Utils.decimalFormat(totalImponibile))
                                , BOLD_PARAMS);

                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd13) + " : ") +  //IVA
                                        String.format("%12s", Utils.decimalFormat(totaleIvaPerAliquota))
                                , BOLD_PARAMS);


                        // The second flag is set only without split payment. With split payment it
                        // moves to the final net line.
                        writeTermic.writeText(
                                String.format(allignStart(12), getString(R.string.dmd14) + " : ") +  //TOTALE
                                        String.format("%12s", Utils.decimalFormat(totalImponibile + totaleIvaPerAliquota))
                                , new WritePrinterParams(true, !fattura.isSplitPayment()));

                        // In split payment, VAT is shown on its own and the net amount is printed
                        // last as the amount due.
                        if (fattura.isSplitPayment()) {
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.dmd17) + " : ") +  //IVA
                                            String.format("%12s", Utils.decimalFormat(totaleIvaPerAliquota))
                                    , BOLD_PARAMS);
                            writeTermic.writeText(
                                    String.format(allignStart(12), getString(R.string.dmd16) + " : ") +  //IMPONIBILE
                                            String.format("%12s", Utils.decimalFormat(totalImponibile))
                                    , new WritePrinterParams(true, true));
                        }

                        writeTermic.writeDividerLine();
                        if (fattura.getPagamentoFTPA() != null) {
                            // Both payment lines are cut or padded to exactly 42 characters.
                            writeTermic.writeText(String.format("%-42s", Utils.substring(this.getString(R.string.paymentUpper), 42)));
                            writeTermic.writeText(String.format("%-42s", Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), 42)));
                        }
                        writeTermic.writeDividerLine();
                        // Notes have accents fixed and are trimmed, then split on newlines.
                        // Carriage returns become spaces, and each line is cut into chunks of
                        // dimensioneChar. For example, a 100-character line at 42 gives chunks of
                        // 42, 42 and 16.
                        if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                            writeTermic.writeText(getString(R.string.noteFattura), NO_PARAMS_CENTER);
                            String replaceSingoli = Utils.fixStringAndAccents(fattura.getNote());
                            replaceSingoli = replaceSingoli.trim();
                            for (String multilinea : replaceSingoli.split("\n")) {
                                Iterable<String> splitList = Splitter.fixedLength(this.dimensioneChar).split(multilinea.replace("\r", " "));
                                for (String m : splitList) {
                                    writeTermic.writeText(m, NO_PARAMS);
                                }
                            }
                            writeTermic.writeDividerLine();
                        }

                        // The footer text depends on the till's proforma setting, not on
                        // fattura.isProforma().
                        if (pc.getFatturaProforma()) {
                            writeTermic.writeText(getString(R.string.prSegueFatturaElettronica), NO_PARAMS_CENTER);
                        } else {
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr2), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr3), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartaceaElletr4), NO_PARAMS_CENTER);
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(getString(R.string.prCopiaCartacea1), NO_PARAMS_CENTER);
                            writeTermic.writeText(getString(R.string.prCopiaCartacea2), NO_PARAMS_CENTER);
                        }

                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.filTermCash));
                        // The ids are zero-padded to 4, 4 and 8 digits. For example, 3, 12 and 57
                        // print as "0003-0012-00000057". Longer ids are not truncated.
                        writeTermic.writeText(
                                String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')
                                        + '-' + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                                        + '-' + String.format("%8s", cassiere.getId()).replace(' ', '0')
                        );
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings), NO_PARAMS_CENTER);
                        this.stampaPiePagina(intestazione);
                        // Each copy is fed by spaceEnd lines and cut separately.
                        writeTermic.newLine(spaceEnd);
                        writeTermic.cutPaper();
                    }
                    // POS receipts are printed once, after all invoice copies. This happens when
                    // electronic payments are licensed with a POS configured, or when the drawer
                    // is Pagamico with a bank POS.
                    if ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null)
                    || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration)pc.getDrawerConfiguration()).isPosBancario())) {
                        if (fattura.getElectronicPaymentsPaid() != null) {
                            for (Map.Entry<String, ElectronicPaymentStructure> entry : fattura.getElectronicPaymentsPaid().entrySet()) {
                                for (ElectronicPaymentItem item : entry.getValue().getElectronicPaymentItems()) {
                                    // Only paid items with non-empty receipt text are reprinted.
                                    if (item.isPayed() && !item.getPaymentPosResult().getRicevuta().isEmpty()) {

                                        // The receipt copy count is chosen in this order: a
                                        // "SATISPAY(ARG)" key with SatisPay printing enabled uses
                                        // the SatisPay copy count. Otherwise a Pagamico drawer
                                        // with a bank POS uses its own count. Otherwise the POS
                                        // printing flag decides between the POS copy count and
                                        // zero.
                                        int copieRicevutePos = entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay() ?
                                                pc.getCopieRicevuteSatisPay() : (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration)pc.getDrawerConfiguration()).isPosBancario() ?
                                                ((PagamicoConfiguration)pc.getDrawerConfiguration()).getRicevutePos() :
                                                (pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0));
                                        for (int xRicevute = 0; xRicevute < copieRicevutePos; xRicevute++) {
                                            String _replace = item.getPaymentPosResult().getRicevuta();
                                            // One receipt string can hold several copies separated
                                            // by three newlines. Every copy inside it is printed
                                            // on each pass of the outer loop, and each pass ends
                                            // with its own feed and cut.
                                            for (String copia : _replace.split("\\n\\n\\n")) { //scorre le copie
                                                String[] rows = copia.split("\\n"); //divide le righe
                                                for (String r : rows) {
                                                    writeTermic.writeText(r, NO_PARAMS_CENTER);
                                                }
                                            }
                                            writeTermic.newLine(spaceEnd);
                                            writeTermic.cutPaper();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            packetData = new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            packetData = new TermicReplyPacketData(-3, this.mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // The connection is released on every exit, including the early -3 return and the path
            // where nothing is printed.
            writeTermic.disableConnection();
        }
        return packetData;
    }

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

    /**
     * Prints the sales receipt for obj in one of three layouts, chosen by
     * pc.getReportEcrTermica(): 2 is the English VAT layout, 1 is the Spanish "FACTURA
     * SIMPLIFICADA", and any other value is the default layout. It returns code 0 when printing
     * ends and also when the sale is excluded from fiscal printing. It returns -3 with p_08 when
     * the printer cannot be connected or an IOException occurs, and -2 with the exception message
     * for any other exception. Anything thrown after the paper is cut (receipts, coupon, card
     * slips) still returns -2, even though the receipt has already been printed.
     */
    public TermicReplyPacketData stampaScontrinoFiscale(ItemFiscaleStampa obj) {
        try {
            int num = obj.getVenban().getNumero();

            // When this is false, nothing is printed, no connection is opened, and the method
            // still returns 0.
            if (dbHandler.getNoEscludiFiscale(obj.getVenban().getId())) {
                Venban s = obj.getVenban();
                // The tobacco amount is subtracted from the printed receipt total and from exactly
                // one payment line. It is never subtracted from the item rows.
                double totalTabacci = dbHandler.getTotaleTabacchiPagamento(s);
                if (writeTermic.connection()) { //STAMPA FISCALE
                    Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 2);
                    // Kozen printers get the not-fiscal marker both before the header and again
                    // before the final cut.
                    if (writeTermic instanceof KozenPrinter) {
                        writeTermic.writeDividerLine();
                        writeTermic.writeText(getString(R.string.notFiscalDocument), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    }
                    // The icon prints centered. Alignment is then set back to START so later
                    // writes start at the left margin.
                    writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    //STAMPA ICONA
                    writeTermic.printIcon(1);
                    writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    //STAMPA INTESTAZIONE
                    if (intestazione != null && !intestazione.isRowEmpty()) {
                        writeTermic.newLine();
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
                    // Layout 2 adds this fixed line under the header.
                    if (pc.getReportEcrTermica() == 2) {
                        writeTermic.writeText("EXO 3860", NO_PARAMS_CENTER);
                    }
                    writeTermic.newLine();
                    // This line shows the current time, not the time the sale was saved.
                    writeTermic.writeText(mContext.getString(R.string.date, formatOre.format(GregorianCalendar.getInstance().getTime())));
                    writeTermic.newLine();
                    // Nutrition values are collected up front but only printed after the receipt
                    // has been cut.
                    ArrayList valori = null;
                    if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali())
                        valori = MobiposController.venbanRowsValoriNutrizionali(dbHandler, obj.getVenbanRows().toValueList());
                    if (pc.getReportEcrTermica() == 2) {
                        writeTermic.writeText("Sale No: " + num, NO_PARAMS);
                        writeTermic.writeText("Cashier: " + obj.getCassiere().getId(), NO_PARAMS);
                        // Prints the sale date, or today when the sale has no date.
                        writeTermic.writeText(StringUtils.isEmpty(s.getData()) ? DateController.internToday() : s.getData(), NO_PARAMS);
                        writeTermic.newLine();
                        writeTermic.writeDividerLine();
                        // After the item field, the amount columns are 7 (quantity), 6 (unit), 8
                        // (total), 4 (rate) and 3 (VAT code) characters wide, matching the row
                        // formats below.
                        writeTermic.writeText(String.format(allignStart(29), "ITEM") + "    QTY  UNIT   TOTAL     VAT");
                        writeTermic.writeText(String.format(spaceStart(16), DigitUtils.currencyName()) + "    " + String.format("%-12s", DigitUtils.currencyName().toUpperCase()));
                        writeTermic.writeDividerLine();
                        double totaleRighe = 0f;
                        double xTotal = 0f;
                        HashMap<Integer, ItemResocontoIva> resoconto = new HashMap<>();
                        // aliquotaRiga is only reassigned at the end of each row (after the
                        // printing branch). Discount rows (SC, SCC, SCF) and non-sale rows
                        // therefore print the VAT rate and code of the row before them.
                        AliquotaIva aliquotaRiga = null;
                        AliquotaIva aliquotaIva;
                        for (TreeNode valuesSingle : obj.getVenbanRows().toTreeList()) {
                            VenbanRow rigaPrint = (VenbanRow) valuesSingle.getValue();
                            // PVP rows are skipped completely: they are not printed, not totalled,
                            // not in the VAT summary, and they do not update aliquotaRiga.
                            if(rigaPrint.getTipo().equalsIgnoreCase("PVP"))
                                continue;

                            long productId = MobiposController.getIdProductByRowOnList(valuesSingle);
                            // Excluded products are neither printed nor added to totaleRighe.
                            if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                if (rigaPrint.getTipo().equalsIgnoreCase("RE")) {
                                    Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                    aliquotaIva = dbHandler.getAliquotaIvaById(p.getIdIva());
                                    writeTermic.writeText(Utils.centerString("REFOUND", dimensioneChar));
                                    writeTermic.writeText(Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), dimensioneChar));
                                    writeTermic.writeText(String.format(allignStart(29), p.getCodice()) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                } else if (rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                    writeTermic.writeText(String.format(allignStart(29), Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), countSub(29))) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                } else {
                                    // The "Item(s)" count sums quantities of ordinary rows only.
                                    // Refunds and discounts are left out, and it prints with 3
                                    // decimals.
                                    xTotal += rigaPrint.getQty();
                                    if (rigaPrint.isRowVendita()) {
                                        Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        aliquotaIva = dbHandler.getAliquotaIvaById(p.getIdIva());
                                        writeTermic.writeText(Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), dimensioneChar));
                                        writeTermic.writeText(String.format(allignStart(29), p.getCodice()) + " " + String.format("%7s", rigaPrint.getQtyToPrint()) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                        // A differing discounted price adds a second line with the
                                        // p_04 label, repeating quantity, price, total and VAT.
                                        if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                            writeTermic.writeText(String.format(allignStart(29), getString(R.string.p_04)) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaIva.getAliquota() + "%") + String.format("%3s", aliquotaIva.getCodiceAlpha()));
                                        }
                                    } else {
                                        writeTermic.writeText(String.format(allignStart(29), Utils.substring(rigaPrint.getDescrizioneProdottoEcr(), countSub(29))) + " " + String.format("%7s", rigaPrint.getQtyToPrint(7)) + String.format("%6s", Utils.decimalFormat(rigaPrint.getPrezzoScontato())) + String.format("%8s", Utils.decimalFormat(rigaPrint.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                    }
                                }
                                // totaleRighe adds refunds and discounts with the sign stored on
                                // the row.
                                totaleRighe += rigaPrint.getTotale();
                            }
                            // This VAT accumulation sits outside the exclusion check, so rows of
                            // excluded products still add to the VAT summary even though they are
                            // not printed and not counted in totaleRighe.
                            aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                            if (!resoconto.containsKey(rigaPrint.getIdIva())) {
                                if (aliquotaRiga != null) {
                                    // Net is taken out of a VAT-inclusive total. For example,
                                    // 12.20 at 22% gives 12.20 / 122 * 100 = 10.00 net and 2.20
                                    // VAT. The per-rate amounts are rounded row by row and then
                                    // summed.
                                    double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    resoconto.put(rigaPrint.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                }
                            } else {
                                ItemResocontoIva obj2 = resoconto.get(rigaPrint.getIdIva());
                                if (aliquotaRiga != null) {
                                    double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    obj2.setImponibile(obj2.getImponibile() + imponibile);
                                    obj2.setIva(obj2.getIva() + iva);
                                    resoconto.put(rigaPrint.getIdIva(), obj2);
                                }
                            }
                        }
                        // Tips print as quantity 1.000, with the unit price equal to the total.
                        // They go into the VAT summary but are not added to totaleRighe, so the
                        // single-type payment lines below exclude them.
                        for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                            aliquotaRiga = dbHandler.getAliquotaIvaById(extra.getIdIva());
                            if (aliquotaRiga != null) {
                                writeTermic.writeText(String.format(allignStart(29), Utils.substring(extra.getDescrizione(), countSub(29))) + " " + String.format("%7s", String.format("%.3f", 1f)) + String.format("%6s", Utils.decimalFormat(extra.getTotale())) + String.format("%8s", Utils.decimalFormat(extra.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                if (!resoconto.containsKey(aliquotaRiga.getId())) {
                                    double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                    resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(extra.getIdIva());
                                    if (obj2 != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj2);
                                    }
                                }
                            }
                        }
                        // Down-payment lines use whatever rate is left in aliquotaRiga from the
                        // last row or tip, not extra.getIdIva(). When aliquotaRiga is null they
                        // are neither printed nor added to the summary.
                        for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO)) {
                            if (aliquotaRiga != null) {
                                writeTermic.writeText(String.format(allignStart(29), Utils.substring(extra.getDescrizione(), countSub(29))) + " " + String.format("%7s", String.format("%.3f", 1f)) + String.format("%6s", Utils.decimalFormat(extra.getTotale())) + String.format("%8s", Utils.decimalFormat(extra.getTotale())) + String.format("%4s", (int) aliquotaRiga.getAliquota() + "%") + String.format("%3s", aliquotaRiga.getCodiceAlpha()));
                                if (!resoconto.containsKey(aliquotaRiga.getId())) {
                                    double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                    double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                    resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(extra.getIdIva());
                                    if (obj2 != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj2);
                                    }
                                }
                            }
                        }
                        writeTermic.writeDividerLine();
                        writeTermic.writeText(Utils.substring("Item(s) " + String.format("%.3f", xTotal), dimensioneChar));
                        writeTermic.newLine();
                        double TotaleIvaPagato = 0f;
                        // HashMap order is not defined, so the order of the per-rate VAT lines is
                        // not fixed between receipts.
                        for (Iterator<HashMap.Entry<Integer, ItemResocontoIva>> it = resoconto.entrySet().iterator(); it.hasNext(); ) {
                            HashMap.Entry<Integer, ItemResocontoIva> entry = it.next();
                            ItemResocontoIva sing = entry.getValue();
                            double imponibile = sing.getImponibile();
                            double iva = sing.getIva();

                            TotaleIvaPagato = TotaleIvaPagato + iva;
                            AliquotaIva a = dbHandler.getAliquotaIvaById(entry.getKey());
                            writeTermic.writeText(String.format(allignStart(12), "Vat " + String.format("%2s", (int) a.getAliquota()) + " % :") + String.format("%-12s", Utils.decimalFormat(iva)));
                        }
                        writeTermic.writeText(String.format(allignStart(12), "Total Vat Paid : ") + String.format("%-12s", Utils.decimalFormat(TotaleIvaPagato)));
                        writeTermic.newLine();
                        // The receipt total is the sale total minus tobacco, rounded to 2
                        // decimals.
                        writeTermic.writeText(String.format(allignStart(12), "RECEIPT TOTAL") + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(s.getTotale(), totalTabacci), 2, 4))), BOLD_PARAMS);
                        // The payment type codes print as contanti (1), carte (2), assegni (3) and
                        // credito (4). For these single types the amount shown is totaleRighe
                        // minus tobacco, not the tendered amount. Any other code lists each
                        // non-zero tender.
                        switch (s.getTipoPagamento()) {
                            case 1:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 2:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 3:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 4:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            default:
                                // the tobacco amount is deducted only from the first payment that covers it
                                boolean stampato = false;

                                // Tenders are checked in a fixed order: cards, credit, cheques,
                                // cash, then custom payments. Only a tender strictly greater than
                                // the tobacco amount can take the deduction. If none exceeds it,
                                // every tender prints at its full amount.
                                if (obj.getCarte() != 0) {
                                    if (obj.getCarte() > totalTabacci && totalTabacci != 0) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(obj.getCarte(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), obj.getCarte()));
                                    }
                                }

                                if (obj.getCredito() != 0) {
                                    if (obj.getCredito() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(obj.getCredito(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), obj.getCredito()));
                                    }
                                }

                                if (obj.getAssegni() != 0) {
                                    if (obj.getAssegni() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(obj.getAssegni(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), obj.getAssegni()));
                                    }
                                }

                                if (obj.getContanti() != 0) {
                                    if (obj.getContanti() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), obj.getContanti()));
                                    }
                                }

                                if(s.getPagamentiPersonalizzati() != null){
                                    for (VenbanPayment p : s.getPagamentiPersonalizzati()) {
                                        if (p.getImportoStampa() > totalTabacci && totalTabacci != 0 && !stampato) {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), Precision.round(Utils.substract(p.getImportoStampa(), totalTabacci), 2, 4)));
                                            stampato = true;
                                        } else {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), p.getImportoStampa()));
                                        }
                                    }
                                }
                                break;
                        }
                        writeTermic.newLine();
                        // In layout 2 any non-zero change prints, with no check on paga1.
                        if (obj.getResto() != 0)
                            writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), obj.getResto()));
                    } else {
                        double totaleRighe = 0f;
                        if (pc.getReportEcrTermica() == 1) {
                            writeTermic.writeText("FACTURA SIMPLIFICADA", B_H_CENTER_PARAMS);
                            writeTermic.writeDividerLine();
                            writeTermic.newLine();
                            // getCfScontrinoParlante() must not be null. A blank value skips the
                            // tax-id line.
                            if (!obj.getCfScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText("NIF-CIF: " + obj.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault()));
                                writeTermic.newLine();
                            }
                            writeTermic.writeText("Num. " + num + " " + this.formatData.format(GregorianCalendar.getInstance().getTime()));
                            // The ticket number prints only when it is non-zero and enabled on the
                            // till.
                            if (s.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                                writeTermic.newLine();
                                writeTermic.writeText("TICKET : " + s.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), "PRODUCTO") + "     IMPORTE");
                            writeTermic.writeDividerLine();
                            ItemResocontoIva obj3;
                            HashMap<Integer, ItemResocontoIva> resoconto = new HashMap<>();
                            // The Spanish layout prints raw rows. The default layout below groups
                            // them first.
                            for (TreeNode r : obj.getVenbanRows().toTreeList()) {
                                VenbanRow rigaPrint = (VenbanRow) r.getValue();
                                Prodotto p = null;
                                long productId = MobiposController.getIdProductByRowOnList(r);
                                if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE")) {
                                        writeTermic.writeText(Utils.centerString("RETORNO", dimensioneChar));
                                        writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                    } else if (rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(this.formatFiscaleRigo("DESCUENTO ", rigaPrint.getTotale()));
                                    } else {
                                        p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        // Weighed products (when codiciBilancia is 1) print the
                                        // quantity in kg. Their amount is quantity times list
                                        // price, rounded to 2 decimals.
                                        if (pc.getCodiciBilancia() == 1 && p.getaPeso()) {
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getQty() * rigaPrint.getPrezzo()), 2, 4)));
                                            writeTermic.writeText(rigaPrint.getQtyToPrint() + " kg x " + Utils.decimalFormat(rigaPrint.getPrezzo()));
                                        } else {
                                            // A quantity of exactly 1 prints the list price on one
                                            // line, and any discount follows on its own line.
                                            // Other quantities print "qty x discounted price" and
                                            // then the row total.
                                            if (rigaPrint.getQty() == 1)
                                                writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getQty() * rigaPrint.getPrezzo()), 2, 4)));
                                            else {
                                                writeTermic.writeText(rigaPrint.getQtyToPrint() + " x " + Utils.decimalFormat(rigaPrint.getPrezzoScontato()));
                                                writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                            }
                                        }
                                        if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                            // The discount amount is quantity times (price minus
                                            // discounted price). For example, 2 x (5.00 - 4.00) =
                                            // 2.00. The Spanish layout prints it as a positive
                                            // amount, while the default layout prints it negated.
                                            writeTermic.writeText(this.formatFiscaleRigo("DESCUENTO " + Utils.decimalFormat(rigaPrint.getSconto()) + " %", Precision.round(rigaPrint.getQty() * (Utils.substract(rigaPrint.getPrezzo(), rigaPrint.getPrezzoScontato())), 2, 4)));
                                        }
                                    }
                                    totaleRighe += rigaPrint.getTotale();
                                }
                                // The Spanish summary also includes excluded products, because
                                // this block is outside the exclusion check.
                                if (!resoconto.containsKey(rigaPrint.getIdIva())) {
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                        resoconto.put(rigaPrint.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaRiga.getDescrizione()));
                                    }
                                } else {
                                    ItemResocontoIva obj2 = resoconto.get(rigaPrint.getIdIva());
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                        obj2.setImponibile(obj2.getImponibile() + imponibile);
                                        obj2.setIva(obj2.getIva() + iva);
                                        resoconto.put(rigaPrint.getIdIva(), obj2);
                                    }
                                }
                            }
                            // Tips are printed and added to the summary. Down-payment lines
                            // (ACCONTO) below are only printed and carry no VAT entry.
                            for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.MANCE)) {
                                AliquotaIva a = dbHandler.getAliquotaIvaById(extra.getIdIva());
                                if (!resoconto.containsKey(extra.getIdIva())) {
                                    if (a != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (a.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        resoconto.put(extra.getIdIva(), new ItemResocontoIva(imponibile, iva, a.getDescrizione()));
                                    }
                                } else {
                                    obj3 = resoconto.get(extra.getIdIva());
                                    if (a != null) {
                                        double imponibile = Precision.round(((extra.getTotale() / (a.getAliquota() + 100)) * 100), 6, 4);
                                        double iva = Precision.round((extra.getTotale() - imponibile), 6, 4);
                                        obj3.setImponibile(obj3.getImponibile() + imponibile);
                                        obj3.setIva(obj3.getIva() + iva);
                                        resoconto.put(extra.getIdIva(), obj3);
                                    }

                                }
                                writeTermic.writeText(this.formatFiscaleRigo(extra.getDescrizione(), extra.getTotale()));
                            }
                            for (VenbanExtraPrint extra : obj.getExtraPrints(VenbanExtraPrint.TypeExtra.ACCONTO))
                                writeTermic.writeText(this.formatFiscaleRigo(extra.getDescrizione(), extra.getTotale()));
                            writeTermic.writeDividerLine();
                            writeTermic.writeText("IVA  " + String.format(allignStart(24), "DESCRIPCION") + "      BASE    CUOTA");
                            writeTermic.writeDividerLine();
                            for (Iterator<HashMap.Entry<Integer, ItemResocontoIva>> it = resoconto.entrySet().iterator(); it.hasNext(); ) {
                                HashMap.Entry<Integer, ItemResocontoIva> sing = it.next();
                                ItemResocontoIva ii = (ItemResocontoIva) sing.getValue();
                                double imponibile = ii.getImponibile();
                                double totalIvaSingola = ii.getIva();
                                // The first column is the VAT rate id used as the map key, not the
                                // percentage. The fields are 4, 1, 24, 10 and 9 characters wide.
                                writeTermic.writeText(String.format("%4s", sing.getKey()) + " " + String.format(allignStart(24), Utils.substring(ii.getDescrizioneIva(), countSub(24))) + String.format("%10s", Utils.decimalFormat(ii.getImponibile())) + String.format("%9s", Utils.decimalFormat(ii.getIva())));
                            }
                            writeTermic.writeDividerLine();
                            // As in layout 2, the total excludes tobacco and is rounded to 2
                            // decimals.
                            writeTermic.writeText(String.format(allignStart(12), "TOTAL (Impuestos Incl.)") + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(s.getTotale(), totalTabacci), 2, 4))), BOLD_PARAMS);
                        } else {
                            if (!obj.getCfScontrinoParlante().trim().isEmpty()) {
                                writeTermic.writeText(Utils.substring("CF-PIVA: " + obj.getCfScontrinoParlante().trim().toUpperCase(Locale.getDefault()), dimensioneChar));
                                writeTermic.newLine();
                            }
                            // The self-order block only prints for MENU_DIGITALE orders with
                            // source 20. Otherwise the ticket number prints only when it is
                            // non-zero, enabled, and there are no queue codes, because the queue
                            // block shows its own numbers.
                            if (obj.getCloudOrdini() != null && obj.getCloudOrdini().getOrdineTipo() == TipoOrdineCloud.MENU_DIGITALE && obj.getCloudOrdini().getSource() == 20) {
                                writeTermic.newLine();
                                writeTermic.writeDividerLine();
                                writeTermic.writeText("SELF-ORDER " + getString(R.string.numberUpper) + " " + obj.getCloudOrdini().getNumero(), B_H_CENTER_PARAMS);
                                if (!StringUtils.isEmpty(obj.getCloudOrdini().getNominativoOrdine())) {
                                    writeTermic.writeText(getString(R.string.riferimento), new WritePrinterParams(true, true));
                                    writeTermic.writeText(obj.getCloudOrdini().getNominativoOrdine(), new WritePrinterParams(true, true));
                                }
                                if (!StringUtils.isEmpty(obj.getCloudOrdini().getNote())) {
                                    writeTermic.writeText(getString(R.string.prNote), BOLD_PARAMS);
                                    writeTermic.writeText(Utils.fixStringAndAccents(obj.getCloudOrdini().getNote()), BOLD_PARAMS);
                                }
                                writeTermic.newLine();
                            } else if (s.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (obj.getEliminaCodes() == null || obj.getEliminaCodes().isEmpty())) {
                                writeTermic.newLine();
                                writeTermic.writeText(getString(R.string.p_02) + s.getNumeroTicket(), new WritePrinterParams(true, true));
                                writeTermic.newLine();
                            }

                            // updatePreparazioneCode is called for its effect before the queue
                            // block is printed. When it returns false, the whole block is skipped.
                            // The literal text "null" in the header or text settings is treated as
                            // empty.
                            if(obj.getEliminaCodes() != null && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(obj.getEliminaCodes())) {
                                writeTermic.newLine();
                                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                                    for (String s1 : pc.getHeaderEliminaCode().split("\\n")) {
                                        writeTermic.writeText(Utils.substring(s1.trim(), dimensioneChar), NO_PARAMS_CENTER);
                                    }
                                }

                                // The number is printed alone, centered, only when there is one
                                // code with one preparation and only one preparation point exists.
                                // Otherwise each preparation prints as "description : number",
                                // with the description cut to 35 characters.
                                if (obj.getEliminaCodes().size() == 1 && obj.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                                    writeTermic.writeText(Utils.substring(String.valueOf(obj.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), dimensioneChar), NO_PARAMS_CENTER);
                                } else {
                                    for (EliminaCode code : obj.getEliminaCodes())
                                        for (PreparazioneCode p : code.getPreparazioneCodes())
                                            writeTermic.writeText(Utils.substring(p.getDescrizione().trim(), 35) + " : " + p.getNumerazione(), BOLD_PARAMS);
                                }

                                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                                    writeTermic.newLine();
                                    for (String s1 : pc.getTestoEliminaCode().split("\\n"))
                                        writeTermic.writeText(Utils.substring(s1, dimensioneChar), NO_PARAMS_CENTER);
                                }
                                writeTermic.newLine();
                            }

                            // The euro symbol prints as "EUR", and any other symbol as it is.
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.descrizioneUpper)) + String.format("%12s", mContext.getString(R.string.prPrezzoRow, DigitUtils.currencySymbol().equalsIgnoreCase("€") ? "EUR" : DigitUtils.currencySymbol())), BOLD_PARAMS);
                            writeTermic.writeDividerLine();
                            double ivaTot = 0f;
                            // Rows are grouped using the point of sale's variant setting and the
                            // last price list of this sale before printing.
                            for (TreeNode valuesSingle : MobiposController.raggruppaMovimenti(obj.getVenbanRows(), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(s.getId())).toTreeList()) {
                                VenbanRow rigaPrint = (VenbanRow) valuesSingle.getValue();
                                long productId = MobiposController.getIdProductByRowOnList(valuesSingle);
                                if (!dbHandler.getEscludiByProductId(productId, 0)) {
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE"))
                                        writeTermic.writeText(Utils.centerString(getString(R.string.reso), dimensioneChar));
                                    if (rigaPrint.getTipo().equalsIgnoreCase("RE") || rigaPrint.getTipo().equalsIgnoreCase("SC") || rigaPrint.getTipo().equalsIgnoreCase("SCC") || rigaPrint.getTipo().equalsIgnoreCase("SCF")) {
                                        writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), rigaPrint.getTotale()));
                                    } else {
                                        Prodotto p = dbHandler.getProductById(productId, pv.getCountryId(), rigaPrint.getIdListino());
                                        if (pc.getCodiciBilancia() == 1 && p.getaPeso()) {
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round((rigaPrint.getPrezzo() * rigaPrint.getQty()), 2, 4)));
                                            // The unit price uses the decimal places of the row's
                                            // own price list.
                                            writeTermic.writeText(rigaPrint.getQtyToPrint() + " kg x " + Utils.customDecimalFormat(rigaPrint.getPrezzo(), MobiPOSApplication.getListino(mContext, rigaPrint.getIdListino()).getDecimali()));
                                        } else {
                                            if (rigaPrint.getQty() != 1)
                                                writeTermic.writeText(rigaPrint.getQtyToPrint() + " x " + Utils.customDecimalFormat(rigaPrint.getPrezzo(), MobiPOSApplication.getListino(mContext, rigaPrint.getIdListino()).getDecimali()));
                                            // The amount printed is quantity times list price. The
                                            // discount follows as a negative line, so together
                                            // they give the row total. For example, 3 x 2.00 =
                                            // 6.00, and at a discounted price of 1.50 the discount
                                            // is -1.50, leaving 4.50.
                                            writeTermic.writeText(this.formatFiscaleRigo(rigaPrint.getDescrizioneProdottoEcr(), Precision.round(rigaPrint.getQty() * (rigaPrint.getPrezzo()), 2, 4)));
                                            if (rigaPrint.getPrezzo() != rigaPrint.getPrezzoScontato()) {
                                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.p_04) + Utils.decimalFormat(rigaPrint.getSconto()) + " %", -Precision.round(Utils.substract(rigaPrint.getPrezzo(), rigaPrint.getPrezzoScontato()) * rigaPrint.getQty(), 2, 4)));
                                            }
                                        }

                                    }
                                    totaleRighe += rigaPrint.getTotale();
                                    // In the default layout, VAT is only summed for non-excluded
                                    // rows, because it sits inside the exclusion check. Net is
                                    // then totaleRighe minus this VAT.
                                    AliquotaIva aliquotaRiga = dbHandler.getAliquotaIvaById(rigaPrint.getIdIva());
                                    if (aliquotaRiga != null) {
                                        double imponibile = Precision.round(((rigaPrint.getTotale() / (aliquotaRiga.getAliquota() + 100)) * 100), 6, 4);
                                        ivaTot += Precision.round((rigaPrint.getTotale() - imponibile), 6, 4);
                                    }
                                }
                            }

                            //NUOVA DESCRIZIONE RESOCONTO
                            writeTermic.writeDividerLine();
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd12)) + String.format("%12s", Utils.decimalFormat(Utils.substract(totaleRighe, ivaTot))), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.dmd13)) + String.format("%12s", Utils.decimalFormat(ivaTot)), BOLD_PARAMS);
                            writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totaleRighe)), BOLD_PARAMS);
                            writeTermic.writeDividerLine();
                        }
                        // Unlike the layout above, code 1 here prints the tendered cash minus
                        // tobacco. Codes 2 to 4 print totaleRighe minus tobacco.
                        switch (s.getTipoPagamento()) {
                            case 1:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                break;
                            case 2:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(totaleRighe, totalTabacci)));
                                break;

                            case 3:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(totaleRighe, totalTabacci)));
                                break;
                            case 4:
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(totaleRighe, totalTabacci)));
                                break;

                            default:
                                // the tobacco amount is deducted only from the first payment that covers it
                                boolean stampato = false;
                                if (obj.getCarte() != 0) {
                                    if (obj.getCarte() > totalTabacci && totalTabacci != 0) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), Utils.substract(obj.getCarte(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.carte), obj.getCarte()));
                                    }
                                }

                                if (obj.getCredito() != 0) {
                                    if (obj.getCredito() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), Utils.substract(obj.getCredito(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.credito), obj.getCredito()));
                                    }
                                }

                                if (obj.getAssegni() != 0) {
                                    if (obj.getAssegni() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), Utils.substract(obj.getAssegni(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.assegni), obj.getAssegni()));
                                    }
                                }

                                if (obj.getContanti() != 0) {
                                    if (obj.getContanti() > totalTabacci && totalTabacci != 0 && !stampato) {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), Utils.substract(obj.getContanti(), totalTabacci)));
                                        stampato = true;
                                    } else {
                                        writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.contanti), obj.getContanti()));
                                    }
                                }

                                if(s.getPagamentiPersonalizzati() != null){
                                    for (VenbanPayment p : s.getPagamentiPersonalizzati()) {
                                        if (p.getImportoStampa() > totalTabacci && totalTabacci != 0 && !stampato) {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), Utils.substract(p.getImportoStampa(), totalTabacci)));
                                            stampato = true;
                                        } else {
                                            writeTermic.writeText(this.formatFiscaleRigo(p.getFormaPagamento(), p.getImportoStampa()));
                                        }
                                    }
                                }
                                break;
                        }
                        // The stored change prints only when it is non-zero and paga1 is positive.
                        // It is labelled resto in the default layout and change in layout 1.
                        // Otherwise, cash above the sale total prints as change. That comparison
                        // uses the full total, including tobacco.
                        if (obj.getResto() != 0 && s.getPaga1() > 0) {
                            if (pc.getReportEcrTermica() == 0)
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), obj.getResto()));
                            else
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.change), obj.getResto()));
                        } else {
                            if (obj.getContanti() > obj.getVenban().getTotale())
                                writeTermic.writeText(this.formatFiscaleRigo(getString(R.string.resto), Utils.substract(obj.getContanti(), obj.getVenban().getTotale())));
                        }

                        // Only applies with more than one cover, which also rules out dividing by
                        // zero. For example, 60.00 over 4 covers prints 15.00.
                        if (pc.getContoRomana() && obj.getNumOfCoperti() > 1) {
                            writeTermic.newLine();
                            writeTermic.writeText(getString(R.string.totAPersona) + " : " + Utils.decimalFormat(s.getTotale() / obj.getNumOfCoperti()) + " " + DigitUtils.currencyName());
                        }

                        writeTermic.writeDividerLine();
                        writeTermic.newLine();
                        if (ao.isModuloRistorazione() && obj.getSala() != null && obj.getTavolo() != null) {
                            writeTermic.writeText(getString(R.string.filTermCashTavSala));
                            // Ids are zero-padded to minimum widths: point of sale 4, till 4 and
                            // cashier 8. For example, 12 becomes "0012". Table and room
                            // descriptions are cut to 14 characters.
                            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", obj.getCassiere().getId()).replace(' ', '0') + "-" + Utils.substring(obj.getTavolo().getDescrizionePrint(), 14) + "-" + Utils.substring(obj.getSala().getDescrizione(), 14));
                        } else {
                            writeTermic.writeText(getString(R.string.filTermCash));
                            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", obj.getCassiere().getId()).replace(' ', '0'));
                        }
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.greetings), NO_PARAMS_CENTER);
                    }

                    // The takeaway slip prints only for an Asporto with a positive id and no room.
                    if (obj.getTavolo() != null && obj.getTavolo() instanceof Asporto && obj.getTavolo().getId() > 0 && obj.getTavolo().getIdSala() == 0)
                        stampaAsportoTavolo((Asporto) obj.getTavolo());

                    if(pc.getStampaSituazionePunti() && obj.getFidelity() != null)
                        stampaSituazioniPunti(obj.getCloudOrdini(), s, obj.getFidelity());

                    // getNote() must not be null. Notes are split on newlines, carriage returns
                    // become spaces, and each line is broken into chunks of dimensioneChar
                    // characters.
                    if (!obj.getNote().isEmpty()) {
                        writeTermic.writeText(getString(R.string.note), NO_PARAMS_CENTER);
                        for (String nota : Utils.fixStringAndAccents(obj.getNote()).trim().split("\n"))
                            for (String s1 : Splitter.fixedLength(dimensioneChar).split(nota.replace("\r", " ")))
                                writeTermic.writeText(s1, NO_PARAMS);
                        writeTermic.newLine();
                    }

                    stampaPiePagina(intestazione);
                    writeTermic.newLine();

                    if (pc.getStampaBarcodeDocumentoCommerciale()) {
                        // The barcode value is the point of sale padded to 3, the till padded to 4
                        // and the sale id padded to 9. For example, 5, 2 and 1234 give
                        // "0050002000001234". These widths are minimums, and longer ids are not
                        // cut.
                        String value = String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0') + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + StringUtils.leftPad(String.valueOf(obj.getVenban().getId()), 9, "0");
                        writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                        writeTermic.stampaBarcode(value, 73);
                        writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    }

                    if(writeTermic instanceof KozenPrinter) {
                        writeTermic.newLine();
                        writeTermic.writeText(getString(R.string.notFiscalDocument), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    }

                    // The feed, drawer opening and cut end the receipt itself. The payment
                    // receipts, coupon and card slips that follow come out as separate cut slips.
                    writeTermic.newLine(spaceEnd);
                    writeTermic.openDrawer();
                    writeTermic.cutPaper();

                    //STAMPA RICEVUTE PAGAMENTI ELETTRONICI
                    if(((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) && obj.getElectronicPaymentsPaid() != null){
                        for(Map.Entry<String, ElectronicPaymentStructure> el : obj.getElectronicPaymentsPaid().entrySet()){
                            for(ElectronicPaymentItem ep : el.getValue().getElectronicPaymentItems()){
                                if (ep.isPayed() && !ep.getPaymentPosResult().getRicevuta().isEmpty()) {
                                    int copie;
                                    // The copy count is taken from the first rule that applies. A
                                    // "SATISPAY(ARG)" key with SatisPay receipts enabled uses the
                                    // SatisPay copies. A Pagamico bank POS uses its receipt count.
                                    // Otherwise the POS copies are used if enabled, else 0, which
                                    // prints nothing.
                                    if (el.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) {
                                        copie = pc.getCopieRicevuteSatisPay();
                                    } else {
                                        if (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()) {
                                            copie = ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos();
                                        } else {
                                            copie = pc.isStampaRicevutaPos() ? pc.getCopieRicevutaPos() : 0;
                                        }
                                    }
                                    // Each copy is printed as its own slip with its own feed and
                                    // cut.
                                    for (int i = 0; i < copie; i++) {
                                        // Splitting on triple newlines first removes the blank
                                        // gaps between blocks. The remaining lines are each
                                        // printed centered.
                                        for (String s3 : ep.getPaymentPosResult().getRicevuta().split("\\n\\n\\n")) {
                                            for (String s2 : s3.split("\\n"))
                                                writeTermic.writeText(s2, NO_PARAMS_CENTER);
                                        }
                                        writeTermic.newLine(spaceEnd);
                                        writeTermic.cutPaper();
                                    }
                                }
                            }
                        }
                    }

                    //PROMOZIONE COUPON
                    CouponRegolaGenerazione coupon = CouponsController.getNextCouponCodeByType(mContext, obj.getVenban().getTotale(), obj.getVenban().getVenbanFidelity().getIdFidelity() != 0 ? CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN, ao);
                    // When a coupon is issued, the sale records its code and the coupon is removed
                    // for that user type, so it is not handed out again. getVenbanFidelity() must
                    // not be null.
                    if(coupon != null) {
                        stampaCoupon(coupon);
                        obj.getVenban().setVenbanGenerazioneCoupon(new VenbanGenerazioneCoupon(obj.getVenban().getId(), coupon.getCodice()));
                        CouponsController.removeCoupon(mContext, coupon, obj.getVenban().getVenbanFidelity().getIdFidelity() != 0 ?  CouponsController.CouponUsers.FIDELITY : CouponsController.CouponUsers.UNKNOWN);
                    }

                    //PERSONALIZZAZIONI PAYED CARD
                    //TALLONCINO CARTA
                    if(obj.getReleasePayCard() != null && (!obj.getReleasePayCard().getProfilo().isWallet() || obj.getReleasePayCard().getEmail().isEmpty())) {
                        // A released card slip prints unless the profile is a wallet and an email
                        // is set.
                        stampaTallonsPayedCard(obj.getReleasePayCard(), false);
                    }

                    // Used cards print a summary slip only when their profile asks for one.
                    if(obj.getUsedPayedCard() != null && !obj.getUsedPayedCard().isEmpty()) {
                        for(PayedCardBasic p : obj.getUsedPayedCard())
                            if (p.getProfilo().isStampaRiepilogo())
                                stampaTallonsPayedCard(p, false);
                    }

                    //valori nutrizionali
                    if (MobiPOSApplication.getAo(mContext).isModuloValoriNutrizionali() && valori != null && !valori.isEmpty()) {
                        // Nutrition values were collected before printing. They only print when
                        // the till's temporary report setting is 1.
                        if (MobiPOSApplication.getPc(mContext).getTempReportValoriNutrizionaliCassa() == 1) {
                            stampaValoriNutrizionali(valori, obj.getVenban().getNumero(), obj.getVenban().getData());
                        }
                    }
                } else {
                    // Failing to connect reports the same -3 code and message as an IOException.
                    return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            }
            return new TermicReplyPacketData(0, "");
        } catch (IOException ex) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception exception) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, exception.getMessage()));
        } finally {
            // Runs on every path, including the excluded-sale path where connection() was never
            // called and the path where the connection failed.
            writeTermic.disableConnection();
        }
    }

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

    /**
     * Returns 0 on success, -3 when the printer can't be reached or an IOException occurs, and -2
     * with the message for any other exception. When manageConnection is false, the caller owns
     * the connection and it is left open.
     */
    public TermicReplyPacketData stampaTallonsPayedCard(final PayedCardBasic payedCard, boolean manageConnection) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        try {
            if (manageConnection) {
                if (!writeTermic.connection()) {
                    return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            }

            this.writeTermic.newLine(2);
            // There is no default branch, so other operation types print no title and no amount.
            switch (payedCard.getTypeOperazione()) {
                case RICARICA:
                    this.writeTermic.writeText(mContext.getString(R.string.ricarica,
                            payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata)).toUpperCase(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case EMISSIONE:
                    this.writeTermic.writeText(getString(R.string.rilascio) + " " + (payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata).toUpperCase()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case PAGAMENTO:
                    this.writeTermic.writeText(getString(R.string.prRiepilogo) + " " + (payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata).toUpperCase()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
            }
            this.writeTermic.writeDividerLine();

            this.writeTermic.newLine();
            this.writeTermic.writeText(mContext.getString(R.string.nominativo).toUpperCase() + " : ");
            this.writeTermic.writeText(payedCard.getNome() + " " + payedCard.getCognome());
            this.writeTermic.newLine();

            if (payedCard.haveScadenza()) {
                this.writeTermic.writeText(String.format("%-17s", getString(R.string.validitaFino)));
                this.writeTermic.writeText(payedCard.getDataScadenzaStr(mContext).replace("/", "-"));
                this.writeTermic.newLine();
            }

            switch (payedCard.getTypeOperazione()) {
                case RICARICA:
                case EMISSIONE:
                    // The label is padded to 16 characters and the amount is right-aligned in 16.
                    // A longer label is not cut, so it pushes the amount further along the line.
                    this.writeTermic.writeText(String.format("%-16s", getString(R.string.importo).toUpperCase() + " : ") + String.format("%16s", Utils.decimalFormat(payedCard.getSaldo())));
                    break;
                case PAGAMENTO:
                    // For a payment the remaining balance is shown, e.g. saldo 50.00 minus
                    // saldoInConto 12.50 prints 37.50.
                    this.writeTermic.writeText(String.format("%-16s", getString(R.string.saldoResiduo) + " : ") + String.format("%16s", Utils.decimalFormat(Utils.substract(payedCard.getSaldo(), payedCard.getSaldoInConto()))));
                    break;
            }


            this.writeTermic.newLine(1);
            // The card-number barcode is always printed except for EMISSIONE, where the card
            // profile has to allow it.
            if (!payedCard.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || payedCard.getProfilo().isStampaNumCard()) {
                this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                // 0x49 is the same value as the 73 passed for footer barcodes in stampaPiePagina.
                this.writeTermic.stampaBarcode(payedCard.getNumCard(), 0x49);
                this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                this.writeTermic.newLine(1);
            }

            // spaceEnd blank lines are fed before the cut so the last printed line clears the
            // cutter.
            this.writeTermic.newLine(this.spaceEnd);
            this.writeTermic.cutPaper();

            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This also runs after the early return for a failed connect, so disableConnection is
            // called even when connection() returned false.
            if (manageConnection) {
                writeTermic.disableConnection();
            }
        }
    }

    public void stampaSituazioniPunti(CloudOrdini cloudOrdini, Venban venbanOptional, Fidelity fidelity) throws Exception {
        int puntiUsati;
        writeTermic.writeDividerLine();
        this.writeTermic.writeText(getString(R.string.fid1));
        this.writeTermic.writeText("FIDELITY CARD: " + fidelity.getNumCard(), new WritePrinterParams(true, true));
        int puntiAttuali = fidelity.getPuntiDisponibli();
        if (venbanOptional != null) {
            puntiUsati = venbanOptional.getVenbanFidelity().getPuntiUsati();
            // Balance after this sale is available points plus points earned minus points spent,
            // e.g. 100 + 10 - 30 = 80.
            puntiAttuali += venbanOptional.getVenbanFidelity().getPuntiPresi() - venbanOptional.getVenbanFidelity().getPuntiUsati();
            // Points from a linked cloud order count only in the printed "used" figure and never
            // change puntiAttuali.
            if (venbanOptional.getIdOrdineEstore() != 0 && cloudOrdini != null) {
                puntiUsati += cloudOrdini.getPuntiUsati();
            }
            writeTermic.writeText(getString(R.string.fid2) + " : " + puntiUsati);
            writeTermic.writeText(getString(R.string.fid3) + " : " + venbanOptional.getVenbanFidelity().getPuntiPresi());
            // This prints the card's points before the sale, as a starting figure for the two
            // lines above.
            writeTermic.writeText(getString(R.string.fid5) + " : " + fidelity.getPuntiDisponibli());
        }
        writeTermic.writeText(getString(R.string.fid4) + " : " + puntiAttuali);
        writeTermic.writeDividerLine();
        writeTermic.newLine();
    }

    private void stampaPiePagina(Intestazione i) throws Exception {
        this.stampaPiePagina(i, NO_PARAMS_CENTER);
    }

    private void stampaPiePagina(Intestazione i, WritePrinterParams parameters) throws Exception {
        // A null header prints nothing at all, not even the trailing newline.
        if (i == null) {
            return;
        }

        if (i.getPie1() != null && !StringUtils.isEmpty(i.getPie1().getPie())) {
            switch (i.getPie1().getBehaviour()) {
                case 1:
                    // Alignment is set back to START afterwards so the following lines are not
                    // centred.
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.stampaQr(i.getPie1().getPie());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    break;
                case 2:
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.stampaBarcode(i.getPie1().getPie(), 73);
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    break;
                default:
                    // With null parameters, only a QR or barcode footer is printed and every text
                    // footer line is skipped.
                    if (parameters != null) {
                        this.writeTermic.writeText(i.getPie1().getPie(), parameters);
                    }
                    break;
            }
        }

        if (parameters != null) {
            if (i.getPie2() != null && !StringUtils.isEmpty(i.getPie2().getPie())) {
                this.writeTermic.writeText(i.getPie2().getPie(), parameters);
            }
            if (i.getPie3() != null && !StringUtils.isEmpty(i.getPie3().getPie())) {
                this.writeTermic.writeText(i.getPie3().getPie(), parameters);
            }
            if (i.getPie4() != null && !StringUtils.isEmpty(i.getPie4().getPie())) {
                this.writeTermic.writeText(i.getPie4().getPie(), parameters);
            }
            if (i.getPie5() != null && !StringUtils.isEmpty(i.getPie5().getPie())) {
                this.writeTermic.writeText(i.getPie5().getPie(), parameters);
            }
        }
        this.writeTermic.newLine();
    }

    /**
     * Prints the financial report to the thermal printer and returns a reply code. The code is 0
     * on success, -3 when the connection fails or an IOException occurs, and -2 with the exception
     * message for any other failure. The finally block disables the connection on every path,
     * including the early return below.
     */
    public TermicReplyPacketData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filters, ItemCompleteRapportoFinanziario completeRapportoFinanziario) {
        try {
            // Nothing is written until the connection succeeds. Returning here still runs the
            // finally block, so disableConnection is called even though connection() reported
            // failure.
            if (!writeTermic.connection()) {
                return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
            }

            // The header is loaded with type 2 for this till. When none is found, both the header
            // and the blank line after it are skipped.
            Intestazione intestazione = dbHandler.getIntestazione(ao.getIdPuntoCassa(), 2);
            if (intestazione != null) {
                // Rows that are blank after trimming are skipped, so an empty header row leaves no
                // blank line on paper.
                if (!intestazione.getRow1().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow1(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow2().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow2(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow3().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow3(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow4().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow4(), NO_PARAMS_CENTER);
                }

                if (!intestazione.getRow5().trim().isEmpty()) {
                    writeTermic.writeText(intestazione.getRow5(), NO_PARAMS_CENTER);
                }

                writeTermic.newLine();
            }

            writeTermic.writeText(getString(R.string.rps1), B_H_CENTER_PARAMS);

            writeTermic.newLine(2);

            //Stampo le date di inizio e di fine rapporto finanziario
            if (filters.getTypeOfRapporto() == 0) {
                writeTermic.writeText(getString(R.string.rps2) + filters.getTmpInizio(formatData));
                writeTermic.writeText(getString(R.string.rps3) + filters.getTmpFine(formatData));
            } else {
                writeTermic.writeText(getString(R.string.rapportoFinaziarioAl) + formatOre.format(GregorianCalendar.getInstance().getTime()));
                if (filters.dateIsEdit()) {
                    writeTermic.writeText(mContext.getString(R.string.prDalOraAlOre, filters.getOraInizio(), filters.getOraFine()));
                }
            }

            // A cashier id of 0 means all cashiers. Any other id is looked up by id to print the
            // name.
            writeTermic.writeText(getString(R.string.prCashier) + (filters.getIdCassiere() == 0 ? getString(R.string.all) : dbHandler.getCassiereSync(filters.getIdCassiere(), null, false).getNominativo()));

            // The room line is printed only when a room filter is set, meaning a non-zero id.
            if (filters.getIdSala() != 0) {
                writeTermic.writeText(getString(R.string.sala) + " : " + filters.getNomeSala(mContext, dbHandler), NO_PARAMS);
            }

            writeTermic.writeDividerLine();
            writeTermic.newLine(2);

            writeTermic.writeText(getString(R.string.scontrini), BOLD_PARAMS);
            // Each summary row pairs a label with a value right-aligned in 12 characters. For
            // example, "12.50" is printed as seven spaces followed by "12.50".
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrini)) + String.format("%12s", completeRapportoFinanziario.getItemRFScontrini().getTotaleNumeroScontrini()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotalePezzi())));
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.receiptCanceledUpper), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotale())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrini)) + String.format("%12s", completeRapportoFinanziario.getItemRFAnnulli().getNumero()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotalePezzi())));
            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.rps9), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroSconti())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFScontrini().getTotaleMovimentiSconti()));

            writeTermic.newLine();

            writeTermic.writeText(getString(R.string.rps10), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleEuro())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleMovimenti())));

            writeTermic.writeDividerLine();

            // Covers and service charge exist only with the restaurant module.
            if (ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.prCoperti), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFCoperti().getTotaleEuro())));
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFCoperti().getTotaleNumero()));
                writeTermic.newLine();

                writeTermic.writeText(getString(R.string.servizio), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFServizio().getTotaleEuro())));
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFServizio().getTotaleNumero()));
                writeTermic.newLine();
            }

            // The value is rounded half up to two decimals before formatting, so 12.346 prints as
            // 12.35.
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps102)) + String.format("%12s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviIncassati(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps103)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi())), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps104)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleFattureDirette())), BOLD_PARAMS);
            writeTermic.writeDividerLine();

            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps105)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps106)) + String.format("%12s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureScontrino(), 2, BigDecimal.ROUND_HALF_UP))), BOLD_PARAMS);
            writeTermic.newLine();


            // This section is printed only for a non-null, non-empty list. The list is walked
            // twice: the first pass prints items whose getCorrispettivoNonPagato() is 0
            // (collected), and the second prints those equal to 1 (not collected). Any other value
            // appears in neither pass.
            if (completeRapportoFinanziario.getFormePagamento() != null && !completeRapportoFinanziario.getFormePagamento().isEmpty()) {
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps107)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviIncassati())), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamento()) {
                    if (item.getCorrispettivoNonPagato() == 0) {
                        // One-level payments are printed in bold. In multi-level lists, names
                        // equal to p1 through p4 (ignoring case) print flush left. All other names
                        // are indented four spaces and use a 16-character label field.
                        if (item.isOneLevelPayment())
                            writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                        else {
                            if (item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            } else {
                                writeTermic.writeText("    " + String.format(allignStart(16), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            }
                        }
                    }

                }
                writeTermic.newLine();

                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps108) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi()))), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamento()) {
                    if (item.getCorrispettivoNonPagato() == 1) {
                        if (item.isOneLevelPayment())
                            writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())), BOLD_PARAMS);
                        else {
                            if (item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    item.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                writeTermic.writeText(String.format(allignStart(12), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            } else {
                                writeTermic.writeText("    " + String.format(allignStart(16), item.getTipoPagamento()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                            }
                        }
                    }

                }
                writeTermic.newLine();
            }

            writeTermic.writeText(getString(R.string.rps101), BOLD_PARAMS);
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps6)) + String.format("%12s", completeRapportoFinanziario.getItemRFFatture().getTotaleEuro()));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.numPezzi)) + String.format("%12s", completeRapportoFinanziario.getItemRFFatture().getNumero()));
            writeTermic.newLine();

            if (completeRapportoFinanziario.getFormePagamentoFatture() != null && !completeRapportoFinanziario.getFormePagamentoFatture().isEmpty()) {

                writeTermic.writeText(getString(R.string.rps109), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));

                for (ItemRFFormePagamento item : completeRapportoFinanziario.getFormePagamentoFatture()) {
                    // Each row is a payment name, a receipt count and an amount, in 19 + 5 + 14
                    // columns.
                    writeTermic.writeText(String.format(allignStart(19), item.getTipoPagamento()) + String.format("%5s", item.getNumScontrini()) + String.format("%14s", Utils.decimalFormat(item.getValore())));
                }

                writeTermic.writeDividerLine();
                writeTermic.newLine();
            }

            if (completeRapportoFinanziario.getMovimentiCassa() != null && !completeRapportoFinanziario.getMovimentiCassa().isEmpty()) {
                // Only non-zero movements are printed and summed, so the TOTAL line equals the sum
                // of the rows shown.
                double totMov = 0;

                writeTermic.writeText(getString(R.string.rps13), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.descrizione)) + String.format("%12s", DigitUtils.currencyName()));

                writeTermic.writeDividerLine();
                for (MovimentiCassa item : completeRapportoFinanziario.getMovimentiCassa()) {
                    if (item.getValore() != 0) {
                        writeTermic.writeText(String.format(allignStart(12), item.getOperazione()) + String.format("%12s", Utils.decimalFormat(item.getValore())));
                        totMov += item.getValore();
                    }
                }
                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.totalUpper)) + String.format("%12s", Utils.decimalFormat(totMov)));
                writeTermic.newLine();
            }

            //STAMPA RAPPORTO INCASSI
            if (completeRapportoFinanziario.getRiepilogoIncassi() != null && !completeRapportoFinanziario.getRiepilogoIncassi().isEmpty()) {

                writeTermic.newLine();

                writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps111)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(12), getString(R.string.payment)) + String.format("%12s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();

                // Incoming amounts are regrouped by the descriptions from
                // getFormePagamentoGrouped. Each incoming key is compared, ignoring case, with
                // every member name of every group. A matching amount is added under that group's
                // description, and a key that matches no group is stored under its own name. For
                // example, keys "Cash" = 10 and "Contanti" = 5 that are both members of one group
                // give a single entry of 15 under that group's description. A key listed in two
                // groups, or twice in one group, is added once for each match.
                ArrayList<FormaPagamentoGrouped> fpg = dbHandler.getFormePagamentoGrouped();
                HashMap<String, Float> group = new HashMap<>();

                for (Map.Entry<String, Float> item : completeRapportoFinanziario.getRiepilogoIncassi().entrySet()) {
                    boolean contains = false;
                    for (FormaPagamentoGrouped itemFPG : fpg) {
                        for (int i = 0; i < itemFPG.getFormePagamentoGrouped().length(); i++) {
                            if (item.getKey().equalsIgnoreCase(itemFPG.getFormePagamentoGrouped().getString(i))) {
                                if (group.containsKey(itemFPG.getDescrizione())) {
                                    // containsKey was checked just above, so get returns a stored
                                    // value here. The Float is read back through its string form
                                    // before the new amount is added.
                                    float oldV = Float.parseFloat(String.valueOf(group.get(itemFPG.getDescrizione())));
                                    float newV = Float.parseFloat(String.valueOf(item.getValue()));
                                    group.put(itemFPG.getDescrizione(), oldV + newV);
                                } else {
                                    group.put(itemFPG.getDescrizione(), Float.parseFloat(String.valueOf(item.getValue())));
                                }
                                contains = true;
                            }
                        }
                    }
                    if (!contains) {
                        group.put(item.getKey(), Float.parseFloat(String.valueOf(item.getValue())));
                    }
                }

                for (Map.Entry<String, Float> item : group.entrySet()) {
                    // The Float is turned into a double through its string, so the digits match
                    // the float's shortest text. For example, 0.1f becomes 0.1 rather than
                    // 0.10000000149. The result is then rounded half up to two decimals.
                    writeTermic.writeText(String.format(allignStart(12), item.getKey()) + String.format("%12s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(item.getValue())), 2, BigDecimal.ROUND_HALF_UP))));
                }

                writeTermic.writeDividerLine();
            }

            //STAMPA ALIQUOTE IVA
            if (pc.getStampaReportAliquoteIvaRF() && completeRapportoFinanziario.getAliquoteIva() != null && !completeRapportoFinanziario.getAliquoteIva().isEmpty()) {
                writeTermic.writeText(getString(R.string.tabAliquote), BOLD_PARAMS);

                writeTermic.writeDividerLine();
                double totale = 0;
                double totImponibile = 0;
                double totIVa = 0;
                for (ItemRFAliquoteIva item : completeRapportoFinanziario.getAliquoteIva()) {
                    writeTermic.writeText(String.format(allignStart(0), item.getDescrizioneAliquota()));
                    writeTermic.writeText(String.format(allignStart(28), getString(R.string.rps112)) + String.format("%14s", getString(R.string.rps113)) + String.format("%14s", getString(R.string.totalUpper)));
                    writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(item.getTotaleImponibile())) + String.format("%14s", Utils.decimalFormat(item.getTotaleIva())) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    totale += item.getTotale();
                    totImponibile += item.getTotaleImponibile();
                    totIVa += item.getTotaleIva();
                }

                writeTermic.writeDividerLine();
                writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totIVa, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP))));
                writeTermic.newLine();
            }

            //STAMPA CORRISPETTIVI
            if (pc.getStampaReportCorrispettiviRF() && completeRapportoFinanziario.getCorrispettivi() != null && !completeRapportoFinanziario.getCorrispettivi().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps115), BOLD_PARAMS);
                writeTermic.writeDividerLine();
                double totale = 0;
                double totImponibile = 0;
                double totIVa = 0;

                // Rows follow the iteration order of the map, which is keyed by a Double. The
                // totals are handled the same way as in the VAT table above.
                for (Map.Entry<Double, ItemRFAliquoteIva> item : completeRapportoFinanziario.getCorrispettivi().entrySet()) {
                    ItemRFAliquoteIva iaiva = item.getValue();
                    writeTermic.writeText(String.format(allignStart(0), iaiva.getDescrizioneAliquota()));
                    writeTermic.writeText(String.format(allignStart(28), getString(R.string.rps112)) + String.format("%14s", getString(R.string.rps113)) + String.format("%14s", getString(R.string.totalUpper)));
                    writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(iaiva.getTotaleImponibile())) + String.format("%14s", Utils.decimalFormat(iaiva.getTotaleIva())) + String.format("%14s", Utils.decimalFormat(iaiva.getTotale())));
                    totale += iaiva.getTotale();
                    totImponibile += iaiva.getTotaleImponibile();
                    totIVa += iaiva.getTotaleIva();
                }
                writeTermic.writeDividerLine();

                writeTermic.writeText(String.format(allignStart(28), Utils.decimalFormat(Precision.round(totImponibile, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totIVa, 2, BigDecimal.ROUND_HALF_UP))) + String.format("%14s", Utils.decimalFormat(Precision.round(totale, 2, BigDecimal.ROUND_HALF_UP))));
                writeTermic.newLine();
            }

            //STAMPA VENDITA CASSIERI
            if (pc.getStampaReportCassiereRF() && completeRapportoFinanziario.getVenditaCassieri() != null && !completeRapportoFinanziario.getVenditaCassieri().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps17), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%9s", getString(R.string.scontrinilower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaCassiere item : completeRapportoFinanziario.getVenditaCassieri()) {
                    // Cashiers with a zero sales value are left out. The name is shortened with
                    // Utils.substring before padding, and a single space separates it from the
                    // count column.
                    if (item.getValoreEuro() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getNominativo(), countSub(23))) + " " + String.format("%9s", item.getNumeroScontrini()) + String.format("%14s", Utils.decimalFormat(item.getValoreEuro())));
                }

                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA VENDITA CAMERIERI
            if (completeRapportoFinanziario.getVenditaCamerieri().isEmpty() == false && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.rps18), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%8s", getString(R.string.coperto)) + String.format("%15s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaCameriere item : completeRapportoFinanziario.getVenditaCamerieri()) {
                    // Waiters with a zero sales value are left out. The column widths are 24, then
                    // a space, then 8 and 15.
                    if (item.getValoreEuro() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getNominativo(), countSub(24))) + " " + String.format("%8s", item.getPzCoperto()) + String.format("%15s", Utils.decimalFormat(item.getValoreEuro())));
                }

                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA CATEGORIE MERCEOLOGICHE
            if (pc.getStampaReportCategorieMerceologicheRF() && completeRapportoFinanziario.getItemRFCategorie() != null && !completeRapportoFinanziario.getItemRFCategorie().isEmpty()) {

                writeTermic.newLine(2);
                writeTermic.writeText(getString(R.string.rps117), BOLD_PARAMS);
                double tot = 0;
                double num = 0;
                for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> item : completeRapportoFinanziario.getItemRFCategorie()) {
                    // A piece count with no fractional part (x % 1 == 0) prints as an integer.
                    // Otherwise it prints with three decimals: 3.0 prints as "3", and 2.5 goes
                    // through threeDecimalFormat.
                    if ((item.getMainItem().getPezzi() % 1) == 0) {
                        // The line has 22 + 8 + 12 = 42 columns. Subcategory lines use a 4-space
                        // indent plus an 18-character description, which also comes to 22, so the
                        // pieces and total columns line up under the main row.
                        writeTermic.writeText(String.format("%-22s%8s%12s", item.getMainItem().getDescrizione(22), (int) item.getMainItem().getPezzi(), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                    } else {
                        writeTermic.writeText(String.format("%-22s%8s%12s", item.getMainItem().getDescrizione(22), Utils.threeDecimalFormat(item.getMainItem().getPezzi()), Utils.decimalFormat(item.getMainItem().getTotale())), NO_PARAMS);
                    }
                    for (ItemRFCategorie sCat : item.getListOfItem()) {
                        if ((sCat.getPezzi() % 1) == 0) {
                            writeTermic.writeText(String.format("%4s%-18s%8s%12s", "", sCat.getDescrizioneSottoCat(18), (int) sCat.getPezzi(), Utils.decimalFormat(sCat.getTotale())), NO_PARAMS);
                        } else {
                            writeTermic.writeText(String.format("%4s%-18s%8s%12s", "", sCat.getDescrizioneSottoCat(18), Utils.threeDecimalFormat(sCat.getPezzi()), Utils.decimalFormat(sCat.getTotale())), NO_PARAMS);
                        }
                    }
                    // Only the main category amounts are added to the totals. Subcategory rows are
                    // printed but not summed again.
                    num += item.getMainItem().getPezzi();
                    tot += item.getMainItem().getTotale();
                }
                writeTermic.writeDividerLine();
                // The grand total of pieces gets the same integer-or-three-decimals test as each
                // row.
                if ((num % 1) == 0) {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(getString(R.string.rps119), countSub(24))) + " " + String.format("%9s", (int) num) + String.format("%14s", Utils.decimalFormat(tot)));
                } else {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(getString(R.string.rps119), countSub(24))) + " " + String.format("%9s", Utils.threeDecimalFormat(num)) + String.format("%14s", Utils.decimalFormat(tot)));
                }
                writeTermic.writeDividerLine();
            }

            // STAMPA PRODOTTI
            if (pc.getStampaReportProdottiRF() && completeRapportoFinanziario.getItemsRFProdotti() != null && !completeRapportoFinanziario.getItemsRFProdotti().isEmpty()) {
                writeTermic.writeText(getString(R.string.rps19), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.codice)) + " " + String.format("%9s", getString(R.string.pezziLower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeText(getString(R.string.descrizione));

                writeTermic.writeDividerLine();
                for (ItemRFProdotti item : completeRapportoFinanziario.getItemsRFProdotti()) {
                    // Each product takes two lines: the code with pieces and total, then the
                    // description on its own line below.
                    if ((item.getPezzi() % 1) == 0) {
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getCodice(), countSub(24))) + " " + String.format("%9s", (int) item.getPezzi()) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    } else {
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getCodice(), countSub(24))) + " " + String.format("%9s", Utils.threeDecimalFormat(item.getPezzi())) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                    }
                    writeTermic.writeText(Utils.substring(item.getDescrizione(), countSub(0)));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            //STAMPA VENDITA EXTRA
            if (completeRapportoFinanziario.getVenditaExtra().isEmpty() == false && ao.isModuloRistorazione()) {
                writeTermic.writeText(getString(R.string.tabVendExtra), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%8s", getString(R.string.qta)) + String.format("%15s", DigitUtils.currencyName()));

                writeTermic.writeDividerLine();
                for (ItemRFVenditaExtra item : completeRapportoFinanziario.getVenditaExtra()) {
                    writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getDescrizione(), countSub(24))) + " " + String.format("%8s", item.getPezziVenduti()) + String.format("%15s", Utils.decimalFormat(item.getValoreEuro())));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // STAMPA VENDITE MANCE
            if (completeRapportoFinanziario.getVenditaMance() != null && !completeRapportoFinanziario.getVenditaMance().isEmpty()) {
                writeTermic.writeText(getString(R.string.venditaMance), BOLD_PARAMS);
                writeTermic.writeText(String.format(allignStart(24), getString(R.string.descrizione)) + " " + String.format("%9s", getString(R.string.pezziLower)) + String.format("%14s", DigitUtils.currencyName()));
                writeTermic.writeDividerLine();
                for (ItemRFVenditaMance item : completeRapportoFinanziario.getVenditaMance()) {
                    // Tips with a zero total are left out.
                    if (item.getTotale() != 0)
                        writeTermic.writeText(String.format(allignStart(24), Utils.substring(item.getDescrizione(), countSub(23))) + " " + String.format("%9s", item.getBattute()) + String.format("%14s", Utils.decimalFormat(item.getTotale())));
                }
                writeTermic.writeDividerLine();

                writeTermic.newLine();
            }

            // This final summary repeats the receipts, cash movements and invoice totals, followed
            // by the amount in the till.
            writeTermic.writeText(getString(R.string.rps20) + " " + DigitUtils.currencyName(), BOLD_PARAMS);
            writeTermic.writeDividerLine();
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.scontrinilower)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.movCassa)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleMovimentiCassa())));
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.d_11)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFFatture().getTotaleEuro())));
            writeTermic.writeDividerLine();
            writeTermic.writeText(String.format(allignStart(12), getString(R.string.rps23)) + String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa())));

            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.rps120));
            writeTermic.writeText(getString(R.string.rps121));

            writeTermic.newLine(2);

            stampaCurrentData(writeTermic, null);
            writeTermic.newLine(2);
            writeTermic.writeText(getString(R.string.filTermCash));
            // The terminal identity is printed as sale point, till and cashier, zero-padded to 4,
            // 4 and 8 digits. For example, 12, 3 and 45 give "0012-0003-00000045". %Ns pads on the
            // left with spaces, which replace turns into zeros. Longer numbers are not truncated.
            writeTermic.writeText(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0'));
            // spaceEnd blank lines are fed before the cut.
            writeTermic.newLine(spaceEnd);

            writeTermic.cutPaper();

            // The cloud log is sent only after the whole report has printed and the paper has been
            // cut. Any earlier exception skips it. An exception thrown here still becomes a -3 or
            // -2 reply, even though the paper was already cut.
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
        } catch (IOException e) {
            // An I/O failure at any point mid-report gets the same -3 reply and message as a
            // failed connection. Lines already sent stay printed.
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            writeTermic.disableConnection();
        }
        // This line is reached only when no exception was thrown.
        return new TermicReplyPacketData(0, "");
    }

    private void stampaRowWithParams(WritePrinterParams params,
                                    RigaVenditaAbstract riga,
                                    boolean openPriceEnable) throws Exception {
        stampaRowWithParams(params, riga, openPriceEnable, false);
    }

    /**
     * Lays out one sale row as an optional quantity column, the description and an optional price
     * at the end. Widths are counted in printed characters, so double-width text gets half as many
     * columns.
     */
    private void stampaRowWithParams(WritePrinterParams params,
                                     RigaVenditaAbstract riga,
                                     boolean openPriceEnable,
                                     boolean trim) throws Exception {
        if(riga != null) {
            String openPriceString = "";
            if(openPriceEnable) {
                if(riga.getTotale() != 0) {
                    openPriceString = " " + Utils.decimalFormat(riga.getTotale());
                }
            }

            int effectiveCharSize = dimensioneChar;
            if(params.isDoubleWidth())
                effectiveCharSize /= 2;

            int descProdSize = riga.getDescrizioneProdottoEcr().length() + 1; // Padding 1
            boolean isRowUpdate = riga.isRowUpdateRif();
            // The reference column is 0 for update rows, 6 with trim and 3 otherwise. Double width
            // halves it with integer division, so 3 becomes 1.
            int rifSize = isRowUpdate ? 0 : trim ? 3 * 2 : 3 ;
                    if (params.isDoubleWidth())
                        rifSize /= 2;
            int prezzoSize = openPriceString.length();

            String rowQtyString;
            // && binds tighter than ||, so a modifier row always drops its quantity. An MR row
            // drops it only when the quantity is 1, there is no open price and the mix fraction is
            // empty.
            if (riga.isModifierType() || riga.getTipo().equalsIgnoreCase("MR") && riga.getQty() == 1 && !openPriceEnable && riga.getFrazioneMix().isEmpty())
                rowQtyString = "";
            else {
                rowQtyString = riga.getQtyToPrint();
                // The reference column widens by the quantity text plus one separating space.
                rifSize += rowQtyString.length() + 1;
            }

            // Any alignment other than START skips the column layout and prints everything as
            // wrapped text.
            if(!params.getAlignment().equals(WritePrinterParams.Alignment.START)) {
                writeTermic.writeTextMultiline(rowQtyString + riga.getDescrizioneProdottoEcr().trim() + openPriceString, params);
                return;
            }

            // Update rows with quantity above 1 and a nonzero price first print "qty x unit price"
            // on a line of its own. The following lines then use a quantity-free column of
            // italSpace width.
            if(!rowQtyString.isEmpty() && riga.isRowUpdateRif() && riga.getQty() > 1 && openPriceEnable && riga.getTotale() != 0) {
                writeTermic.writeText(String.format("%s x %s",
                        rowQtyString,
                        Utils.decimalFormat(Math.abs(riga.getPrezzoScontato()))), params);
                int italSpace = isRowUpdate ? 0 : trim ? 3 : 3 * 2;
                if(params.isDoubleWidth())
                    italSpace /= 2;
                rifSize = italSpace;
                rowQtyString = "";
            }

            // Non-update rows start with one space before the column. A zero width uses a plain
            // %s, because a zero-width specifier is not valid.
            String rifFormat = isRowUpdate ? rifSize == 0 ? "%s" : "%-" + rifSize + "s" : rifSize == 0 ? " %s" : " %-" + rifSize + "s";

            // The extra 1 covers the leading space of non-update rows. For example, with 32
            // columns, rifSize 5 and price " 5,00" (5 chars), the description gets 32 - (5 + 5 +
            // 1) = 21 columns.
            if(descProdSize + rifSize + prezzoSize < effectiveCharSize) {
                writeTermic.writeText(String.format(rifFormat + "%-" + (effectiveCharSize - (rifSize + prezzoSize + (isRowUpdate ? 0 : 1))) + "s%s",
                                rowQtyString,
                                riga.getDescrizioneProdottoEcr(effectiveCharSize - (rifSize + prezzoSize + (isRowUpdate ? 0 : 1))),
                                openPriceString),
                        params);
            }else {
                // When the row does not fit, it is word-wrapped at full width. Middle lines are
                // indented by the column with an empty quantity. Only the last line carries the
                // price, cut to the space left, and blank fragments are skipped.
                int topSpaceSize = effectiveCharSize;
                String text = rifFormat + "%s";
                String cat = Utils.trimEnd(String.format(text, rowQtyString, riga.getDescrizioneProdottoEcr()));
                ArrayList<String> split = Utils.splitRowBySizeAndWord(cat, topSpaceSize);
                if(split.size() > 1) {
                    writeTermic.writeText(split.get(0).trim(), params);
                    for(int i = 1; i < split.size() - 1; i++)
                        if(!split.get(i).trim().isEmpty())
                            writeTermic.writeText(String.format(rifFormat + "%s", "", split.get(i).trim()), params);
                    int secondSpaceSize = effectiveCharSize - (rifSize + prezzoSize);
                    if(!split.get(split.size() - 1).trim().isEmpty())
                        writeTermic.writeText(String.format(rifFormat + "%-" + secondSpaceSize + "s%s", "", Utils.substring(split.get(split.size() - 1).trim(), secondSpaceSize), openPriceString), params);
                }else {
                    writeTermic.writeText(String.format(rifFormat + "%-" + (effectiveCharSize - (rifSize + prezzoSize)) + "s%s", rowQtyString, riga.getDescrizioneProdottoEcr(effectiveCharSize - (rifSize + prezzoSize)), openPriceString), params);
                }
            }
        }
    }

    public void stampaAsportoTavolo(Asporto asporto) throws Exception {
        writeTermic.newLine();
        writeTermic.writeText(mContext.getString(R.string.takeAway1).toUpperCase(), B_H_CENTER_PARAMS);
        writeTermic.writeText("NUM #" + asporto.getNumero(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
        writeTermic.writeText("-" + getString(R.string.customerUpper), NO_PARAMS);
        writeTermic.writeText(asporto.getDescrizionePrint(), BOLD_PARAMS);
        writeTermic.writeText("-" + mContext.getString(R.string.typeConsegnaUpper), NO_PARAMS);
        writeTermic.writeText(asporto.getTipoDesc(mContext), BOLD_PARAMS);
        writeTermic.writeText("-" + getString(R.string.prDataDelivery), NO_PARAMS);
        writeTermic.writeText("  " + asporto.getDataOraConsegnaCurrent(mContext), BOLD_PARAMS);
        // The phone is printed only when the client exists and has a non-empty phone.
        Cliente cliente = dbHandler.getClienteById(asporto.getIdClienteAsporto());
        if(cliente != null) {
            if(!cliente.getPhone().isEmpty()) {
                writeTermic.writeText("- " + getString(R.string.phone), NO_PARAMS);
                writeTermic.writeText("  " + cliente.getPhone(), BOLD_PARAMS);
            }
        }
        if(asporto.getIndirizzo() != null && !asporto.getIndirizzo().isEmpty()) {
            writeTermic.writeText("- " + mContext.getString(R.string.adress), NO_PARAMS);
            stampaNote("  " + asporto.getIndirizzo(), BOLD_PARAMS, dimensioneChar);
        }
        // Comparing ordinals is equivalent to comparing the enum constants.
        if(asporto.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
            if(!asporto.getDescRider().isEmpty()) {
                writeTermic.writeText("- " + mContext.getString(R.string.rider), NO_PARAMS);
                writeTermic.writeText("  " + asporto.getDescRider(), BOLD_PARAMS);
            }
            writeTermic.writeText("- " + mContext.getString(R.string.payment), NO_PARAMS);
            writeTermic.writeText("  " + asporto.getTipoPagamentoPrint(mContext), BOLD_PARAMS);
            if(asporto.getRestoCosegnato() > 0.0) {
                writeTermic.writeText("- " + mContext.getString(R.string.restoConsegnato), NO_PARAMS);
                writeTermic.writeText("  " + Utils.decimalFormat(asporto.getRestoCosegnato()) + " " + DigitUtils.currencySymbol(), BOLD_PARAMS);
            }
        }

        if(asporto.getNote() != null && !asporto.getNote().isEmpty()) {
            writeTermic.writeText("- " + mContext.getString(R.string.note), NO_PARAMS);
            stampaNote(asporto.getNote(), BOLD_PARAMS, dimensioneChar);
        }

        writeTermic.newLine();
    }

    private String printMovimentoCategoria(CategoriaMerceologica c) {
        String qty = c.getQtyPrint();
        return String.format("%-" + qty.length() + "s %s", qty, c.getDescrizione(qty.length() + 1));
    }

    private String printMovimentoStart(final RigaVenditaAbstract rva,
                                       boolean hasQty) {
        // MR rows reserve 3 extra columns before the quantity.
        boolean isQtyParticular = rva.getTipo().equalsIgnoreCase("MR");
        int spaceQty = isQtyParticular ? 3 : 0;
        String qty = "";
        if(hasQty) {
            qty = rva.getQtyToPrint();
            spaceQty += qty.length();
        }
        return String.format("%-" + spaceQty + "s %s", qty, rva.getDescrizioneProdottoEcr());
    }

    private String formatFiscaleRigo(String desc, double value) {
        return formatFiscaleRigo(desc, value, null);
    }

    private String formatFiscaleRigo(String desc, double value, WritePrinterParams params) {
        // With START alignment or no params, the amount column is 10 wide on 32-column printers
        // and 12 otherwise. Other alignments use 0 and just append the amount. With 48 columns the
        // line is 35 description + 1 space + 12 right-aligned amount = 48.
        int qtySpaceSize = params == null || params.getAlignment().equals(WritePrinterParams.Alignment.START) ? dimensioneChar == 32 ? 10 : 12 : 0;

        int descProdSize = dimensioneChar - (qtySpaceSize + 1);

        // START pads the description to its fixed width; other alignments only truncate it.
        desc = params == null || params.getAlignment().equals(WritePrinterParams.Alignment.START)
                ? String.format("%-" + descProdSize + "s", Utils.substring(desc, descProdSize))
                : desc.length() > descProdSize ? Utils.substring(desc, descProdSize) : desc;

        String rifFormatImp = " " + (qtySpaceSize > 0 ? "%" + qtySpaceSize + "s" : "%s");

        String imp = qtySpaceSize > 0 ? Utils.decimalFormat(value) : String.format("%s", Utils.decimalFormat(value));

        return desc + String.format(rifFormatImp, imp);
    }
    
    /**
     * Each line is indented by 2, so the wrap width loses 2 columns. With 48 columns in double
     * width, that is 48 / 2 - 2 = 22.
     */
    public void stampaNote(String text, WritePrinterParams params, int dimensioneChar) throws Exception {
        // split delle righe
        int rowSize = params.isDoubleWidth() ? dimensioneChar / 2 : dimensioneChar;
        // aggiusto per il padding di 2
        rowSize -= 2;
        ArrayList<String> rows = Utils.splitRowBySizeAndWord(text, rowSize);

        for (String s: rows)
            if (!s.trim().isEmpty())
                writeTermic.writeText("  " + s, params);
    }

    private void stampaCurrentData(IWriteTermic writeTermic, WritePrinterParams params) throws Exception {
        if (params == null)
            params = NO_PARAMS;
        // Date and time are taken from the same instant so they always agree.
        Date time = Calendar.getInstance().getTime();
        String data = mContext.getString(R.string.date, formatData.format(time));
        String ora = mContext.getString(R.string.hour) + " : " + DateController.getInstance(mContext).getCurrentPatternHourNoSec().format(time);
        if(params.isDoubleWidth()){
            writeTermic.writeText(data, params);
            writeTermic.writeText(ora, params);
        } else {
            // The time is right-aligned in the columns left after the date, which fills the line
            // exactly when both fit.
            String text = data + String.format(spaceStart(data.length()), ora);
            writeTermic.writeText(text, params);
        }
    }

    /**
     * The result is at least 1, so the generated specifier always has a valid positive width.
     */
    private int countSub(int length) {
        return Math.max(dimensioneChar - length, 1);
    }

    private String spaceStart(int sizeToStart) {
        return "%" + countSub(sizeToStart) + "s";
    }

    private String allignStart(int sizeToStart) {
        return "%-" + countSub(sizeToStart) + "s";
    }
}
