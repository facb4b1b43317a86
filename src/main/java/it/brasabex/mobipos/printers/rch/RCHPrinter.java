/*
 * Builds RCH printer documents as XML strings and sends each one to the printer at a fixed IP
 * address through RCHProtocol.sendCommandToPrinter. Most print methods follow one pattern: an XML
 * prolog, a Service element, an "=o" command, one <cmd> per printed line laid out in 48 columns, a
 * closing "=o", then the send, whose reply is returned. Shop, till and licence data (pv, pc, ao)
 * are read once when the instance is built, and every document reads rows, headers, VAT rates and
 * exclusion flags through DBHandler. Some operations send several documents in a fixed order:
 * closures, the GDFE message, invoice copies and POS receipts. Static helpers return bare <cmd>
 * fragments for other code to embed in its own documents.
 */
package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.gui.distinta.TagliView;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemMonitorFiscale;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.models.AliquotaIva;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.ItemResocontoIva;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import java.util.stream.Collectors;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.library.printerlibrary.rch.RchHidleStatus;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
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

/**
 * Each instance talks to one printer address. The static field below keeps only the most recent
 * instance, which both getInstance factories hand out and replace.
 */
public class RCHPrinter {

    /**
     * Shared instance. A getInstance call with a different IP replaces it, so switching between
     * two printers builds a new object on every switch.
     */
    private static RCHPrinter RchPrinterInstance;
    /**
     * Source of headers, sale rows, VAT rates, exclusion flags and customers used by the document
     * builders.
     */
    private final DBHandler dbHandler;
    /**
     * Context of the call that created the instance. Later getInstance calls with the same IP keep
     * this one and ignore the context they pass.
     */
    private final Context mContext;
    /**
     * Printer address. Both factories compare it case-insensitively to decide whether the cached
     * instance can be reused.
     */
    private final String ip;
    /**
     * Carries every document to the printer. It is built once in the constructor with the IP and
     * the application logger.
     */
    private final RCHProtocol rchProtocol;
    /**
     * Shop record read once at construction. It supplies descriptions and the raggruppaVarianti
     * flag passed to every row grouping.
     */
    private final PuntoVendita pv;
    /**
     * Till record read once at construction. It supplies the flags that switch optional sections
     * on and off (ticket number, barcode, closure blocks, report sections, POS receipt copies).
     */
    private final PuntoCassa pc;
    /**
     * Licence data read once at construction. Its shop and till ids fill most PV-PC-CASSIERE
     * footers, and its module flags gate the restaurant and electronic payment sections.
     */
    private final ActivationObject ao;

    /**
     * Protected so that callers go through getInstance. pv, pc and ao are fetched here only, so
     * settings changed afterwards stay unseen by this instance until one is built for another IP.
     */
    protected RCHPrinter(String ip, Context context) {
        this.ip = ip;
        dbHandler = DBHandler.getInstance(context);
        mContext = context;

        ao = MobiPOSApplication.getAo(mContext);

        pv = MobiPOSApplication.getPv(mContext);
        pc = MobiPOSApplication.getPc(mContext);

        rchProtocol = new RCHProtocol(ip, MainLogger.getInstance(mContext));
    }

    public static RCHPrinter getInstance(String ip, Context context) {
        if (RchPrinterInstance == null || !ip.equalsIgnoreCase(RchPrinterInstance.getIp())) {
            RchPrinterInstance = new RCHPrinter(ip, context);
        }
        return RchPrinterInstance;
    }

    /**
     * Same rule as the IP factory, reading the address from the printer model. Both factories
     * share the one cached instance, so mixing them gives the same object for the same address.
     */
    public static RCHPrinter getInstance(Context mContext, ModelPrinter printer) {
        if (RchPrinterInstance == null || !printer.getIp().equalsIgnoreCase(RchPrinterInstance.getIp())) {
            RchPrinterInstance = new RCHPrinter(printer.getIp(), mContext);
        }
        return RchPrinterInstance;
    }

    /**
     * Read by both factories to decide whether the cached instance still targets the requested
     * printer.
     */
    public String getIp() {
        return ip;
    }

    /**
     * Sends both display lines in one Service document. The D1 and D2 commands target the first
     * and second display line; "&", "<" and ">" in their text are escaped for the XML.
     */
    public RCHReplyPackedData writeOnDisplay(ItemMonitorFiscale itemMonitorFiscale) {
        // Ampersands are escaped before "<" and ">", so the "&" inside each "&lt;" or "&gt;" added
        // afterwards is not escaped a second time. "A<B&C" becomes "A&lt;B&amp;C". The document
        // has no "=o" commands, only the two display commands.
        String xmlOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Service>" +
                "<cmd>=D1/(" + Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(itemMonitorFiscale.getLineOne(), "&", "&amp;"), "<", "&lt;"), ">", "&gt;") + ")</cmd>" +
                "<cmd>=D2/(" + Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(itemMonitorFiscale.getLineTwo(), "&", "&amp;"), "<", "&lt;"), ">", "&gt;") + ")</cmd>" +
                "</Service>";
        // There is no try block here, unlike the print methods, so an exception from the protocol
        // or from null display lines reaches the caller.
        return rchProtocol.sendCommandToPrinter(xmlOut);
    }

    /**
     * Prints a cash count slip. The order is: dated title, shop, till and cashier, one row per
     * denomination, payment totals, the "altro" entries from JSON, the fondo cassa, versamenti and
     * prelievi block, the grand total, a signature line and a zero-padded id footer. Any
     * exception, including a JSONException from a malformed entry, ends in a locally built reply
     * with -2 in fourth position. Nothing is logged.
     */
    public RCHReplyPackedData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> tagliCassa,
                                                  JSONArray tagliAltro, double totContanti,
                                                  double totCarte, double totAssegni, double totCredito,
                                                  double totPrelievi, double totVersamenti, double totFondoCassa) {

        try {
            StringBuilder xmlOutBuild = new StringBuilder();
            xmlOutBuild.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlOutBuild.append("<Service>");
            xmlOutBuild.append("<cmd>=o</cmd>");

            // The title joins the fixed label with today's date converted to the current display
            // pattern, passed with a width of 48, the width the dashed rules use.
            xmlOutBuild.append("<cmd>=\"/(").append(Utils.centerString("DISTINTA CASSA DEL " +
                    DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 48)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            xmlOutBuild.append("<cmd>=\"/(PUNTO VENDITA : ").append(pv.getDescrizione()).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(PUNTO CASSA : ").append(pc.getDescrizione()).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(CASSIERE : ").append(cassiere.getId() + " - " + cassiere.getNominativo()).append(")</cmd>");

            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            // Only denominations with at least one piece are printed. A row is the text "pieces x
            // label EURO" padded to 35 columns plus the amount right-aligned in 12, 47 columns in
            // all. For example 3 pieces of "20" print "3 x 20 EURO" followed by 24 spaces, then
            // the total.
            for (TagliView tagliViewCassa : tagliCassa) {
                if (tagliViewCassa.getPezzi() > 0) {
                    xmlOutBuild.append("<cmd>=\"/(").
                            append(String.format("%-35s", tagliViewCassa.getPezzi() + " x " + tagliViewCassa.getStrPrint() + " EURO")).
                            append(String.format("%12s", Utils.decimalFormat(tagliViewCassa.getTotale()))).

                            append(")</cmd>");
                }
            }

            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            // Each payment total gets a line only when it is above zero, so zero or negative
            // amounts leave no row. Every row uses the same 35 plus 12 layout.
            if (totContanti > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "CONTANTI"))
                        .append(String.format("%12s", Utils.decimalFormat(totContanti)))
                        .append(")</cmd>");
            if (totCarte > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "CARTE"))
                        .append(String.format("%12s", Utils.decimalFormat(totCarte)))
                        .append(")</cmd>");
            if (totAssegni > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "ASSEGNI"))
                        .append(String.format("%12s", Utils.decimalFormat(totAssegni)))
                        .append(")</cmd>");

            if (totCredito > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "CREDITO"))
                        .append(String.format("%12s", Utils.decimalFormat(totCredito)))
                        .append(")</cmd>");

            // Every JSON entry is printed, including zero ones, and its "valore" is added to
            // totalAltro. A missing "descrizione" or "valore" key throws and is caught below.
            double totalAltro = 0;
            for (int i = 0; i < tagliAltro.length(); i++) {
                JSONObject taglioAltro = tagliAltro.getJSONObject(i);
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", taglioAltro.getString("descrizione")))
                        .append(String.format("%12s", Utils.decimalFormat(taglioAltro.getDouble("valore"))))
                        .append(")</cmd>");
                totalAltro += taglioAltro.getDouble("valore");
            }
            // The separator block appears only when at least one of the three following lines will
            // be printed, so a count without them does not show an empty section.
            if (totFondoCassa > 0 || totVersamenti > 0 || totPrelievi > 0) {
                xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
                xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
                xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            }
            if (totFondoCassa > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "FONDO CASSA"))
                        .append(String.format("%12s", Utils.decimalFormat(totFondoCassa)))
                        .append(")</cmd>");

            if (totVersamenti > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "VERSAMENTI"))
                        .append(String.format("%12s", Utils.decimalFormat(totVersamenti)))
                        .append(")</cmd>");

            // Prelievi are passed in as a positive amount and printed negated: 50 shows as -50.
            if (totPrelievi > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "PRELIEVI"))
                        .append(String.format("%12s", Utils.decimalFormat(-totPrelievi)))
                        .append(")</cmd>");


            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            // The grand total adds contanti, carte, assegni, credito and the "altro" sum only.
            // Fondo cassa, versamenti and prelievi are printed above but not included. For example
            // 100 + 40 + 0 + 0 + 10 gives 150.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%-35s", "TOTAL IN CASSA"))
                    .append(String.format("%12s", Utils.decimalFormat(totContanti + totCarte + totAssegni + totCredito + totalAltro)))
                    .append(")</cmd>");

            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            // Right-aligned in 47 columns, so "FIRMA" ends one column before the edge of the
            // 48-column line.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%47s", "FIRMA"))
                    .append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Ids are zero-padded by formatting with spaces and turning each space into '0'. Shop
            // 3, till 12 and cashier 45 give "0003-0012-00000045". Longer ids are not cut, so the
            // line just grows.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            xmlOutBuild.append("<cmd>=o</cmd>");
            xmlOutBuild.append("</Service>");

            return rchProtocol.sendCommandToPrinter(xmlOutBuild.toString());
        } catch (Exception e) {
            // A failure while building or sending returns this local reply and is not logged here.
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a warehouse movement: a title, the dates, series and number, the document type,
     * wrapped notes, operator, reason, shop and till, a product table and the id footer. Its
     * layout depends on whether the movement carries prices. Exceptions are logged with their
     * stack trace and return the -2 reply.
     */
    public RCHReplyPackedData printMovimentoMagazzino(MovimentoMagazzino movimentoMagazzino, Cassiere cassiere) {
        try {
            StringBuilder xmlOutBuild = new StringBuilder();
            xmlOutBuild.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xmlOutBuild.append("<Service>");
            xmlOutBuild.append("<cmd>=o</cmd>");

            xmlOutBuild.append("<cmd>=\"/(").append(Utils.centerString("Movimento Magazzino", 48)).append(")*2</cmd>");
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea

            xmlOutBuild.append("<cmd>=\"/(Movimento registrato : ").
                    append(DateController.getInstance(mContext).toCurrentPatternData(movimentoMagazzino.getDataRegistrazione())).
                    append(")</cmd>");
            // getDataDocumento must not be null, since isEmpty is called on it. An empty string
            // just skips the line.
            if (!movimentoMagazzino.getDataDocumento().isEmpty())
                xmlOutBuild.append("<cmd>=\"/(Movimento del : ").
                        append(DateController.getInstance(mContext).toCurrentPatternData(movimentoMagazzino.getDataDocumento())).
                        append(")</cmd>");
            // Series and number print together only when the series is non-empty and the number is
            // positive, so a movement with number 0 shows no Serie/Numero line.
            if (!movimentoMagazzino.getSerieDocumento().isEmpty() && movimentoMagazzino.getNumeroDocumento() > 0) {
                xmlOutBuild.append("<cmd>=\"/(Serie/Numero : ").append(movimentoMagazzino.getSerieDocumento())
                        .append("/").append(movimentoMagazzino.getNumeroDocumento()).append(")</cmd>");
            }
            // The type code is used directly as an index into the tipoDocumentoMagazzino resource
            // array. 0 prints nothing, and a code past the array's end throws and falls into the
            // catch.
            if (movimentoMagazzino.getTipoDocumento() > 0) {
                xmlOutBuild.append("<cmd>=\"/(Tipo documento : ").append(mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino)[movimentoMagazzino.getTipoDocumento()])
                        .append(")</cmd>");
            }

            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea

            // Notes are trimmed, split on "\n", have each "\r" turned into a space, and are cut
            // into 48-character pieces by Guava's fixedLength splitter. A 100-character line
            // prints as 48, 48 and 4 characters.
            if (movimentoMagazzino.getNote() != null && !movimentoMagazzino.getNote().isEmpty()) {
                xmlOutBuild.append("<cmd>=\"/(").append(Utils.centerString("Note documento", 48)).append(")</cmd>");
                String[] splittato = movimentoMagazzino.getNote().trim().split("\n");
                for (String riga : splittato) {
                    String rigaTollerata = riga.replace("\r", " ");
                    Iterable<String> splittedRiga = Splitter.fixedLength(48).split(rigaTollerata);
                    for (String rigaIt : splittedRiga)
                        xmlOutBuild.append("<cmd>=\"/(").append(rigaIt).append(")</cmd>");
                }
                xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            }

            // Each limit plus its label makes 48 columns: "Operatore : " is 12 characters plus 36,
            // "Causale : " is 10 plus 38, "Punto Vendita : " is 16 plus 32, "Punto Cassa : " is 14
            // plus 34. getCausaleMagazzino must not be null.
            xmlOutBuild.append("<cmd>=\"/(Operatore : ").append(Utils.substring(movimentoMagazzino.getEuser(), 36)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(Causale : ").append(Utils.substring(movimentoMagazzino.getCausaleMagazzino().getDescrizione(), 38)).append(")</cmd>");

            xmlOutBuild.append("<cmd>=\"/(Punto Vendita : ").append(Utils.substring(pv.getDescrizione(), 32)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(Punto Cassa : ").append(Utils.substring(pc.getDescrizione(), 34)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea


            // With prices, each product takes two lines (code, description, unit, then quantity,
            // unit price and total). Without prices it takes one line with quantity only. The
            // header here must match the row layout chosen in the loop below.
            if (movimentoMagazzino.isHaveProductMoney()) {
                xmlOutBuild.append("<cmd>=\"/(Codice          Descrizione                   UM)*2</cmd>");
                xmlOutBuild.append("<cmd>=\"/(       Qta        Prz.Unitario            Total )*2</cmd>");
            } else {
                xmlOutBuild.append("<cmd>=\"/(Codice      Descrizione              UM      Qta)*2</cmd>");
            }
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            for (ProdottoMovimentoMagazzino prodomm : movimentoMagazzino.getProdotti()) {
                if (movimentoMagazzino.isHaveProductMoney()) {
                    // First priced line: 15-column code, space, 26-column description, space, unit
                    // right-aligned in 5, 48 columns in all.
                    xmlOutBuild.append("<cmd>=\"/(")
                            .append(String.format("%-15s", Utils.substring(prodomm.getCodice(), 15)))
                            .append(" ").append(String.format("%-26s", Utils.substring(prodomm.getDescrizione(), 26))
                            )
                            .append(" ").append(String.format("%5s", Utils.substring(prodomm.getUom(), 5)))
                            .append(")</cmd>");

                    // Second priced line: quantity with three decimals in 10, price in 19 and
                    // total in 17, with single spaces between, 48 columns in all.
                    xmlOutBuild.append("<cmd>=\"/(")
                            .append(String.format("%10s", Utils.threeDecimalFormat(prodomm.getQta())))
                            .append(" ").append(String.format("%19s", Utils.decimalFormat(prodomm.getPrezzo())))
                            .append(" ").append(String.format("%17s", Utils.decimalFormat(prodomm.getTotale())))
                            .append(")</cmd>");
                } else {
                    // Unpriced line: code 11, description 23, unit 3 and quantity 8, joined by
                    // single spaces, 48 columns in all.
                    xmlOutBuild.append("<cmd>=\"/(").append(String.format("%-11s", Utils.substring(prodomm.getCodice(), 11)))
                            .append(" ").append(String.format("%-23s", Utils.substring(prodomm.getDescrizione(), 23)))
                            .append(" ").append(String.format("%3s", Utils.substring(prodomm.getUom(), 3)))
                            .append(" ").append(String.format("%8s", Utils.threeDecimalFormat(prodomm.getQta())))
                            .append(")</cmd>");
                }
            }
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // This footer takes its shop and till ids from the pv and pc records, while most other
            // methods use the licence ids in ao.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%4s", pv.getId()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", pc.getId()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            xmlOutBuild.append("<cmd>=o</cmd>");
            xmlOutBuild.append("</Service>");

            return rchProtocol.sendCommandToPrinter(xmlOutBuild.toString());
        } catch (Exception e) {
            // Logged with the message and the full stack trace before the failure reply is
            // returned.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA MOVIMENTO MAGAZZINO  RCH - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints one summary invoice covering several receipts whose ids are in listVenban. Each
     * receipt's grouped rows are listed under a reference line while a map keyed by VAT id
     * accumulates taxable amount and tax. The map then yields the VAT table and the totals. After
     * the main document is sent, POS receipts are printed when electronic payments apply. The
     * reply of the main document is returned, or a -2 reply after any exception.
     */
    public RCHReplyPackedData stampaFatturaRiepilogativa(ItemInvoicePrintable itemInvoicePrintable, JSONArray listVenban, Cassiere cassiere) {
        RCHReplyPackedData rchReplyPackedData;
        try {
            StringBuilder command = new StringBuilder();
            command.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            command.append("<Service>");
            command.append("<cmd>=o</cmd>");
            //STAMPO INTESTAZIONE
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
            if (intestazione != null) {
                if (!intestazione.getRow1().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow1().trim(), 48))
                            .append(")")
                            .append("*2")
                            .append("</cmd>");
                if (!intestazione.getRow2().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow2().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow3().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow3().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow4().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow4().trim(), 48))
                            .append(")")
                            .append("</cmd>");
                if (!intestazione.getRow5().trim().isEmpty())
                    command.append("<cmd>=\"/(")
                            .append(Utils.centerString(intestazione.getRow5().trim(), 48))
                            .append(")")
                            .append("</cmd>");
            }

            command.append("<cmd>=\"/(Spett.le)</cmd>");

            // The customer name is split into 48-character pieces so a long name wraps instead of
            // running past the line.
            for (String line : Utils.SplitStringIntoArrayFixedLength(itemInvoicePrintable.getClienteFattura().getDescrizione(), 48)) {
                command.append("<cmd>=\"/(")
                        .append(line)
                        .append(")")
                        .append("</cmd>");
            }

            // Address lines come ready-made from the customer object, sized to 48.
            for (String line : itemInvoicePrintable.getClienteFattura().getIndirizzoInfoToPrintArray(48)) {
                command.append("<cmd>=\"/(")
                        .append(line)
                        .append(")")
                        .append("</cmd>");
            }

            // getCf and getPiva must not be null, since they are trimmed. Blank values leave out
            // their line.
            if (!itemInvoicePrintable.getClienteFattura().getCf().trim().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append("CF: ")
                        .append(itemInvoicePrintable.getClienteFattura().getCf())
                        .append(")")
                        .append("</cmd>");
            }

            if (!itemInvoicePrintable.getClienteFattura().getPiva().trim().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append("PIVA: ")
                        .append(itemInvoicePrintable.getClienteFattura().getPiva())
                        .append(")")
                        .append("</cmd>");
            }

            // StringUtils.isEmpty treats null and "" alike, but getFtPaData and
            // getRiferimentoAmministrativo themselves must not be null.
            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                command.append("<cmd>=\"/(")
                        .append(mContext.getString(R.string.rifAmministrativo))
                        .append(")")
                        .append("</cmd>");

                command.append("<cmd>=\"/(")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoAmministrativo().getRiferimento())
                        .append(")")
                        .append("</cmd>");
            }

            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/( )</cmd>");

            // The note-of-credit check comes first, so a document flagged as both note of credit
            // and proforma prints as a note of credit. Number, series and date are printed as
            // given, without reformatting.
            if (itemInvoicePrintable.isNotaCredito()) {
                command.append("<cmd>=\"/(")
                        .append("NOTA DI CREDITO NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            } else if (itemInvoicePrintable.isProforma()) {
                command.append("<cmd>=\"/(")
                        .append("PROFORMA NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            } else {
                command.append("<cmd>=\"/(")
                        .append("FATTURA NUM. ")
                        .append(itemInvoicePrintable.getNumeroFattura())
                        .append("/")
                        .append(itemInvoicePrintable.getSerieFattura())
                        .append(" del ")
                        .append(itemInvoicePrintable.getDataFattura())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto())) {

                // The contract type's position in Fattura.TYPE_CONTRATTO selects the label at the
                // same position in the tipoContratto resource array, so the two lists must stay in
                // the same order. An index out of range throws and is caught below.
                int index = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                String[] tipo_contratto = mContext.getResources().getStringArray(R.array.tipoContratto);
                String descrizione = tipo_contratto[index];

                // When a contract date is present, the label gets the localized "del" text and the
                // date converted to the display pattern.
                if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                    descrizione += mContext.getString(R.string.del) +
                            DateController.getInstance(mContext).toCurrentPatternData(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getDataContratto());
                }

                command.append("<cmd>=\"/(")
                        .append(descrizione)
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                command.append("<cmd>=\"/(")
                        .append("Indentificativo : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                command.append("<cmd>=\"/(")
                        .append("Commessa/Convenzione : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())) {
                command.append("<cmd>=\"/(")
                        .append("CUP : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCup())
                        .append(")")
                        .append("</cmd>");
            }

            if (!StringUtils.isEmpty(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())) {
                command.append("<cmd>=\"/(")
                        .append("CIG : ")
                        .append(itemInvoicePrintable.getFtPaData().getRiferimentoContratto().getCig())
                        .append(")")
                        .append("</cmd>");
            }

            command.append("<cmd>=\"/( )</cmd>");

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            command.append("<cmd>=\"/(DESCRIZIONE                     Q.TA       TOTAL)</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            HashMap<Integer, ItemResocontoIva> listaResoconto = new HashMap<>();
            // Receipts print in array order. A blank line separates them, not before the first,
            // and each starts with its number and date padded to 48 columns.
            for (int i = 0; i < listVenban.length(); i++) {
                Venban venban;
                if (i != 0)
                    command.append("<cmd>=\"/( )</cmd>");
                // getLong throws if an entry is not numeric. A lookup that returns null fails on
                // getNumero, and either failure aborts the whole invoice through the catch.
                venban = dbHandler.getVenbanByIdVenban(listVenban.getLong(i));
                command.append("<cmd>=\"/(")
                        .append(String.format("%-48s", "Rif. Sc. num. " + venban.getNumero() + " del " + DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))
                        .append(")").append("</cmd>");
                // Rows are grouped by raggruppaMovimenti using the shop's variant grouping flag
                // and the receipt's last price list, then flattened in tree order for printing.
                TreeNode<VenbanRow> treeNode = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId()));
                for (TreeNode node : treeNode.toTreeList()) {
                    VenbanRow riga = (VenbanRow) node.getValue();
                    // PVP rows are skipped entirely. RE rows and products that
                    // getEscludiByProductId reports with flag 0 are neither printed nor added to
                    // the VAT summary.
                    if (riga.getTipo().equalsIgnoreCase("PVP"))
                        continue;
                    long prod_id = MobiposController.getIdProductByRowOnList(node);
                    if (!riga.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(prod_id, 0)) {
                        // Description 32, quantity text 6 and total 10 make 48 columns. The total
                        // is rounded to two decimals and printed with its default string form
                        // rather than through Utils.decimalFormat.
                        command
                                .append("<cmd>=\"/(")
                                .append(String.format("%-32s", riga.getDescrizioneProdottoEcr(32)))
                                .append(String.format("%-6s", riga.getQtyToPrint()))
                                .append(String.format("%10s", Precision.round(riga.getTotale(), 2, 4)))
                                .append(")</cmd>");

                        //INSERISCO RIGA CORRENTE NELL'ARRAY DEL RESOCONTO
                        if (!listaResoconto.containsKey(riga.getIdIva())) {
                            // The first row with a given VAT id creates its entry, and later rows
                            // add to it. The taxable part is derived from the gross total: 12.20
                            // at rate 22 gives 12.20 / 122 * 100 = 10.00 taxable and 2.20 tax.
                            // Both are rounded to 6 decimals. A rate that is not found leaves the
                            // row printed but out of the summary.
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                            if (aliquotaIva != null) {
                                double imponibile = Precision.round((riga.getTotale() / (aliquotaIva.getAliquota() + 100d)) * 100d, 6, 4);
                                double iva = Precision.round(riga.getTotale() - imponibile, 6, 4);
                                listaResoconto.put(riga.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquotaIva.getDescrizione()));
                            }
                        } else {
                            // The existing entry is updated in place and put back under the same
                            // key, so the entry accumulates across every receipt in the list, not
                            // only within one.
                            ItemResocontoIva resoconto = listaResoconto.get(riga.getIdIva());
                            AliquotaIva aliquotaIva = dbHandler.getAliquotaIvaById(riga.getIdIva());
                            if (aliquotaIva != null) {
                                double imponibile = Precision.round((riga.getTotale() / (aliquotaIva.getAliquota() + 100d)) * 100d, 6, 4);
                                double iva = Precision.round(riga.getTotale() - imponibile, 6, 4);
                                resoconto.setImponibile(resoconto.getImponibile() + imponibile);
                                resoconto.setIva(resoconto.getIva() + iva);
                                listaResoconto.put(riga.getIdIva(), resoconto);
                            }
                        }
                    }
                }
            }

            //STAMPO IL RESOCONTO IVA
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // The VAT table repeats the 48-column layout: description 27, taxable amount 10 and
            // tax 11.
            command.append("<cmd>=\"/(DESCRIZIONE                IMPONIBILE        IVA)</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            double totale_imponibile = 0.00d;
            double totale_iva = 0.00d;

            // listaResoconto is a HashMap, so VAT rows print in no defined order. The two running
            // totals add the unrounded 6-decimal sums.
            for (Map.Entry<Integer, ItemResocontoIva> iteratore : listaResoconto.entrySet()) {
                ItemResocontoIva value = iteratore.getValue();
                totale_imponibile += value.getImponibile();
                totale_iva += value.getIva();
                command.append("<cmd>=\"/(")
                        .append(String.format("%-27s", Utils.substring(value.getDescrizioneIva(), 27)))
                        .append(String.format("%10s", Utils.decimalFormat(value.getImponibile())))
                        .append(String.format("%11s", Utils.decimalFormat(value.getIva())))
                        .append(")</cmd>");
            }
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            // For split payment a two-line notice is inserted before the totals, followed by its
            // own rule.
            if (itemInvoicePrintable.isSplitPayment()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            }

            // The label and a 10-column amount are joined first, then the whole string is
            // right-aligned in 48 columns so every total line ends at the right edge.
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totale_imponibile))))
                    .append(")</cmd>");
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(totale_iva))))
                    .append(")</cmd>");
            // The invoice total is taxable plus tax. It carries "*2" only without split payment,
            // because with split payment the highlighted line is "TOTAL A PAGARE" below.
            command.append("<cmd>=\"/(")
                    .append(String.format("%48s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat((totale_imponibile + totale_iva)))))
                    .append(itemInvoicePrintable.isSplitPayment() ? ")" : ")*2")
                    .append("</cmd>");

            if (itemInvoicePrintable.isSplitPayment()) {

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                // With split payment the tax is reversed and only the taxable part is due: 10.00
                // taxable and 2.20 tax print a reversal of 2.20 and 10.00 to pay.
                command.append("<cmd>=\"/(")
                        .append(String.format("%48s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totale_iva))))
                        .append(")</cmd>");
                command.append("<cmd>=\"/(")
                        .append(String.format("%48s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totale_imponibile))))
                        .append(")*2</cmd>");
            }

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            if (itemInvoicePrintable.getPagamentoFTPA() != null) {
                // The payment label fills 12 columns and its description is right-aligned in 36,
                // 48 in all.
                command.append("<cmd>=\"/(")
                        .append(String.format("%12s", "PAGAMENTO : "))
                        .append(String.format("%36s", Utils.substring(itemInvoicePrintable.getPagamentoFTPA().getDescrizione(), 36)))
                        .append(")</cmd>");
            }
            command.append("<cmd>=\"/( )</cmd>");

            if (itemInvoicePrintable.getNote() != null && !itemInvoicePrintable.getNote().isEmpty()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("Note fattura", 48))
                        .append(")</cmd>");

                // Invoice notes wrap like the warehouse notes: split on "\n", "\r" turned into a
                // space, cut into 48-character pieces.
                for (String linea : itemInvoicePrintable.getNote().trim().split("\n")) {
                    Iterable<String> split = Splitter.fixedLength(48).split(linea.replace("\r", " "));
                    for (String riga : split) {
                        command.append("<cmd>=\"/(")
                                .append(riga)
                                .append(")</cmd>");
                    }
                }

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            }

            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

            // A proforma prints a single line announcing that the electronic invoice follows. Any
            // other document prints the paper-copy notice block.
            if (itemInvoicePrintable.isProforma()) {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 48))
                        .append(")</cmd>");
            } else {
                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("COPIA CARTACEA FATT. ELETTRONICA", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("GENERATA IN FORMATO XML (FPR12)", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SECONDO DISP. D.L. 127 5-8-2015", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("COPIA CARTACEA", 48))
                        .append(")</cmd>");

                command.append("<cmd>=\"/(")
                        .append(Utils.centerString("SENZA VALIDITA' FISCALE", 48))
                        .append(")</cmd>");
            }

            command.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            command.append("<cmd>=\"/( )</cmd>");
            command.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            command.append("<cmd>=\"/(")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            command.append("<cmd>=\"/( )</cmd>");

            command.append("<cmd>=\"/(")
                    .append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48))
                    .append(")</cmd>");

            command.append("<cmd>=o</cmd>");
            command.append("</Service>");

            // The reply of the invoice document is what gets returned. The POS receipt documents
            // sent afterwards do not change it.
            rchReplyPackedData = rchProtocol.sendCommandToPrinter(command.toString());

            // POS receipts print when either the electronic payments module is on with a POS
            // configuration, or the drawer configuration is a PagamicoConfiguration marked as bank
            // POS. In both cases the invoice must carry a paid-payments map.
            if (((ao.isModuloPagamentiElettronici() &&
                    pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null &&
                    pc.getDrawerConfiguration() instanceof PagamicoConfiguration &&
                    ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario())) &&
                    itemInvoicePrintable.getElectronicPaymentsPaid() != null) {
                printRicevutaPos(itemInvoicePrintable.getElectronicPaymentsPaid());
            }
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - RISTAMPA FATTURA RIEPILOGATIVA RCH - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            // printRicevutaPos runs inside the try, so an exception there also replaces an already
            // received reply with the -2 reply.
            rchReplyPackedData = new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
        return rchReplyPackedData;
    }

    /**
     * Prints the invoice for one receipt, repeated getNumeroCopieFattura times, each copy as its
     * own document. The row tree is built once before the loop and reused. The VAT map and totals
     * are rebuilt for every copy, so the copies do not accumulate into each other.
     */
    public RCHReplyPackedData stampaFattura(ItemInvoicePrintable item, Venban venban, Cassiere cassiere) {
        RCHReplyPackedData rdp = new RCHReplyPackedData();
        try {
            TreeNode tree = MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId()));
            // With a copy count of zero or less the loop body never runs and nothing is sent.
            for (int i = 1; i <= item.getNumeroCopieFattura(); i++) {
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                sb.append("<Service>");
                //Stampa Fattura
                sb.append("<cmd>=o</cmd>");
                // The header is read again for every copy. Only its first row carries "*2".
                Intestazione in = dbHandler.getIntestazione(pc.getId(), 1);
                if (in != null) {
                    if (!in.getRow1().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow1().trim(), 48)).append(")*2</cmd>");
                    if (!in.getRow2().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow2().trim(), 48)).append(")</cmd>");
                    if (!in.getRow3().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow3().trim(), 48)).append(")</cmd>");
                    if (!in.getRow4().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow4().trim(), 48)).append(")</cmd>");
                    if (!in.getRow5().trim().isEmpty())
                        sb.append("<cmd>=\"/(").append(Utils.centerString(in.getRow5().trim(), 48)).append(")</cmd>");
                }

                // Customer, tax codes and administrative reference follow the same rules as in the
                // summary invoice: wrapped name, ready-made address lines, and lines skipped when
                // blank or empty.
                sb.append("<cmd>=\"/(Spett.le)</cmd>");
                for (String c : Utils.SplitStringIntoArrayFixedLength(item.getClienteFattura().getDescrizione(), 48))
                    sb.append("<cmd>=\"/(").append(c).append(")</cmd>");
                for (String c : item.getClienteFattura().getIndirizzoInfoToPrintArray(48))
                    sb.append("<cmd>=\"/(").append(c).append(")</cmd>");
                if (!item.getClienteFattura().getCf().trim().isEmpty())
                    sb.append("<cmd>=\"/(CF: ").append(item.getClienteFattura().getCf()).append(")</cmd>");
                if (!item.getClienteFattura().getPiva().trim().isEmpty())
                    sb.append("<cmd>=\"/(PIVA: ").append(item.getClienteFattura().getPiva()).append(")</cmd>");

                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                    sb.append("<cmd>=\"/(").append(mContext.getString(R.string.rifAmministrativo)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(item.getFtPaData().getRiferimentoAmministrativo().getRiferimento()).append(")</cmd>");
                }

                //Linee bianche per separare destinatario fattura al riferimento della fattura
                sb.append("<cmd>=\"/( )</cmd>");
                sb.append("<cmd>=\"/( )</cmd>");

                if (item.isNotaCredito())
                    sb.append("<cmd>=\"/(NOTA DI CREDITO NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                else if (item.isProforma()) {
                    sb.append("<cmd>=\"/(PROFORMA NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                } else {
                    sb.append("<cmd>=\"/(FATTURA NUM. ").append(item.getNumeroFattura()).append("/").append(item.getSerieFattura()).append(" DEL ").append(item.getDataFattura()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                    // The contract type is resolved by position, as in the summary invoice, so
                    // Fattura.TYPE_CONTRATTO and the tipoContratto array must stay aligned.
                    int v = Utils.findItem(Fattura.TYPE_CONTRATTO, tipo -> tipo.equalsIgnoreCase(item.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                    String ref = mContext.getResources().getStringArray(R.array.tipoContratto)[v];
                    if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getDataContratto()))
                        ref += mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(item.getFtPaData().getRiferimentoContratto().getDataContratto());
                    sb.append("<cmd>=\"/(").append(ref).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                    sb.append("<cmd>=\"/(Indentificativo : ").append(item.getFtPaData().getRiferimentoContratto().getIdentificativoContratto()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                    sb.append("<cmd>=\"/(Commessa/Convenzione : ").append(item.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCup())) {
                    sb.append("<cmd>=\"/(CUP : ").append(item.getFtPaData().getRiferimentoContratto().getCup()).append(")</cmd>");
                }
                if (!StringUtils.isEmpty(item.getFtPaData().getRiferimentoContratto().getCig())) {
                    sb.append("<cmd>=\"/(CIG : ").append(item.getFtPaData().getRiferimentoContratto().getCig()).append(")</cmd>");
                }
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                // The column header matches the row layout: quantity 6, space, description 28,
                // total 9, VAT id 4, 48 columns in all.
                sb.append("<cmd>=\"/(  Q.TA DESCRIZIONE                     TOTAL  CI)</cmd>");
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                HashMap<Integer, ItemResocontoIva> resocontoIvaMap = new HashMap<>();
                // The reference to the originating receipt is printed only when the invoice is not
                // marked as direct.
                if (!item.isDiretta())
                    sb.append("<cmd>=\"/(").append(String.format("%-48s", "Rif. Sc. num. " + venban.getNumero() + " del " + DateController.getInstance(mContext).toCurrentPatternData(venban.getData()))).append(")</cmd>");
                for (TreeNode i2 : (ArrayList<TreeNode>) tree.toTreeList()) {
                    VenbanRow r = (VenbanRow) i2.getValue();
                    // PVP rows, RE rows and products excluded with flag 0 are dropped, as in the
                    // summary invoice, and leave the VAT table untouched.
                    if (!r.getTipo().equalsIgnoreCase("PVP")) {
                        long prodId = MobiposController.getIdProductByRowOnList(i2);
                        double totValue;
                        if (!r.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(prodId, 0)) {
                            totValue = r.getTotale();
                            // Discount rows of types SC, SCC and SCF leave the quantity column
                            // blank and show only the description, amount and VAT id.
                            if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCC") || r.getTipo().equalsIgnoreCase("SCF")) {

                                sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%-28s", r.getDescrizioneProdottoEcr())).append(" ").append(String.format("%8s", Utils.decimalFormat(totValue))).append(String.format("%4s", r.getIdIva())).append("</cmd>");
                            } else {
                                sb.append("<cmd>=\"/(").append(String.format("%6s", r.getQtyToPrint())).append(" ").append(String.format("%-28s", Utils.substring(r.getDescrizioneProdottoEcr(), 28))).append(String.format("%9s", Utils.decimalFormat(totValue))).append(String.format("%4s", r.getIdIva())).append(")</cmd>");
                                // When the list price differs from the discounted price, an extra
                                // line shows the discount as qty * (price - discounted price) with
                                // a leading minus. Quantity 2 at 5.00 discounted to 4.00 shows
                                // -2.00.
                                if (r.getPrezzo() != r.getPrezzoScontato()) {
                                    sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%8s", "-" + Utils.decimalFormat(r.getQty() * (r.getPrezzo() - r.getPrezzoScontato())))).append(String.format("%4s", " ")).append("</cmd>");
                                }
                            }

                            // VAT accumulation works as in the summary invoice, using the row
                            // total: 12.20 at rate 22 adds 10.00 taxable and 2.20 tax, both
                            // rounded to 6 decimals.
                            if (!resocontoIvaMap.containsKey(r.getIdIva())) {
                                AliquotaIva objIva = dbHandler.getAliquotaIvaById(r.getIdIva());

                                if (objIva != null) {
                                    double imp;
                                    double iva;
                                    imp = (totValue / (objIva.getAliquota() + 100)) * 100;
                                    imp = Precision.round(imp, 6, 4);
                                    iva = totValue - imp;
                                    iva = Precision.round(iva, 6, 4);
                                    resocontoIvaMap.put(r.getIdIva(), new ItemResocontoIva(imp, iva, objIva.getDescrizione()));
                                }
                            } else {
                                ItemResocontoIva resIva = resocontoIvaMap.get(r.getIdIva());
                                AliquotaIva objIva = dbHandler.getAliquotaIvaById(r.getIdIva());

                                if (objIva != null) {
                                    double imp;
                                    double iva;
                                    imp = (totValue / (objIva.getAliquota() + 100)) * 100;
                                    imp = Precision.round(imp, 6, 4);
                                    iva = totValue - imp;
                                    iva = Precision.round(iva, 6, 4);
                                    resIva.setImponibile(resIva.getImponibile() + imp);
                                    resIva.setIva(resIva.getIva() + iva);

                                    resocontoIvaMap.put(r.getIdIva(), resIva);
                                }
                            }
                        }
                    }
                }
                // Tips are printed as quantity 1 with their own VAT id and are added to the VAT
                // table. A tip whose rate is not found is printed but adds nothing to the table.
                ArrayList<VenbanExtraPrint> mance = dbHandler.getExtraManceByVenbanId(venban.getId());
                for (VenbanExtraPrint e : mance) {
                    AliquotaIva objIva = dbHandler.getAliquotaIvaById(e.getIdIva());
                    sb.append("<cmd>=\"/(").append(String.format("%6s", 1)).append(" ").append(String.format("%-28s", Utils.substring(mContext.getString(R.string.mancia), 28))).append(String.format("%9s", Utils.decimalFormat(e.getTotale()))).append(String.format("%4s", e.getIdIva())).append(")</cmd>");

                    if (objIva == null || !resocontoIvaMap.containsKey(objIva.getId())) {
                        if (objIva != null) {
                            double imp;
                            double iva;
                            imp = (e.getTotale() / (objIva.getAliquota() + 100)) * 100;
                            imp = Precision.round(imp, 6, 4);
                            iva = e.getTotale() - imp;
                            iva = Precision.round(iva, 6, 4);
                            resocontoIvaMap.put(e.getIdIva(), new ItemResocontoIva(imp, iva, objIva.getDescrizione()));
                        }
                    } else {
                        ItemResocontoIva resIva = resocontoIvaMap.get(e.getIdIva());
                        if (objIva != null) {
                            double imp;
                            double iva;
                            imp = (e.getTotale() / (objIva.getAliquota() + 100)) * 100;
                            imp = Precision.round(imp, 6, 4);
                            iva = e.getTotale() - imp;
                            iva = Precision.round(iva, 6, 4);
                            resIva.setImponibile(resIva.getImponibile() + imp);
                            resIva.setIva(resIva.getIva() + iva);

                            resocontoIvaMap.put(e.getIdIva(), resIva);
                        }
                    }
                }

                // Deposits are printed with their amount and VAT id but are not added to the VAT
                // table, so they do not change the totals below.
                ArrayList<VenbanExtraPrint> acconti = dbHandler.getExtraAccontoByVenbanId(venban.getId());
                for (VenbanExtraPrint e : acconti) {
                    sb.append("<cmd>=\"/(").append(String.format("%6s", " ")).append(" ").append(String.format("%-28s", mContext.getString(R.string.acconto))).append(" ").append(String.format("%8s", Utils.decimalFormat(e.getTotale()))).append(String.format("%4s", e.getIdIva())).append("</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                sb.append("<cmd>=\"/( CI  DESCRIZIONE             IMPONIBILE      IVA)</cmd>");
                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                double totImp = 0;
                double totIvaFull = 0;
                // The table comes from a HashMap, so rates print in no defined order. The key
                // printed in the first 3 columns is the VAT id.
                for (Map.Entry<Integer, ItemResocontoIva> entry : resocontoIvaMap.entrySet()) {
                    ItemResocontoIva resIva = entry.getValue();
                    totImp += resIva.getImponibile();
                    totIvaFull += resIva.getIva();

                    // Columns: id 3, two spaces, description 24, taxable amount 10, tax 9 rounded
                    // to two decimals, 48 in all.
                    sb.append("<cmd>=\"/(").append(String.format("%3s", entry.getKey())).append("  ").append(String.format("%-24s", Utils.substring(resIva.getDescrizioneIva(), 24))).append(String.format("%10s", Utils.decimalFormat(resIva.getImponibile()))).append(String.format("%9s", Utils.decimalFormat(Precision.round(resIva.getIva(), 2, 4)))).append(")</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                if (item.isSplitPayment()) {
                    sb.append("<cmd>=\"/("+Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 48)+")</cmd>");
                    sb.append("<cmd>=\"/("+Utils.centerString("SENSI ART. 17-ter DPR 633~72", 48)+")</cmd>");
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                }

                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totImp)))).append(")</cmd>");
                // Only the tax line is rounded to two decimals before formatting. The invoice
                // total adds the unrounded sums.
                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(Precision.round(totIvaFull, 2, 4))))).append(")</cmd>");
                sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(totImp + totIvaFull)))).append(")").append(item.isSplitPayment() ? "" : "*2").append("</cmd>");

                if (item.isSplitPayment()) {
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                    sb.append("<cmd>=\"/(").append(String.format("%48s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totIvaFull)))).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(String.format("%48s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totImp)))+")*2").append("</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                //PAGAMENTO
                if (item.getPagamentoFTPA() != null) {
                    sb.append("<cmd>=\"/(PAGAMENTO : ").append(String.format("%36s", Utils.substring(item.getPagamentoFTPA().getDescrizione(), 36))).append(")</cmd>");
                }

                //Riga bianca per separare pagamento dalle note fattura
                sb.append("<cmd>=\"/( )</cmd>");

                //NOTE FATTURA
                if (item.getNote() != null && !item.getNote().isEmpty()) {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("Note fattura", 48)).append(")</cmd>");
                    for (String s1 : item.getNote().trim().split("\n")) {
                        for (String s2 : Splitter.fixedLength(48).split(s1.replace("\r", " "))) {
                            sb.append("<cmd>=\"/(").append(s2).append(")</cmd>");
                        }
                    }
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                // Here the proforma footer is chosen by the till's proforma setting, not by the
                // item's own flag as in the summary invoice.
                if (pc.getFatturaProforma()) {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 48)).append(")</cmd>");
                } else {
                    sb.append("<cmd>=\"/(").append(Utils.centerString("COPIA CARTACEA FATT. ELETTRONICA", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("GENERATA IN FORMATO XML (FPR12)", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SECONDO DISP. D.L. 127 5-8-2015", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("COPIA CARTACEA", 48)).append(")</cmd>");
                    sb.append("<cmd>=\"/(").append(Utils.centerString("SENZA VALIDITA' FISCALE", 48)).append(")</cmd>");
                }

                sb.append("<cmd>=\"/(------------------------------------------------)</cmd>");

                //PV-PC-CASSIERE
                sb.append("<cmd>=\"/( )</cmd>"); //Riga bianca
                sb.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
                sb.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");
                sb.append("<cmd>=\"/( )</cmd>"); //Riga bianca
                sb.append("<cmd>=\"/(").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 48)).append(")</cmd>");

                //Stampa Fattura
                sb.append("<cmd>=o</cmd>");

                sb.append("</Service>");

                // Each copy is sent as a separate document right after it is built. A failure on a
                // later copy leaves the earlier copies already printed.
                rchProtocol.sendCommandToPrinter(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA FATTURA RCH EXCEPTION " + e.getMessage());
            // Any exception, including one from the row grouping before the loop, ends with the -2
            // reply.
            rdp = new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
        return rdp;
    }


    /**
     * Prints a receipt copy: title, optional ticket number, reference, optional tax code, grouped
     * rows, tips and deposits, a total net of tobacco, payments and footer. The tobacco amount is
     * taken off the total and off at most one payment. Exceptions are logged and return the -2
     * reply.
     */
    public RCHReplyPackedData stampaCopiaScontrino(Venban precontoModel, Cassiere opererator) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            double importoTabacchi = dbHandler.getTotaleTabacchiPagamento(precontoModel);
            // Rows are loaded with the extra arguments 0L and false, which the other receipt and
            // invoice methods do not pass.
            TreeNode rows = dbHandler.getVenbanRowsBy(precontoModel.getId(), 0L, false);
            xml.append("<cmd>=o</cmd>");
            // The stored date is parsed with the international pattern and shown in the current
            // one. A date that cannot be parsed throws and aborts the copy.
            Date _date = DateController.getInternationalPattern().parse(precontoModel.getData());
            xml.append("<cmd>=\"/(" + Utils.centerString("COPIA SCONTRINO", 48) + ")</cmd>");
            // The ticket number is printed only when it is non-zero and the till is set to print
            // it.
            if (precontoModel.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                xml.append("<cmd>=\"/( )</cmd>");
                xml.append("<cmd>=\"/(TICKET NUMERO : " + precontoModel.getNumeroTicket() + ")</cmd>");
                xml.append("<cmd>=\"/( )</cmd>");
            }
            xml.append("<cmd>=\"/(" + Utils.centerString("RIF. NUM. " + precontoModel.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(_date), 48) + ")</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // getScontrinoParlante must not be null. The tax code is trimmed and upper-cased with
            // the default locale.
            if (!precontoModel.getScontrinoParlante().trim().isEmpty()) {
                xml.append("<cmd>=\"/(C.F. " + precontoModel.getScontrinoParlante().trim().toUpperCase(Locale.getDefault()) + ")</cmd>\n");
            }
            // "EURO" is right-aligned in 48 columns above the amount column.
            xml.append("<cmd>=\"/(" + String.format("%48s", "EURO") + ")</cmd>");
            Iterator treeRows = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(precontoModel.getId())).toTreeList().iterator();
            while (treeRows.hasNext()) {
                TreeNode p = (TreeNode) treeRows.next();
                VenbanRow row = (VenbanRow) p.getValue();
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;
                long productId = MobiposController.getIdProductByRowOnList(p);
                boolean canPrint = !dbHandler.getEscludiByProductId(productId, 0);
                if (canPrint) {
                    // SC and SCF discount rows print on one line, description 36 plus amount 12.
                    if (row.getTipo().equalsIgnoreCase("SC")
                            || row.getTipo().equalsIgnoreCase("SCF")) {
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getDescrizioneProdottoEcr()) + String.format("%12s", Utils.decimalFormat(row.getTotale())) + ")</cmd>");
                    } else {
                        // A quantity line such as "2 X 3,50" precedes items whose quantity is not
                        // exactly 1, passed with a width of 48.
                        if (row.getQty() != 1)
                            xml.append("<cmd>=\"/(" + Utils.centerString(((row.getQtyToPrint() + " X " + Utils.decimalFormat(row.getPrezzo()))), 48) + ")</cmd>");
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getDescrizioneProdottoEcr()) + String.format("%12s", Utils.decimalFormat(row.getTotale())) + ")</cmd>");
                        // The discount line shows the percentage and the amount qty * (price -
                        // discounted price) with a leading minus.
                        if (row.getPrezzo() != row.getPrezzoScontato())
                            xml.append("<cmd>=\"/(" + String.format("%-36s", "SCONTO " + Utils.decimalFormat(row.getSconto()) + " %") + String.format("%12s", "-" + Utils.decimalFormat(row.getQty() * (row.getPrezzo() - row.getPrezzoScontato()))) + ")</cmd>");
                    }
                }
            }
            List<VenbanExtraPrint> extraPrintList = dbHandler.getExtraManceByVenbanId(precontoModel.getId());
            for (VenbanExtraPrint vep : extraPrintList) {
                xml.append("<cmd>=\"/(" + String.format("%-36s", mContext.getString(R.string.mancia)) + String.format("%12s", Utils.decimalFormat(vep.getTotale())) + ")</cmd>");
            }
            extraPrintList = dbHandler.getExtraAccontoByVenbanId(precontoModel.getId());
            for (VenbanExtraPrint vep : extraPrintList) {
                xml.append("<cmd>=\"/(" + String.format("%-36s", mContext.getString(R.string.acconto)) + String.format("%12s", Utils.decimalFormat(vep.getTotale())) + ")</cmd>");
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // The total excludes tobacco: a 25.00 receipt with 5.00 of tobacco prints 20.00.
            xml.append("<cmd>=\"/(" + String.format("%-36s", "TOT. EURO") + String.format("%12s", Utils.decimalFormat(precontoModel.getTotale() - importoTabacchi)) + ")*2</cmd>");
            // input_aggiunti makes sure the tobacco amount is taken off only one payment: the
            // first one, in the order cash, cards, cheques, credit, custom, that is strictly
            // greater than it. With cash 30 and tobacco 5, CONTANTI shows 25. A payment not above
            // the tobacco amount prints in full and the next is tried. With no tobacco nothing is
            // reduced.
            boolean input_aggiunti = false;
            if (precontoModel.getPaga1() > 0) {
                if (precontoModel.getPaga1() > importoTabacchi && importoTabacchi != 0) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CONTANTI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga1() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CONTANTI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga1())) + ")</cmd>");
            }
            if (precontoModel.getPaga2() > 0) {
                if (precontoModel.getPaga2() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CARTE") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga2() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CARTE") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga2())) + ")</cmd>");
            }
            if (precontoModel.getPaga3() > 0) {
                if (precontoModel.getPaga3() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "ASSEGNI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga3() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "ASSEGNI") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga3())) + ")</cmd>");
            }
            if (precontoModel.getPaga4() > 0) {
                if (precontoModel.getPaga4() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                    input_aggiunti = true;
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CREDITO") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga4() - importoTabacchi)) + ")</cmd>");
                } else
                    xml.append("<cmd>=\"/(" + String.format("%-36s", "CREDITO") + String.format("%12s", Utils.decimalFormat(precontoModel.getPaga4())) + ")</cmd>");
            }
            //STAMPA I PAGAMENTI PERSONALIZZATI
            if (precontoModel.getPagamentiPersonalizzati() != null) {
                // Custom payments follow the same tobacco rule, subtracting with Utils.substract
                // and rounding to two decimals. A null list is skipped.
                for (VenbanPayment row : precontoModel.getPagamentiPersonalizzati()) {
                    if (row.getImportoStampa() > importoTabacchi && importoTabacchi != 0 && !input_aggiunti) {
                        input_aggiunti = true;
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getFormaPagamento()) + String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(row.getImportoStampa(), importoTabacchi), 2, BigDecimal.ROUND_HALF_UP))) + ")</cmd>");
                    } else
                        xml.append("<cmd>=\"/(" + String.format("%-36s", row.getFormaPagamento()) + String.format("%12s", Utils.decimalFormat(Precision.round(row.getImportoStampa(), 2, BigDecimal.ROUND_HALF_UP))) + ")</cmd>");
                }
            }

            // When the till prints a document barcode, its code is the shop id padded to 3, the
            // till id to 4 and the receipt id to 9. Shop 3, till 12 and receipt 1234 give
            // "0030012000001234".
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                xml.append("<cmd>=\"/$8/(" + String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0')
                        + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                        + StringUtils.leftPad(String.valueOf(precontoModel.getId()), 9, "0") + ")</cmd>");
            }
            // The label and the padded ids carry a leading "#" here, unlike the footers of the
            // other documents.
            xml.append("<cmd>=\"/(#PV-PC-CASSIERE)</cmd>");
            xml.append("<cmd>=\"/(#" + String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", opererator.getId()).replace(' ', '0') + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("GRAZIE E ARRIVEDERCI", 48) + ")</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a courtesy receipt with quantities and descriptions but no prices, followed by the
     * optional barcode and the id footer. Exceptions are logged and return the -2 reply.
     */
    public RCHReplyPackedData stampaScontrinoCortesia(Venban precontoModel, Cassiere opererator) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            TreeNode rows = dbHandler.getVenbanRowsBy(precontoModel.getId());
            xml.append("<cmd>=o</cmd>");
            Date _date = DateController.getInternationalPattern().parse(precontoModel.getData());
            xml.append("<cmd>=\"/(" + Utils.centerString("SCONTRINO CORTESIA", 48) + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("RIF. NUM. " + precontoModel.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(_date), 48) + ")</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // The grouping is called with the constant 2 where the other receipt methods pass the
            // receipt's last price list.
            Iterator treeRows = MobiposController.raggruppaMovimenti(rows, pv.isRaggruppaVarianti(), 2).toTreeList().iterator();
            while (treeRows.hasNext()) {
                TreeNode p = (TreeNode) treeRows.next();
                VenbanRow row = (VenbanRow) p.getValue();
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;
                long productId = MobiposController.getIdProductByRowOnList(p);
                // Besides PVP rows, this skips RE rows, rows priced zero or less, and products
                // excluded with flag 0.
                if (!row.getTipo().equalsIgnoreCase("RE") && row.getPrezzo() > 0 && !dbHandler.getEscludiByProductId(productId, 0)) {
                    // The quantity is padded to 3 columns, followed by " X " and the description.
                    xml.append("<cmd>=\"/(" + String.format("%-3s", row.getQtyToPrint()) + " X "
                            + String.format("%-48s", row.getDescrizioneProdottoEcr()) + ")</cmd>");
                }
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                xml.append("<cmd>=\"/$8/(" + String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0')
                        + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')
                        + StringUtils.leftPad(String.valueOf(precontoModel.getId()), 9, "0") + ")</cmd>");
            }
            xml.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            xml.append("<cmd>=\"/(" + String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-"
                    + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-"
                    + String.format("%8s", opererator.getId()).replace(' ', '0') + ")</cmd>");
            xml.append("<cmd>=\"/(" + Utils.centerString("GRAZIE E ARRIVEDERCI", 48) + ")</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a queue ticket for the given codes. The numbers are printed only if
     * updatePreparazioneCode returns true. Otherwise the document holds just the blank line and
     * the two "=o" commands. Exceptions are logged and return the -2 reply.
     */
    public RCHReplyPackedData printTallonCode(ArrayList<EliminaCode> listaCode) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<Service>");

            //INIZIO STAMPA
            xml.append("<cmd>=o</cmd>");
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(listaCode)) {
                xml.append("<cmd>=\"/( )</cmd>");
                // The header text is skipped when null, empty or the literal "null". Each
                // "\n"-separated line is printed with a width of 48.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    for (String h : pc.getHeaderEliminaCode().split("\\n")) {
                        xml.append("<cmd>=\"/(" + Utils.centerString(h, 48) + ")</cmd>");
                    }
                }
                // With one code holding one preparation entry, and the database reporting a single
                // preparation point, only the number is printed with a width of 48. Otherwise
                // every entry prints "description : number", with the description trimmed and
                // limited to 35 characters.
                if (listaCode.size() == 1 && listaCode.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    xml.append("<cmd>=\"/(" + Utils.centerString(String.valueOf(listaCode.get(0).getPreparazioneCodes().get(0).getNumerazione()), 48) + ")</cmd>");
                } else {
                    for (EliminaCode ec : listaCode) {
                        for (PreparazioneCode p : ec.getPreparazioneCodes()) {
                            xml.append("<cmd>=\"/(" + Utils.substring(p.getDescrizione().trim(), 35) + " : " + p.getNumerazione() + ")</cmd>");
                        }
                    }
                }
                // The closing text follows the same null, empty and "null" checks as the header.
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    xml.append("<cmd>=\"/( )</cmd>");
                    for (String s : pc.getTestoEliminaCode().split("\\n")) {
                        xml.append("<cmd>=\"/(" + Utils.centerString(s, 48) + ")</cmd>");
                    }
                }
                xml.append("<cmd>=\"/( )</cmd>");
                xml.append("<cmd>=\"/( )</cmd>");
            }
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints the delivery list grouped by rider: a title with a date or range, column headings,
     * then each rider's orders with per-rider totals, and the id footer. Exceptions are logged and
     * return the -2 reply.
     */
    public RCHReplyPackedData printAsportoForRider(ArrayList<Asporto> asporti, Cassiere cassiere, FilterAsporto filterAsporto) {
        try {
            StringBuilder commands = new StringBuilder();
            commands.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

            commands.append("<Service>");

            commands.append(String.format("<cmd>=o</cmd>"));

            // This document passes a width of 46, not 48, to the header lines.
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("Elenco consegna a domicilio per rider", 46)));
            // A range is shown when the two filter dates differ as strings, ignoring case.
            // Otherwise a single date is shown.
            if (!filterAsporto.getConsegnatoDa().equalsIgnoreCase(filterAsporto.getConsegnatoA()))
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filterAsporto.getConsegnatoDa()) + " AL " + DateController.getInstance(mContext).toCurrentPattern(filterAsporto.getConsegnatoA()), 46)));
            else
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", Utils.centerString("DEL " + DateController.getInstance(mContext).toCurrentPatternData(filterAsporto.getConsegnatoDa()), 46)));
            commands.append(String.format("<cmd>=\"/(%s)</cmd>", ""));

            // Distinct rider descriptions in the order they first appear, since distinct on an
            // ordered stream keeps encounter order.
            ArrayList<String> riders = asporti.stream().map(Asporto::getDescRider).distinct().collect(Collectors.toCollection(ArrayList::new));

            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", "RIDER"));
            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", "NUMERO   DESCRIZIONE"));
            // Heading row: 3 spaces for the payment code, then cash given, change and total
            // right-aligned in 14, 14 and 15 columns.
            commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", String.format("%3s", "") + String.format("%14s", "CONTANTI") + String.format("%14s", "RESTO") + String.format("%15s", "TOTAL")));

            for (String rider : riders) {
                // Orders are matched to the rider ignoring case, and the three totals restart at
                // zero for each rider.
                ArrayList<Asporto> asportiDaRider = asporti.stream().filter(a -> a.getDescRider().equalsIgnoreCase(rider)).collect(Collectors.toCollection(ArrayList::new));
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                commands.append(String.format("<cmd>=\"/(%s)*2</cmd>", rider));
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                double totPagato = 0;
                double totResto = 0;
                double totTotale = 0;
                for (Asporto asporto : asportiDaRider) {
                    totPagato += asporto.getPagatoCon();
                    totResto += asporto.getRestoCosegnato();
                    totTotale += asporto.getTotale();
                    // The order number with "#" is padded to 9 columns, then the description.
                    commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%-9s", "#" + asporto.getNumero()) + asporto.getDescrizionePrint()));
                    // POS orders leave the cash and change columns blank, but their amounts are
                    // still added to the rider totals above.
                    commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%-3s", asporto.getTipoPagamentoPrint()) +
                            String.format("%14s", asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getPagatoCon())) +
                            String.format("%14s", asporto.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(asporto.getRestoCosegnato())) +
                            String.format("%15s", Utils.decimalFormat(asporto.getTotale()))));
                }
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
                // Rider totals use the same 3, 14, 14 and 15 column layout as the heading.
                commands.append(String.format("<cmd>=\"/(%s)</cmd>", String.format("%3s", "") + String.format("%14s", Utils.decimalFormat(totPagato)) + String.format("%14s", Utils.decimalFormat(totResto)) + String.format("%15s", Utils.decimalFormat(totTotale))));
            }

            commands.append(String.format("<cmd>=\"/(%s)</cmd>", breakLine()));
            commands.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            commands.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");

            commands.append("<cmd>=o</cmd>");
            commands.append("</Service>");
            return rchProtocol.sendCommandToPrinter(commands.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Funzione per la stampa del preconto
     *
     * @param stampa stampa da stampare
     * @return esito operazione
     */
    public RCHReplyPackedData stampaPreconto(ItemPrecontoStampa stampa) {
        try {
            // Collects the distinct product ids of sale rows. If contaisNotEsclusi with flag 1
            // reports none, the method returns a locally built all-zero reply without printing.
            // Flag 1 is the one used again by getEscludiByProductId below.
            if (!dbHandler.contaisNotEsclusi(new ArrayList<>(stampa.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList())), 1)) {
                return new RCHReplyPackedData(0, 0, 0, 0, 0);
            }

            //Costruisco cmd per stampare
            StringBuilder cmd = new StringBuilder();

            cmd.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            cmd.append("<Service>");
            cmd.append("<cmd>=o</cmd>");

            //INTESTAZIONE
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 3);
            if (intestazione != null) {
                if (!intestazione.getInte1().trim().isEmpty())
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getInte1().trim(), 48)).append(")*2</cmd>");
                if (!intestazione.getInte2().trim().isEmpty())
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getInte2().trim(), 48)).append(")*2</cmd>");
            }

            // The location block needs both table and room. Both ids at 0 means counter. Room 0
            // with a takeaway object prints the takeaway details. Table id -100 prints a delivery
            // label. Anything else prints table, room and, when the table has more than one bill,
            // the bill. The checks run in that order, so the counter case wins.
            if (stampa.getTavolo() != null && stampa.getSala() != null) {
                cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                if (stampa.getTavolo().getId() == 0 && stampa.getSala().getId() == 0) {
                    cmd.append("<cmd>=\"/(").append(getString(R.string.banco)).append(")</cmd>");
                } else if (stampa.getSala().getId() == 0 && stampa.getTavolo() instanceof Asporto) {
                    cmd.append("<cmd>=\"/(  ").append(getString(R.string.prDatiAsporto)).append(((Asporto) stampa.getTavolo()).getNumero()).append(")</cmd>");
                    cmd.append("<cmd>=\"/(- ").append(getString(R.string.customerUpper)).append(")</cmd>");
                    cmd.append("<cmd>=\"/(  ").append(stampa.getTavolo().getDescrizionePrint()).append(")</cmd>");
                    cmd.append("<cmd>=\"/(- ").append(mContext.getString(R.string.typeConsegnaUpper)).append(")</cmd>");
                    cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getTipoDesc(mContext)).append(")</cmd>");
                    cmd.append("<cmd>=\"/(- ").append(getString(R.string.prDataDelivery)).append(")</cmd>");
                    cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getDataOraConsegnaCurrent(mContext)).append(")</cmd>");
                    // The phone is printed only when the customer is found and has a non-empty
                    // phone.
                    Cliente c = dbHandler.getClienteById((((Asporto) stampa.getTavolo()).getIdClienteAsporto()));
                    if (c != null && !c.getPhone().isEmpty()) {
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.phone)).append(")</cmd>");
                        cmd.append("<cmd>=\"/(  ").append(c.getPhone()).append(")</cmd>");
                    }
                    if (!((Asporto) stampa.getTavolo()).getIndirizzo().isEmpty()) {
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.adress)).append(")</cmd>");
                        // The address goes through stampaNote, which wraps it at 46 characters
                        // behind a two-space indent.
                        cmd.append(stampaNote(((Asporto) stampa.getTavolo()).getIndirizzo()));
                    }
                    // Rider, payment and change are printed only for home delivery. The rider line
                    // also needs a non-empty rider name, and the change line a positive amount.
                    if (((Asporto) stampa.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                        if (!((Asporto) stampa.getTavolo()).getDescRider().isEmpty()) {
                            cmd.append("<cmd>=\"/(- ").append(getString(R.string.rider)).append(")</cmd>");
                            cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getDescRider()).append(")</cmd>");
                        }
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.payment)).append(")</cmd>");
                        cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getTipoPagamentoPrint(mContext)).append(")</cmd>");
                        if (((Asporto) stampa.getTavolo()).getRestoCosegnato() > 0) {
                            cmd.append("<cmd>=\"/(- ").append(getString(R.string.restoConsegnato)).append(")</cmd>");
                            cmd.append("<cmd>=\"/(  ").append(Utils.decimalFormat(((Asporto) stampa.getTavolo()).getRestoCosegnato())).append(")</cmd>");
                        }
                    }
                    if (!((Asporto) stampa.getTavolo()).getNote().isEmpty()) {
                        cmd.append("<cmd>=\"/(- Note)</cmd>");
                        cmd.append(stampaNote(((Asporto) stampa.getTavolo()).getNote()));
                    }
                } else if (stampa.getTavolo().getId() == -100) {
                    cmd.append("<cmd>=\"/(").append(getString(R.string.prPrintDelivery)).append(stampa.getTavolo().getDescrizionePrint()).append(")</cmd>");
                } else {
                    cmd.append("<cmd>=\"/(").append(getString(R.string.table)).append(" : ").append(stampa.getTavolo().getDescrizionePrint()).append(")</cmd>");
                    cmd.append("<cmd>=\"/(").append(getString(R.string.sala)).append(" : ").append(stampa.getSala().getDescrizione()).append(")</cmd>");
                    if (stampa.getTavolo().getnConto() > 1)
                        cmd.append("<cmd>=\"/(").append(getString(R.string.cc)).append(" : ").append(stampa.getTavolo().getDescrizioneConto()).append(")</cmd>");
                }
                cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            }
            // The ticket number is left out when queue codes will be printed further down.
            if (stampa.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (stampa.getEliminaCodes() == null || stampa.getEliminaCodes().isEmpty())) {
                cmd.append("<cmd>=\"/( )</cmd>");
                cmd.append("<cmd>=\"/(TICKET NUMERO : ").append(stampa.getNumeroTicket()).append(")</cmd>");
                cmd.append("<cmd>=\"/( )</cmd>");
            }
            // With neither room nor table, the bill description is read from the database by the
            // bill number and given a limit of 30 characters.
            if (stampa.getSala() == null && stampa.getTavolo() == null)
                cmd.append("<cmd>=\"/(").append(getString(R.string.p_03)).append(Utils.substring(dbHandler.getContoById(stampa.getnConto()).getDescrizione(), 30)).append(")</cmd>");

            cmd.append("<cmd>=\"/(").append("Operatore").append(" : ").append(Utils.substring(stampa.getOperatore().getNominativo(), 30)).append(")</cmd>");
            cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            //ARTICOLI VENDUTI
            double totale = 0;
            double totaleCoperti = 0;
            int coperti = 0;
            double totaleServizio = 0;
            double total = 0;
            for (TreeNode node : stampa.getVenbanRows().toTreeList()) {
                RigaVenditaAbstract rigaVendita = (RigaVenditaAbstract) node.getValue();
                if(!rigaVendita.getTipo().equalsIgnoreCase("PVP") && !rigaVendita.getTipo().equalsIgnoreCase("C")){
                    long idProduct = MobiposController.getIdProductByRowOnList(node);
                    if (!dbHandler.getEscludiByProductId(idProduct, 1)) {
                        // Cover rows (O) add to a count and an amount printed later as one COPERTO
                        // line. Service rows (SRV) add to the service amount. SC, SCC and SCF rows
                        // print on one line.
                        if (rigaVendita.getTipo().equalsIgnoreCase("O")) {
                            coperti = (int) (coperti + rigaVendita.getQty());
                            totaleCoperti += rigaVendita.getTotale();
                        } else if (rigaVendita.getTipo().equalsIgnoreCase("SRV")) {
                            totaleServizio += rigaVendita.getTotale();
                        } else if (rigaVendita.getTipo().equalsIgnoreCase("SC") || rigaVendita.getTipo().equalsIgnoreCase("SCC") || rigaVendita.getTipo().equalsIgnoreCase("SCF")) {
                            cmd.append("<cmd>=\"/(").append(String.format("%-35s", rigaVendita.getDescrizioneProdottoEcr())).append(" ").append(String.format("%12s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                        } else {
                            // Items print a quantity line when the quantity is not 1, the gross
                            // amount qty * price, and a discount line. Quantity 2 at 5.00
                            // discounted 20% to 4.00 shows 10.00 then -2.00.
                            if (rigaVendita.getQty() != 1)
                                cmd.append("<cmd>=\"/(").append(rigaVendita.getQtyToPrint()).append(" x ").append(Utils.decimalFormat(rigaVendita.getPrezzo())).append(")</cmd>");
                            cmd.append("<cmd>=\"/(").append(String.format("%-35s", rigaVendita.getDescrizioneProdottoEcr())).append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rigaVendita.getQty() * rigaVendita.getPrezzo(), 2, 4)))).append(")</cmd>");
                            if (rigaVendita.getPrezzo() != rigaVendita.getPrezzoScontato())
                                cmd.append("<cmd>=\"/(").append(String.format("%-35s", "SCONTO " + Utils.decimalFormat(rigaVendita.getSconto()) + " %")).append(" ").append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(rigaVendita.getQty() * Utils.substract(rigaVendita.getPrezzo(), rigaVendita.getPrezzoScontato()), 2, 4)))).append(")</cmd>");
                        }
                        // Only rows that pass the exclusion check reach total. The amount added is
                        // the row total, not the gross amount printed above.
                        total += rigaVendita.getTotale();
                    }
                    totale += rigaVendita.getTotale();
                }
            }
            //Print extra on venban
            if(stampa.getVenban() != null && stampa.getVenban().getCompleted()) {
                for (VenbanExtraPrint element : dbHandler.getExtraManceByVenbanId(stampa.getVenban().getId())) {
                    cmd.append("<cmd>=\"/(").append(String.format("%-35s", mContext.getString(R.string.mancia))).append(" ").append(String.format("%12s", Utils.decimalFormat(element.getTotale()))).append(")</cmd>");
                    total += element.getTotale();
                    totale += element.getTotale();
                }
                for (VenbanExtraPrint element : dbHandler.getExtraAccontoByVenbanId(stampa.getVenban().getId())) {
                    cmd.append("<cmd>=\"/(").append(String.format("%-36s", mContext.getString(R.string.acconto))).append(String.format("%12s", Utils.decimalFormat(element.getTotale()))).append(")</cmd>");
                    total += element.getTotale();
                    totale += element.getTotale();
                }
            }
            if (totaleCoperti != 0)
                cmd.append("<cmd>=\"/(").append(String.format("%-35s", "COPERTO ")).append(" ").append(String.format("%12s", Utils.decimalFormat(totaleCoperti))).append(")</cmd>");
            // An automatic service charge applies only when no SRV rows were summed and the room
            // asks for it. With totale 80 at 10% it is 8.00, added to total, not to totale.
            if (totaleServizio == 0 && stampa.getSala() != null && stampa.getSala().isServizioAutomatico()) {
                totaleServizio = Precision.round((totale * stampa.getSala().getServizioPerc()) / 100.0, 2, 4);
                total += totaleServizio;
            }
            if (totaleServizio != 0)
                cmd.append("<cmd>=\"/(").append(String.format("%-35s", "SERVIZIO ")).append(" ").append(String.format("%12s", Utils.decimalFormat(totaleServizio))).append(")</cmd>");
            // With split-by-person bills enabled and more than one person, the per-person amount
            // is total divided by the count: 90 / 3 gives 30.
            if (pc.getContoRomana() && stampa.getNumeroContiRomana() > 1)
                cmd.append("<cmd>=\"/(Tot. a Persona:").append(Utils.decimalFormat(total / stampa.getNumeroContiRomana())).append(" Euro)</cmd>");
            cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // Label padded to 38 and total right-aligned in 10, 48 columns in all.
            cmd.append("<cmd>=\"/(").append(String.format("%-38s", "TOTAL")).append(String.format("%10s", Utils.decimalFormat(total))).append(")*2</cmd>");
            cmd.append("<cmd>=\"/()</cmd>");
            if (coperti != 0) {
                cmd.append("<cmd>=\"/(Num. Coperti: ").append(coperti).append(")</cmd>");
            }
            cmd.append("<cmd>=\"/()</cmd>");

            //PIE
            if (intestazione != null) {
                // Each footer line is printed when present, non-blank and its behaviour value is
                // 0.
                if (intestazione.getPie1() != null && !intestazione.getPie1().getPie().trim().isEmpty() && intestazione.getPie1().getBehaviour() == 0) {
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getPie1().getPie(), 48)).append(")</cmd>");
                }
                if (intestazione.getPie2() != null && !intestazione.getPie2().getPie().trim().isEmpty() && intestazione.getPie2().getBehaviour() == 0) {
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getPie2().getPie(), 48)).append(")</cmd>");
                }
                if (intestazione.getPie3() != null && !intestazione.getPie3().getPie().trim().isEmpty() && intestazione.getPie3().getBehaviour() == 0) {
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getPie3().getPie(), 48)).append(")</cmd>");
                }
                if (intestazione.getPie4() != null && !intestazione.getPie4().getPie().trim().isEmpty() && intestazione.getPie4().getBehaviour() == 0) {
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getPie4().getPie(), 48)).append(")</cmd>");
                }
                if (intestazione.getPie5() != null && !intestazione.getPie5().getPie().trim().isEmpty() && intestazione.getPie5().getBehaviour() == 0) {
                    cmd.append("<cmd>=\"/(").append(Utils.centerString(intestazione.getPie5().getPie(), 48)).append(")</cmd>");
                }
                cmd.append("<cmd>=\"/()</cmd>");
            }

            //Aggiunta intestazione e produzione stampa ELIMINA-CODE
            if (stampa.getEliminaCodes() != null && !stampa.getEliminaCodes().isEmpty()) {
                // Queue codes are printed with the same rules as printTallonCode, and only when
                // updatePreparazioneCode succeeds.
                if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(stampa.getEliminaCodes())) {
                    cmd.append("<cmd>=\"/( )</cmd>");
                    //HEADER
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        for (String row : pc.getHeaderEliminaCode().split("\\n")) {
                            cmd.append("<cmd>=\"/(").append(Utils.centerString(row, 48)).append(")</cmd>");
                        }
                    }
                    //CODICE ELIMINA CODE
                    if (stampa.getEliminaCodes().size() == 1 && stampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                        //C'è un articolo soltanto, stampo soltanto il codice elimina-code
                        cmd.append("<cmd>=\"/(").append(Utils.centerString(String.valueOf(stampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), 48)).append(")</cmd>");
                    } else {
                        //Ci sono più prodotti associati agli eliminacode
                        for (EliminaCode e : stampa.getEliminaCodes()) {
                            for (PreparazioneCode code : e.getPreparazioneCodes()) {
                                cmd.append("<cmd>=\"/(").append(Utils.substring(code.getDescrizione().trim(), 35)).append(" : ").append(code.getNumerazione()).append(")</cmd>");
                            }
                        }
                    }
                    //PIE
                    if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                        cmd.append("<cmd>=\"/( )</cmd>");
                        for (String row : pc.getTestoEliminaCode().split("\\n")) {
                            cmd.append("<cmd>=\"/(").append(Utils.centerString(row, 48)).append(")</cmd>");
                        }
                    }
                    cmd.append("<cmd>=\"/( )</cmd>");
                }
            }
            cmd.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // The footer uses the preconto operator's id in place of a cashier.
            cmd.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", stampa.getOperatore().getId()).replace(' ', '0')).append(")</cmd>");

            cmd.append("<cmd>=o</cmd>");
            cmd.append("</Service>");

            return rchProtocol.sendCommandToPrinter(cmd.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Stampa il resoconto del tavolo selezionato
     */
    public RCHReplyPackedData stampaRescontoTavolo(OperatoreAbstract op, Tavolo tavolo, Sala sala, int conto) {
        // Prints a table summary from the table's movements: a title, table, room and bill, the
        // operator and covers, rows grouped under day headings, the total and a piece count.
        // Failures are logged and return a reply with 1 in fourth position rather than -2.
        try {
            StringBuilder msg = new StringBuilder();
            TreeNode<MovimentoRisto> movimento = dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), conto, false);

            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(Utils.centerString("RESOCONTO TAVOLO", 48)).append(")*2</cmd>");
            // The bill number is added to the title only when the table has more than one bill.
            msg.append("<cmd>=\"/(").append(Utils.centerString(tavolo.getDescrizionePrint() + " - " + sala.getDescrizione() + (tavolo.getConti().size() > 1 ? "  - C : " + conto : ""), 48)).append(")*2</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // The label depends on the operator's type: a Cassiere is shown as operator, anything
            // else as waiter.
            msg.append("<cmd>=\"/(").append((op instanceof Cassiere) ? "Operatore: " : "Cameriere: ").append(op.getNominativo()).append(")</cmd>");
            msg.append("<cmd>=\"/(").append("Coperti num : ").append(coperti).append(")</cmd>");
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append("PRODOTTO                          QTA       EURO").append(")*2</cmd>");
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            //STAMPA BODY
            double qty = 0;
            double total = 0;
            Date dayPrinted = null;

            for (MovimentoRisto rigaVendita : movimento.toValueList()) {
                // Intestazione con la data a ogni cambio di giorno
                if ((rigaVendita.getTipo().equalsIgnoreCase("P") || rigaVendita.getTipo().equalsIgnoreCase("ME"))) {
                    if (dayPrinted == null || !dayPrinted.equals(DateController.getInternationalPatternData().parse(rigaVendita.getDataIns()))) {
                        dayPrinted = DateController.getInternationalPatternData().parse(rigaVendita.getDataIns());
                        msg.append("<cmd>=\"/( )</cmd>").append("<cmd>=\"/(").append(DateController.getInstance(mContext).getCurrentPatternData().format(dayPrinted)).append(")*2</cmd>");
                    }
                }
                // Cover (C, O) rows are skipped only after the date check, so they never print a
                // line or add to the totals.
                if (rigaVendita.getTipo().equalsIgnoreCase("C") || rigaVendita.getTipo().equalsIgnoreCase("O")) {
                    continue;
                }
                // Discount rows print description 35 plus amount 12 and do not add to the piece
                // count.
                if (rigaVendita.getTipo().equalsIgnoreCase("SC") || rigaVendita.getTipo().equalsIgnoreCase("SCF")) {
                    msg.append("<cmd>=\"/(").append(String.format("%-35s", Utils.substring(rigaVendita.getDescrizioneProdottoEcr(), 35)) + " " + String.format("%12s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                } else {
                    qty += rigaVendita.getQty();
                    // Other rows: description 26, quantity text 10 and amount 10, separated by
                    // spaces, 48 columns in all.
                    msg.append("<cmd>=\"/(").append(String.format("%-26s", Utils.substring(rigaVendita.getDescrizioneProdottoEcr(), 26)) + " " + String.format("%10s", rigaVendita.getQtyToPrint()) + " " + String.format("%10s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                }
                total += rigaVendita.getTotale();
            }
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // "TOTALE " is 7 characters and the amount is right-aligned in 41, 48 columns in all.
            msg.append("<cmd>=\"/(").append("TOTALE " + String.format("%41s", Utils.decimalFormat((0 + total)))).append(")</cmd>");
            String qtyString = Utils.threeDecimalFormat(qty) + " pezzi";
            // A whole quantity drops the decimals: 3.0 prints "3 pezzi".
            if (qty % 1.0 == 0) {
                qtyString = (int) qty + " pezzi";
            }
            // For a quantity of 1 the word becomes singular: "1 pezzi" turns into "1 pezzo".
            if ((int) qty == 1) {
                qtyString = qtyString.replace("i", "o");
            }
            msg.append("<cmd>=\"/(").append(qtyString).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate())).append(")*2</cmd>");
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            msg.append("<cmd>=o</cmd>");
            msg.append("</Service>");

            return rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA REPORT SCARTI RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, 1, 0);
        }
    }

    /**
     * Prints every waste movement in the list between a dated header and one id footer. Each body
     * comes from stampaCorpoScarto. Failures are logged and return a reply with 1 in fourth
     * position.
     */
    public RCHReplyPackedData PrintReportScartiInPeriod(ArrayList<Scarto> sendedScarti, Cassiere cassiere, FilterItemMovimentiScarto filter) {
        try {
            StringBuilder msg = new StringBuilder();

            //Stampa l'header del movimento di scarto
            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            // One date in the title when both filter dates are equal ignoring case. Otherwise a
            // title plus a range line.
            if (filter.getDal().equalsIgnoreCase(filter.getAl())) {
                msg.append("<cmd>=\"/(").append(Utils.centerString("MOVIMENTO DI SCARTO DEL " +
                        DateController.getInstance(mContext).toCurrentPatternData(filter.getDal()), 48)).append(")*2</cmd>");
            } else {
                msg.append("<cmd>=\"/(").append(Utils.centerString("MOVIMENTO DI SCARTO", 48)).append(")*2</cmd>");
                msg.append("<cmd>=\"/(").append(Utils.centerString("DAL " +
                        DateController.getInstance(mContext).toCurrentPatternData(filter.getDal()) + " AL " +
                        DateController.getInstance(mContext).toCurrentPatternData(filter.getAl()), 48)).append(")*2</cmd>");
            }
            msg.append("<cmd>=\"/( )</cmd>");
            //Stampa il body del movimento
            for (Scarto scarto : sendedScarti) {
                // A body that fails to build comes back as an empty string, so the other movements
                // still print.
                msg.append(stampaCorpoScarto(scarto));
            }
            msg.append("<cmd>=\"/( )</cmd>");
            //Stampa il footer del movimento
            msg.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            msg.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" +
                    String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");
            msg.append("<cmd>=o</cmd>");
            msg.append("</Service>");
            return rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA REPORT SCARTI RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, 1, 0);
        }
    }

    /**
     * Returns the <cmd> lines for one waste movement, without prolog or Service element, so the
     * two report methods can embed it. Each row is printed and its quantity and amount are added
     * per unit of measure, giving a unit summary after the rows.
     */
    private String stampaCorpoScarto(Scarto scarto){
        try{
            StringBuilder str = new StringBuilder();
            HashMap<String, ItemResocontoUm> susi = new HashMap<>();

            // The reason line is printed only when the movement has one.
            if (scarto.getScartoCausale() != null) {
                str.append("<cmd>=\"/(Causale : ").append(scarto.getScartoCausale().getDescrizione()).append(")</cmd>");
            }
            str.append("<cmd>=\"/(Numero Movimento : ").append(scarto.getId()).append(")</cmd>");
            str.append("<cmd>=\"/(Data Movimento : ").append(DateController.getInstance(mContext).toCurrentPattern(scarto.getData())).append(")</cmd>");
            str.append("<cmd>=\"/(Cassiere : ").append(scarto.getNominativoCassiere()).append(")</cmd>");
            str.append("<cmd>=\"/(Punto Vendita : ").append(pv.getDescrizione()).append(")</cmd>");
            str.append("<cmd>=\"/(Punto Cassa : ").append(pc.getDescrizione()).append(")</cmd>");
            str.append("<cmd>=\"/( )</cmd>");
            str.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // Columns: product 28, unit 4, quantity 7, total 7.
            str.append("<cmd>=\"/(").append(String.format("%-28s", "PRODOTTO") + String.format("%-4s", "UM") + String.format("%7s", "Q.TA'") + String.format("%7s", "TOTAL")).append(")</cmd>");
            // Rows below prefix MR rows with "* " inside the 28-column product name. The quantity
            // is rounded to 3 decimals and the total to 2, and each "." in them becomes
            // DigitUtils' decimal separator. susi sums quantity and total per unit, creating an
            // entry on first sight.
            str.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            //Stampa ogni riga di scarto
            for (ScartoRiga scartoRiga : scarto.getRigheScarto()) {
                //Stampa riga
                str.append("<cmd>=\"/(").append(String.format("%-28s",
                        Utils.substring((scartoRiga.getTipo().equalsIgnoreCase("MR") ?
                                "* " : "") + scartoRiga.getDescrizioneProdotto(), 28)) +
                        String.format("%-4s", scartoRiga.getUom()) +
                        Utils.replaceChar(String.format("%7s", Precision.round(scartoRiga.getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                        Utils.replaceChar(String.format("%9s", Precision.round(scartoRiga.getTotale(), 2, 4)), ".", DigitUtils.getDecimalSeparator())
                ).append(")</cmd>");
                //Fai il resoconto dei tipi di UM
                if (susi.containsKey(scartoRiga.getUom()))
                    susi.put(scartoRiga.getUom(), new ItemResocontoUm(susi.get(scartoRiga.getUom()).getQty() + scartoRiga.getQty(), susi.get(scartoRiga.getUom()).getTotale() + scartoRiga.getTotale()));
                else susi.put(scartoRiga.getUom(), new ItemResocontoUm(scartoRiga.getQty(), scartoRiga.getTotale()));
            }
            str.append("<cmd>=\"/( )</cmd>");
            str.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            str.append("<cmd>=\"/(").append(String.format("%-32s", "UNITA' MISURA") + String.format("%7s", "Q.TA'") + String.format("%7s", "TOTAL")).append(")</cmd>");
            str.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            //Stampa riepilogo UM
            for (Map.Entry<String, ItemResocontoUm> u : susi.entrySet()) {
                // The unit summary comes from a HashMap, so units print in no defined order. Each
                // row shows the summed quantity and total, with the decimal separator replaced as
                // in the rows.
                str.append("<cmd>=\"/(").append(String.format("%-32s", u.getKey()) +
                        Utils.replaceChar(String.format("%9s", Precision.round(u.getValue().getQty(), 3, 4)), ".", DigitUtils.getDecimalSeparator()) +
                        Utils.replaceChar(String.format("%9s", Precision.round(u.getValue().getTotale(), 2, 4)), ".", DigitUtils.getDecimalSeparator())
                ).append(")</cmd>");
            }
            str.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            str.append("<cmd>=\"/( )</cmd>");

            return str.toString();
        }catch (Exception e){
            e.printStackTrace();
            // On any exception the body becomes empty, and the caller still prints its header and
            // footer.
            return "";
        }
    }

    /**
     * Prints one waste movement: title, the shared body and the id footer. Exceptions are logged
     * and return the -2 reply.
     */
    public RCHReplyPackedData PrintReportScarto(Scarto scarto, Cassiere cassiere) {
        try {
            StringBuilder msg = new StringBuilder();

            //Stampa l'header del movimento di scarto
            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(Utils.centerString("MOVIMENTO DI SCARTO", 48)).append(")*2</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            //Stampa il body del movimento
            msg.append(stampaCorpoScarto(scarto));

            //Stampa il footer del movimento
            msg.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            msg.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0') + "-" +
                    String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0') + "-" + String.format("%8s", cassiere.getId()).replace(' ', '0')).append(")</cmd>");
            msg.append("<cmd>=o</cmd>");
            msg.append("</Service>");

            return rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA REPORT SCARTI RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }

    }

    /**
     * Sends four single-command documents in the order C1, C3, C10, C1, without the "=o" wrapping,
     * and ignores every reply. C3, C10 and C1 are also the last commands of the closure sequence
     * in sendClousure. Exceptions are only printed.
     */
    public void ZReport() {
        try {
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C1</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C3</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C10</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C1</cmd>" + "</Service>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each paid electronic payment with a non-empty receipt, the receipt is printed as many
     * times as the settings ask, one document per copy. The copy count comes from the first rule
     * that applies: a "SATISPAY(ARG)" key with the till flag on, then a Pagamico bank POS drawer,
     * then the till's POS receipt flag. Otherwise it is 0 and nothing is printed.
     */
    public void printRicevutaPos(HashMap<String, ElectronicPaymentStructure> ep){
        for(Map.Entry<String, ElectronicPaymentStructure> m : ep.entrySet()){
            for(ElectronicPaymentItem i : m.getValue().getElectronicPaymentItems()){
                if(i.isPayed() && !i.getPaymentPosResult().getRicevuta().isEmpty()){
                    int ripetizioni = 0;
                    // A Satispay key with its flag off does not stop here: it falls through to the
                    // Pagamico and POS receipt rules.
                    if(m.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay()) ripetizioni = pc.getCopieRicevuteSatisPay();
                    else if(pc.getDrawerConfiguration() != null &&
                            pc.getDrawerConfiguration() instanceof PagamicoConfiguration &&
                            ((PagamicoConfiguration)pc.getDrawerConfiguration()).isPosBancario())
                        ripetizioni = ((PagamicoConfiguration)pc.getDrawerConfiguration()).getRicevutePos();
                    else if(pc.isStampaRicevutaPos()) ripetizioni = pc.getCopieRicevutaPos();
                    for(int j=0;j<ripetizioni;j++){
                        StringBuilder b = new StringBuilder();
                        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                        b.append("<Service>");
                        b.append("<cmd>=o</cmd>");
                        // The receipt is split on triple newlines and then on single newlines, and
                        // each line is passed with a width of 48. Split drops the separators, so
                        // "A\n\n\nB" prints "A" and "B" with no blank line between.
                        String[] normal = i.getPaymentPosResult().getRicevuta().split("\\n\\n\\n");
                        for (String normal1 : normal) {
                            String combo1[] = normal1.split("\\n");
                            for (String aCombo1 : combo1) {
                                b.append("<cmd>=\"/(").append(Utils.centerString(aCombo1, 48)).append(")</cmd>");
                            }
                        }
                        b.append("<cmd>=o</cmd>");
                        b.append("</Service>");
                        // Replies are ignored. A failure on one copy does not stop the other
                        // copies.
                        rchProtocol.sendCommandToPrinter(b.toString());
                    }
                }
            }
        }
    }

    /**
     * Sends a prepared document as it is. SendMessage and sendClousure use it for the intermediate
     * documents whose replies they do not need.
     */
    public RCHReplyPackedData sendBody(String body){
        return rchProtocol.sendCommandToPrinter(body);
    }

    /**
     * Stampa il saldo dei punti della carta fidelity
     *
     * @param fidelity Fidelity completo
     */
    public RCHReplyPackedData stampaSaldoPuntiFidelity(Fidelity fidelity) {
        // Prints a loyalty points balance: total earned, used and available. Exceptions are logged
        // and return the -2 reply.
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(Utils.centerString(getString(R.string.fid1), 48)).append(")*2</cmd>");
            msg.append("<cmd>=\"/( ").append(
                    Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            // Total points are available plus used: 120 available and 30 used print 150.
            msg.append("<cmd>=\"/(").append(
                    getString(R.string.fid3) + "  : " + (fidelity.getPuntiDisponibli() + fidelity.getPuntiUsati())).append(")</cmd>");
            msg.append("<cmd>=\"/(").append(
                    getString(R.string.fid2) + "  : " + fidelity.getPuntiUsati()).append(")</cmd>");
            msg.append("<cmd>=\"/(").append(
                    getString(R.string.fid4) + " : " + fidelity.getPuntiDisponibli()).append(")</cmd>");
            msg.append("<cmd>=\"/( ").append(
                    Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            msg.append("<cmd>=o</cmd>");
            msg.append("</Service>");

            return rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA SALDO PUNTI RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Restituisce i comandi di stampa della situazione dei punti della carta fidelity
     *
     * @param fidelity Carta fidelity del cliente
     */
    public static String stampaSituazionePunti(Venban ven, CloudOrdini ordini, Fidelity fidelity) {
        // Returns a points summary fragment for embedding in a receipt. Without a sale only the
        // stored available points are shown. With one, available becomes stored + earned - used in
        // this sale: 100 + 15 - 40 gives 75. The used figure also adds the cloud order's points
        // when there is an order, but those do not change the available figure.
        StringBuilder builder = new StringBuilder();
        int puntiDisponibili = (fidelity.getPuntiDisponibli());
        builder.append("<cmd>=\"/( )</cmd>");
        builder.append("<cmd>=\"/(Situazione Punti)</cmd>");
        builder.append("<cmd>=\"/(FIDELITY CARD : ").append(fidelity.getNumCard()).append(")</cmd>");
        if (ven != null) {
            // getVenbanFidelity must not be null whenever a sale is passed.
            int puntiUsatiInCassa = ven.getVenbanFidelity().getPuntiUsati();
            puntiDisponibili += (ven.getVenbanFidelity().getPuntiPresi() - ven.getVenbanFidelity().getPuntiUsati());
            if (ordini != null) puntiUsatiInCassa += ordini.getPuntiUsati();
            builder.append("<cmd>=\"/(Punti Utilizzati: ").append(puntiUsatiInCassa).append(")</cmd>");
            builder.append("<cmd>=\"/(Punti Guadagnati: ").append(ven.getVenbanFidelity().getPuntiPresi()).append(")</cmd>");
            // The previous balance is the card's stored figure, before this sale's earned and used
            // points.
            builder.append("<cmd>=\"/(Punti Saldo Precedente: ").append(fidelity.getPuntiDisponibli()).append(")</cmd>");
        }

        builder.append("<cmd>=\"/(Punti Disponibili: ").append(puntiDisponibili).append(")</cmd>");
        builder.append("<cmd>=\"/( )</cmd>");
        return builder.toString();
    }

    /**
     * Prints a credit transfer slip between two cards. The title names the destination card's
     * kind. The transferred amount is the source card's getSaldoInConto, left-aligned in 16
     * columns. Exceptions are logged and return the -2 reply.
     */
    public RCHReplyPackedData stampaTraferimentoCard(PayedCardBasic fromCard, PayedCardBasic cd, Cassiere user) {
        try {
            StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(")
                    .append(Utils.centerString("TRASFERIMENTO CREDITO  " + (cd instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48))
                    .append(")*2</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");

            msg.append("<cmd>=\"/(").append("IMPORTO TRASFERITO EURO : " + ")</cmd>")
                    .append("<cmd>=\"/(")
                    .append((String.format("%-16s", Utils.decimalFormat(fromCard.getSaldoInConto()))))
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append("DALLA CARD : ")
                    .append(")</cmd>")
                    .append("<cmd>=\"/(")
                    .append(fromCard.getNumCard())
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append(fromCard.getNome() + " " + fromCard.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(")
                    .append("ALLA CARD : ")
                    .append(")</cmd>")
                    .append("<cmd>=\"/(")
                    .append(cd.getNumCard())
                    .append(")</cmd>");
            msg.append("<cmd>=\"/(").append(cd.getNome() + " " + cd.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            // Only the operator id is printed, zero-padded to 8, with no shop or till ids.
            msg.append("<cmd>=\"/(Operatore)</cmd><cmd>=\"/(").append(
                            String.format("%8s", user.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            msg.append("<cmd>=o</cmd></Service>");
            return this.rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("STAMPA TRASFERIMENTO GIFT-PREPAGATA RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Stampa tallon
     *
     * @param p card da stampare
     */
    public RCHReplyPackedData stampaTallonsPayedCard(PayedCardBasic p) {
        // Prints a card slip for a top-up, an issue or a payment summary. Any other operation type
        // gets no title. The slip shows the holder, the expiry when the card has one, an amount
        // and, in most cases, a barcode of the card number. Exceptions are logged and return the
        // -2 reply.
        try {
            StringBuilder msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service><cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            switch (p.getTypeOperazione()) {
                case RICARICA:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RICARICA " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
                case EMISSIONE:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RILASCIO " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
                case PAGAMENTO:
                    msg.append("<cmd>=\"/(").append(Utils.centerString("RIEPILOGO " + (p instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 48)).append(")*2</cmd>");
                    break;
            }
            msg.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append("NOMINATIVO : ").append(")</cmd>").append("<cmd>=\"/(").append(p.getNome() + " " + p.getCognome()).append(")</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            if (p.haveScadenza()) {
                // The expiry text has its slashes replaced by dashes, so "31/12" prints as
                // "31-12".
                msg.append("<cmd>=\"/(").append("VALIDA FINO AL : ").append(")</cmd>")
                        .append("<cmd>=\"/(").append(p.getDataScadenzaStr(mContext).replace("/", "-")).append(")</cmd>")
                        .append("<cmd>=\"/( )</cmd>");
            }
            switch (p.getTypeOperazione()) {
                case RICARICA:
                case EMISSIONE:
                    msg.append("<cmd>=\"/(")
                            .append(String.format("%-16s", "IMPORTO EUR : "))
                            .append(String.format("%16s", Utils.decimalFormat(p.getSaldo())))
                            .append(")</cmd>");
                    break;
                // For a payment the residual is saldo minus saldo in conto: 50.00 - 12.50 prints
                // 37.50.
                case PAGAMENTO:
                    msg.append("<cmd>=\"/(")
                            .append(String.format("%-16s", "SALDO RESIDUO : "))
                            .append(String.format("%16s", Utils.decimalFormat(Utils.substract(p.getSaldo(), p.getSaldoInConto()))))
                            .append(")</cmd>");
                    break;
            }
            msg.append("<cmd>=\"/( )</cmd>");
            // The card number barcode prints for every operation except an issue whose profile
            // does not ask for it. getProfilo is read only for issues.
            if (!p.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || p.getProfilo().isStampaNumCard()) {
                msg.append("<cmd>=\"/$8/(")
                        .append(p.getNumCard())
                        .append(")</cmd><cmd>=\"/( )</cmd>");
            }
            msg.append("<cmd>=o</cmd></Service>");
            return this.rchProtocol.sendCommandToPrinter(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("STAMPA SITUAZIONE GIFT-PREPAGATA RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Stampa del tavolo
     */
    public static String stampaAsportoTavolo(Context mContext, Asporto asporto, Cliente customer) throws Exception {
        // Returns the takeaway block as a fragment for another document: title, number, customer,
        // delivery type and time, then optional phone, address, rider, payment, change and notes.
        // It is static, so it works from the given context and not from an instance.
        StringBuilder msg = new StringBuilder("<cmd>=\"/( )</cmd>");
        msg.append("<cmd>=\"/(  ")
                .append(Utils.centerString(mContext.getString(R.string.takeAway1).toUpperCase(), 48))
                .append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(Utils.centerString("NUM #" + asporto.getNumero(), 48)).append(")</cmd>");
        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.customerUpper)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getDescrizionePrint()).append(")</cmd>");
        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.typeConsegnaUpper)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getTipoDesc(mContext)).append(")</cmd>");

        msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.prDataDelivery)).append(")</cmd>");
        msg.append("<cmd>=\"/(  ").append(asporto.getDataOraConsegnaCurrent(mContext)).append(")</cmd>");

        // Phone lines need a customer and a non-empty phone. A null customer just skips them.
        if (customer != null && !customer.getPhone().isEmpty()) {
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.phone)).append(")</cmd>");
            msg.append("<cmd>=\"/(  ").append(customer.getPhone()).append(")</cmd>");
        }

        if (asporto.getIndirizzo() != null && !asporto.getIndirizzo().isEmpty()) {
            msg.append("<cmd>=\"/(-  ").append(mContext.getString(R.string.adress)).append(")</cmd>");
            msg.append(stampaNote(asporto.getIndirizzo()));
        }

        // Rider, payment and change are printed only for home delivery. The rider line needs a
        // non-empty rider name, and the change line a positive amount.
        if (asporto.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
            if (!asporto.getDescRider().isEmpty()) {
                msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.rider)).append(")</cmd>");
                msg.append("<cmd>=\"/(  ").append(asporto.getDescRider()).append(")</cmd>");
            }
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.payment)).append(")</cmd>");
            msg.append("<cmd>=\"/(  ").append(asporto.getTipoPagamentoPrint(mContext)).append(")</cmd>");

            if (asporto.getRestoCosegnato() > 0) {
                msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.restoConsegnato)).append(")</cmd>");
                msg.append("<cmd>=\"/(  ").append(Utils.decimalFormat(asporto.getRestoCosegnato())).append(")</cmd>");
            }
        }

        if (asporto.getNote() != null && !asporto.getNote().isEmpty()) {
            msg.append("<cmd>=\"/(- ").append(mContext.getString(R.string.note)).append(")</cmd>");
            msg.append(stampaNote(asporto.getNote()));
        }
        msg.append("<cmd>=\"/( )</cmd>");
        return msg.toString();
    }

    /**
     * Returns wrapped note lines, each chunk at most 46 characters after a two-space indent, so 48
     * columns. A 100-character line gives chunks of 46, 46 and 8. Chunks that are blank after
     * trimming are dropped. A null note throws.
     */
    public static String stampaNote(String note) throws Exception {
        StringBuilder msg = new StringBuilder();
        // Only text containing a newline is trimmed and split into lines first. Single-line text
        // keeps its leading and trailing spaces and is wrapped directly.
        if (note.trim().contains("\n")) {
            String[] rows = note.trim().split("\n");
            for (String row : rows) {
                row = row.replace("\r", " ");
                Iterable<String> r = Splitter.fixedLength(46).split(row);
                for (String str : r) {
                    if (!str.trim().isEmpty())
                        msg.append("<cmd>=\"/(  ").append(str).append("</cmd>");
                }
            }
        } else {
            note = note.replace("\r", " ");
            Iterable<String> row = Splitter.fixedLength(46).split(note);
            for (String str : row) {
                if (!str.trim().isEmpty())
                    msg.append("<cmd>=\"/(  ").append(str).append("</cmd>");
            }
        }
        return msg.toString();
    }

    /**
     * Controlla se è in modalità stato inattivo
     */
    public RchHidleStatus NoWorkingPeriod() {
        // Asks the protocol for the printer's inactivity status.
        return this.rchProtocol.getStatoInattivo();
    }

    public String RTStatus() {
        // Returns the status text supplied by the protocol.
        return this.rchProtocol.rtStatus();
    }

    public RCHReplyPackedData GetRCHStatus() {
        // Returns the protocol's status reply, without sending a document from this class.
        return this.rchProtocol.getStatus();
    }

    /**
     * Restituisce la matricola
     */
    public String GetMatricola() {
        // Returns the printer serial number as read by the protocol.
        return this.rchProtocol.getMatricola();
    }

    /**
     * Stampa le chiusure del POS
     *
     * @param arrayList resultati
     */
    public RCHReplyPackedData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> arrayList) {
        // Prints each POS closure result as its own document. A result of "OK", ignoring case,
        // prints its receipt lines split like the POS receipts. Any other result prints an error
        // line. Printing stops at the first unsuccessful reply and returns it, otherwise the last
        // reply. An empty list returns the all-zero reply built at the start.
        try {
            RCHReplyPackedData ret = new RCHReplyPackedData(0, 0, 0, 0, 0);
            for (ChiusuraPOSResult r : arrayList) {
                StringBuilder msg = new StringBuilder();
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=o</cmd>");
                if (r.getResultOfTransaction().equalsIgnoreCase("OK")) {
                    String[] rows = r.getReceipt().split("\\n\\n\\n");
                    for (String row : rows) {
                        String[] rowssub = row.split("\\n");
                        for (String rowsub : rowssub) {
                            msg.append("<cmd>=\"/(").append(Utils.centerString(rowsub, 48)).append(")</cmd>");
                        }
                    }
                } else {
                    msg.append("<cmd>=\"/(").append(Utils.centerString("Errore nella risposta del pos ! ", 48)).append(")</cmd>");
                }
                msg.append("<cmd>=o</cmd>").append("</Service>");
                ret = this.rchProtocol.sendCommandToPrinter(msg.toString());
                if (!ret.isSuccess())
                    return ret;
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(this.mContext).writeLog("PRINT CHIUSURA POS RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Restituisce il numero dell'operazione
     */
    public int getNumeroOperazione() {
        // Returns the operation number kept by the protocol.
        return this.rchProtocol.getNumero();
    }

    /**
     * Invia messaggi alle stampanti RCH
     *
     * @param cmd   comando
     * @param param parametro
     * @param msgD  messaggi
     */
    public RCHReplyPackedData SendMessage(String cmd, String param, String msgD) {
        // Turns a short code into one command document and returns the printer's reply. FND and
        // VRS share the "=e/$" command, PRL uses "=p/$", CL sends "=K", ANL "=k", APC "=C86", and
        // MSG writes both display lines. There is no try block, so a non-numeric param for FND,
        // VRS or PRL throws NumberFormatException to the caller, and a null cmd throws in the
        // switch.
        StringBuilder msg = new StringBuilder();
        msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
        switch (cmd) {
            case "CL":
                msg.append("<cmd>=K</cmd>");
                break;
            case "FND":
            case "VRS":
                // The param is parsed as a double and formatted by Utils.formattaScontrino before
                // it is placed in the command.
                msg.append("<cmd>=e/$").append(Utils.formattaScontrino(Double.parseDouble(param))).append("</cmd>");
                break;
            case "ANL":
                msg.append("<cmd>=k</cmd>");
                break;
            case "MSG":
                // Unlike writeOnDisplay, the display text is inserted without escaping "&", "<" or
                // ">".
                msg.append("<cmd>=D1/(").append(param).append(")</cmd>")
                        .append("<cmd>=D2/(").append(msgD).append(")</cmd>");
                break;
            case "PRL":
                msg.append("<cmd>=p/$").append(Utils.formattaScontrino(Double.parseDouble(param))).append("</cmd>");
                break;
            case "GDFE":
                msg.append("<cmd>=C3</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                // Each GDFE step is a document of its own, sent in the order C3, C451, C1. Only
                // the reply of C1, sent below, is returned.
                msg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
                // param and msgD are inserted as they are, after the "/&" and "/[" markers.
                msg.append("<cmd>=C451/$1/&").append(param).append("/[").append(msgD).append("</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg = new StringBuilder();
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>");
                msg.append("<cmd>=C1</cmd>");
                break;
            case "APC":
                msg.append("<cmd>=C86</cmd>");
                break;
        }
        // Every branch reaches this send. An unknown cmd adds nothing, so an empty Service is
        // sent. For GDFE this sends C1, after the two sendBody calls.
        msg.append("</Service>");
        RCHReplyPackedData data = this.rchProtocol.sendCommandToPrinter(msg.toString());
        // After a successful ANL, a second document with "=K" is sent and its reply replaces the
        // first one.
        if (cmd.equalsIgnoreCase("ANL") && data != null && data.isSuccess()) {
            String annullo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Service>";
            annullo += ("<cmd>=K</cmd>");
            annullo += ("</Service>");
            return this.rchProtocol.sendCommandToPrinter(annullo);
        }
        return data;
    }

    /**
     * Stampa del giornaliero
     */
    public RCHReplyPackedData sendClousure(Cassiere user, int giornaliero) {
        // Sends a closure sequence chosen by giornaliero: 0 prints the daily reports enabled on
        // the till, 1 runs the reset sequence and then sends the erased-rows log to the cloud. Any
        // value ends with a final C1 document, whose reply is the only one returned. All other
        // documents go through sendBody with their replies ignored. Any other value sends only the
        // final C1.
        StringBuilder msg = new StringBuilder();

        switch (giornaliero) {
            case 0: {//STAMPA
                // Each enabled block is its own three-document sequence, C2, then the report
                // command with "/$1", then C1. The blocks run in the order reparti (C501),
                // finanziari (C503), IVA (C508).
                if (this.pc.getGiornalieroReparti()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C501/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }

                if (this.pc.getGiornalieroFinanziari()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C503/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }

                if (this.pc.getGiornalieroIva()) {
                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C2</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C508/$1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());

                    msg.setLength(0);
                    msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                    msg.append("<Service>");
                    msg.append("<cmd>=C1</cmd>");
                    msg.append("</Service>");
                    sendBody(msg.toString());
                }
                // After the enabled blocks another C1 is sent, even when no block ran, and then
                // the common final C1 below.
                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());
            }
            break;
            case 1: // AZZERA
                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C4</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>").append(">C117/$0/*").append(this.pc.getGiornalieroReparti() ? 1 : 0).append("/&").append(this.pc.getGiornalieroFinanziari() ? 1 : 0);
                msg.append("/[").append(0).append("/]").append(this.pc.getGiornalieroIva() ? 1 : 0).append("/_").append(0).append("/@").append(0);
                msg.append("</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C1</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C3</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());

                msg.setLength(0);
                msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                msg.append("<Service>");
                msg.append("<cmd>=C10</cmd>");
                msg.append("</Service>");
                sendBody(msg.toString());
                // The erased-rows log is sent after C10 and before the final C1. If it throws, the
                // method ends with the exception, since there is no try block.
                MobiposController.SendToCloudEreasedRowsLoggingFile(this.mContext, this.ao.getClId(),
                        this.ao.getIdPuntoVendita(),
                        this.ao.getIdPuntoCassa(),
                        user, this.ao.getWSEndpoint());
                break;
        }
        msg.setLength(0);
        msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        msg.append("<Service>");
        msg.append("<cmd>=C1</cmd>");
        msg.append("</Service>");
        return sendBody(msg.toString());
    }

    /**
     * Prints the missing cash float per denomination. Values arrive in cents and are divided by
     * 100: value 200 with 3 pieces prints 2.00 and adds 6.00. The total pieces and total euros
     * follow, then today's date. Exceptions return the -2 reply without logging.
     */
    public RCHReplyPackedData stampaFondoCassaDifferenza(ArrayList<ItemDenominationStampa> denominations) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("Fondo cassa mancante", 48)).append(")*2</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(EUR MONETA-BANCONOTE             PZ DA INTEGRARE)*2</cmd>");
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            int totalPezzi_ = 0;
            double totaleEur = 0.0;
            for (ItemDenominationStampa denomination : denominations) {
                totalPezzi_ += denomination.getPezzi();
                totaleEur += (double) denomination.getPezzi() * (denomination.getValue() / 100.0);
                // Denomination padded to 22 columns, a space, pieces right-aligned in 25, 48
                // columns in all.
                xml.append("<cmd>=\"/(").append(String.format("%-22s", Utils.decimalFormat(denomination.getValue() / 100.0))).append(" ").append(String.format("%25s", denomination.getPezzi())).append(")</cmd>");
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-20s", "TOTAL PEZZI : ")).append(String.format("%28s", totalPezzi_)).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-20s", "TOTAL EUR : ")).append(String.format("%28s", Utils.decimalFormat(totaleEur))).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            // The date is printed as internTodayDate returns it, without the display pattern
            // conversion used elsewhere.
            xml.append("<cmd>=\"/(").append(DateController.internTodayDate()).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new RCHReplyPackedData(0,0,0,-2,0);
        }
    }

    /**
     * Prints a failed bank POS payment: a title, the POS text, the amount and the id footer. The
     * POS text is split on blank lines and then on newlines, and each line is passed with a width
     * of 48. Exceptions return the -2 reply.
     */
    public RCHReplyPackedData stampaErrorePos (String infoPos, Cassiere cassiere, double importo) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("Pos bancario ", 48)).append(")*2</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("Pagamento non eseguito", 48)).append(")*2</cmd>");
            String[] errPos = infoPos.split("\\n\\n");
            for (String s : errPos) {
                String[] splitErrPos = s.split("\\n");
                for (String item : splitErrPos) {
                    xml.append("<cmd>=\"/(").append(Utils.centerString(item, 48)).append(")").append("</cmd>");
                }
            }
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-20s", "TOTAL : ")).append(String.format("%28s", Utils.decimalFormat(importo))).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            String ID = String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0');
            ID += "-" + String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0');
            ID += "-" + String.format("%8s", cassiere.getId()).replace(' ', '0');
            xml.append("<cmd>=\"/(").append(ID).append(")</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new RCHReplyPackedData(0,0,0,-2,0);
        }
    }

    /**
     * Prints a drawer inventory, or a case inventory when isValigia is set. Each drawer
     * denomination is paired with the case entry of the same value. The case entry's pieces are
     * shown as CA, and the rest of the drawer pieces are shown under their own type, OF counting
     * as overflow. Subtotals, the grand total and, when a float list is given, the float and the
     * deposit follow. Exceptions return the -2 reply.
     */
    public RCHReplyPackedData stampaInventarioDrawer(Cassiere cassiere, ArrayList<ItemDenominationStampa> denominationCassetto, ArrayList<ItemDenominationStampa> denominationValigia, ArrayList<ItemDenominationStampa> fondoCassa, boolean isValigia) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("STAMPA " + (!isValigia ? "INVENTARIO" : "VALIGIA"), 48)).append(")*2</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("DATA : " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 48)).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.substring("CASSIERE : " + cassiere.getNominativo(), 48)).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/(DESCRIZIONE         PZ.            TOTAL    TIPO)*2</cmd>");
            xml.append("<cmd>=\"/( ").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            double totCassetto = 0.0;
            double totOver = 0.0;
            double totValigia = 0.0;
            int countPezziCassetto = 0;
            int countPezziOver = 0;
            int countPezziValigia = 0;
            int totalPezzi = 0;
            for (ItemDenominationStampa denominationCassetto_ : denominationCassetto) {
                ItemDenominationStampa denominationValigia_ = null;
                // The first case entry with the same value is used. With no match, the CA count is
                // 0 and all pieces go to the type-labelled row.
                for (ItemDenominationStampa tmp : denominationValigia) {
                    if (tmp.getValue() == denominationCassetto_.getValue()) {
                        denominationValigia_ = tmp;
                        break;
                    }
                }

                // Example: a drawer entry of value 500 with 10 pieces and type VA, paired with a
                // case entry of 4 pieces, gives a CA row of 4 pieces for 20.00 and a VA row of 6
                // pieces for 30.00.
                int pezziCassetto = (denominationValigia_ != null ? denominationValigia_.getPezzi() : 0);
                countPezziCassetto += pezziCassetto;
                int pezziValigia = denominationCassetto_.getPezzi() - pezziCassetto;
                totalPezzi += denominationCassetto_.getPezzi();

                double totCassetto_ = Precision.round(denominationCassetto_.getValue() * (double) pezziCassetto / 100.0, 2, 4);
                double totValigia_ = Precision.round(denominationCassetto_.getValue() * (double) pezziValigia / 100.0, 2, 4);

                // The type is compared with equals("OF"), which is case-sensitive, so "of" counts
                // toward the case totals. getTipo must not be null.
                if (denominationCassetto_.getTipo().equals("OF")) {
                    countPezziOver += pezziValigia;
                    totOver += denominationCassetto_.getValue() / 100.0 * (double) pezziValigia;
                } else {
                    totValigia += denominationCassetto_.getValue() / 100.0 * (double) pezziValigia;
                    countPezziValigia += pezziValigia;
                }

                totCassetto += (double) pezziCassetto * (denominationCassetto_.getValue() / 100.0);

                if (pezziCassetto != 0) {
                    // CA rows are left out for a case inventory. Each row has value 14, pieces 9,
                    // total 17 and type 8, 48 columns in all.
                    if (!isValigia)
                        xml.append("<cmd>=\"/(").append(String.format("%-14s", Utils.decimalFormat(((double) denominationCassetto_.getValue() / 100.0)))).append(String.format("%9s", pezziCassetto)).append(String.format("%17s", Utils.decimalFormat(totCassetto_))).append(String.format("%8s", "CA")).append(")</cmd>");
                }

                if (pezziValigia != 0) {
                    xml.append("<cmd>=\"/(").append(String.format("%-14s", Utils.decimalFormat(((double) denominationCassetto_.getValue() / 100.0)))).append(String.format("%9s", pezziValigia)).append(String.format("%17s", Utils.decimalFormat(totValigia_))).append(String.format("%8s", denominationCassetto_.getTipo())).append(")</cmd>");
                }
            }

            // For a case inventory the drawer money and piece count are reset after the loop, so
            // the CA subtotal is hidden and the money total excludes it. totalPezzi still counts
            // every piece.
            if (isValigia) {
                totCassetto = 0.0;
                countPezziCassetto = 0;
            }

            xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            xml.append("<cmd>=\"/(LEGENDA )</cmd>");
            if (!isValigia)
                xml.append("<cmd>=\"/(CA = CASSETTO )</cmd>");
            xml.append("<cmd>=\"/(OF = OVERFLOW )</cmd>");
            xml.append("<cmd>=\"/(VA = VALIGIA )</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            xml.append("<cmd>=\"/(SUBTOTAL)</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            if (!isValigia)
                xml.append("<cmd>=\"/(").append(String.format("%-14s", "CASSETTO")).append(String.format("%9s", countPezziCassetto)).append(String.format("%17s", Utils.decimalFormat(Precision.round(totCassetto, 2, 4)))).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-14s", "VALIGIA")).append(String.format("%9s", countPezziValigia)).append(String.format("%17s", Utils.decimalFormat(Precision.round(totValigia, 2, 4)))).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-14s", "OVERFLOW")).append(String.format("%9s", countPezziOver)).append(String.format("%17s", Utils.decimalFormat(Precision.round(totOver, 2, 4)))).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-14s", "TOTAL")).append(String.format("%9s", totalPezzi)).append(String.format("%17s", Utils.decimalFormat(Precision.round(totCassetto + totOver + totValigia, 2, 4)))).append(")</cmd>");
            if (fondoCassa != null) {
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                xml.append("<cmd>=\"/(FONDO CASSA)*2</cmd>");
                xml.append("<cmd>=\"/(DESCRIZIONE             PZ.               TOTAL)*2</cmd>");
                double totFondoCassa = 0.0;
                int totPezzi = 0;
                for (ItemDenominationStampa denominationCassa : fondoCassa) {
                    totPezzi += denominationCassa.getPezzi();
                    totFondoCassa += denominationCassa.getPezzi() * denominationCassa.getValue() / 100.0;
                    xml.append("<cmd>=\"/(").append(String.format("%-17s", Utils.decimalFormat((double) denominationCassa.getValue() / 100.0))).append(String.format("%10s", denominationCassa.getPezzi())).append(String.format("%20s", Utils.decimalFormat(denominationCassa.getPezzi() * denominationCassa.getValue() / 100.0))).append(")</cmd>");
                }
                xml.append("<cmd>=\"/(").append(String.format("%-17s", "TOTAL")).append(String.format("%10s", totPezzi)).append(String.format("%20s", Utils.decimalFormat(Precision.round(totFondoCassa, 2, 4)))).append(")*2</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                // The difference is the drawer money minus the float, and the deposit prints only
                // a positive difference, otherwise 0: 250.00 against a 200.00 float deposits
                // 50.00. For a case inventory the drawer money is already 0.
                double differenza = Utils.substract(totCassetto, totFondoCassa);
                xml.append("<cmd>=\"/(SUBTOTAL)</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                xml.append("<cmd>=\"/(").append(String.format("%-17s", "INVENTARIO EURO")).append(String.format("%10s", Utils.decimalFormat(Precision.round(totCassetto + totValigia + totOver, 2, 4)))).append(")</cmd>");
                xml.append("<cmd>=\"/(").append(String.format("%-17s", "FONDO CASSA EURO")).append(String.format("%10s", Utils.decimalFormat(Precision.round(totFondoCassa, 2, 4)))).append(")</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                xml.append("<cmd>=\"/(").append(String.format("%-17s", "VERSAMENTO EURO")).append(String.format("%10s", Utils.decimalFormat(Precision.round((differenza > 0 ? differenza : 0), 2, 4)))).append(")*2</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                xml.append("<cmd>=\"/( )</cmd>");
            }
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new RCHReplyPackedData(0,0,0,-2,0);
        }
    }

    /**
     * Prints a drawer event slip. The title and the amount label depend on the type: change not
     * dispensed, archive, case removed, or hardware error. A document line is added only for a
     * positive document number. Exceptions return the -2 reply.
     */
    public RCHReplyPackedData stampaOperationDrawer(double importo, int nDocumento, TypeOperationStampaDrawer type) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            switch (type) {
                case RESTO:
                    xml.append("<cmd>=\"/(").append(Utils.centerString("Resto non erogato", 48)).append(")*2</cmd>");
                    break;
                case ARCHIVIAZIONE:
                    xml.append("<cmd>=\"/(").append(Utils.centerString("Archiviazione", 48)).append(")*2</cmd>");
                    break;
                case RIMOZIONEVALIGIA:
                    xml.append("<cmd>=\"/(").append(Utils.centerString("Valigia rimossa", 48)).append(")*2</cmd>");
                    break;
                case ERRHARDWARE:
                    xml.append("<cmd>=\"/(").append(Utils.centerString("Errore hardware", 48)).append(")*2</cmd>");
                    break;
            }
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            switch (type) {
                case RESTO:
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo non erogato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
                case RIMOZIONEVALIGIA:
                case ARCHIVIAZIONE:
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo valigia :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
                case ERRHARDWARE:
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo versato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
            }
            xml.append("<cmd>=\"/( )</cmd>");
            if (nDocumento > 0)
                xml.append("<cmd>=\"/(").append(Utils.centerString("DOCUMENTO N : " + nDocumento + " DEL " + DateController.internTodayDate(), 48)).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
            xml.append("<cmd>=o</cmd>");
            xml.append("</Service>");
            return rchProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return new RCHReplyPackedData(0,0,0,-2,0);
        }
    }

    /**
     * Sends a single "=k" command naming the original document by its date in RCH format, its Z
     * closure number and its number, for example "=k/&" + date + "/[" + z + "/]" + number. It
     * returns true only on a successful reply. Any exception, including a null reply, returns
     * false. There are no "=o" commands around it.
     */
    public boolean voidFiscalDocument(Venban reso) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=k/&");
            xml.append(DateController.RCHDate(reso.getData())).append("/");
            xml.append("[").append(reso.getzClosure()).append("/]");
            xml.append(reso.getNumero());
            xml.append("</cmd>");
            xml.append("</Service>");
            RCHReplyPackedData check = rchProtocol.sendCommandToPrinter(xml.toString());
            return check.isSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prints the financial report from precomputed totals. The order is: the period, the operator
     * and room, then sections for receipts, voided receipts, discounts and returns, covers and
     * service for restaurants, summary totals, payment details, invoices, grouped takings, cash
     * movements, then the optional VAT, cashier, waiter, category, product, variant and tip
     * sections, and the final totals. The erased-rows log is sent to the cloud before printing.
     * Any exception returns the -2 reply after the catch.
     */
    public RCHReplyPackedData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filter, ItemCompleteRapportoFinanziario completeRapportoFinanziario) {
        try {
            StringBuilder xDoc = new StringBuilder();
            xDoc.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xDoc.append("<Service>");
            xDoc.append("<cmd>=o</cmd>");
            xDoc.append("<cmd>=\"/(").append(Utils.centerString("RAPPORTO FINANZIARIO", 48)).append(")*2</cmd>");
            /* STAMPA CARATTERE X INDICARE IL PERIODO DEL RAPPORTO */
            if (filter.getTypeOfRapporto() == 0) {
                // Type 0 prints a start-to-end period. Any other type prints the report as of
                // today, plus the hour range when the filter's dates were edited.
                xDoc.append("<cmd>=\"/(").append(Utils.centerString("Periodo dal " + filter.getTmpInizio(DateController.getInstance(mContext).getCurrentPatternData()) + " al " + filter.getTmpFine(DateController.getInstance(mContext).getCurrentPatternData()), 48)).append(")</cmd>");
            } else {
                xDoc.append("<cmd>=\"/(").append(Utils.centerString("Rapporto Finanziario al " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 48)).append(")</cmd>");

                if (filter.dateIsEdit()) {
                    xDoc.append("<cmd>=\"/(").append("Dall ora : ").append(filter.getOraInizio()).append(" all ora : ").append(filter.getOraFine()).append(")</cmd>");
                }
            }
            /* STAMPA IL NOME DELL'OPERATORE */
            xDoc.append("<cmd>=\"/(").append("Operatore : ").append(filter.getIdCassiere() == 0 ? "Tutti" : dbHandler.getCassiereSync(filter.getIdCassiere(), null, false).getNominativo()).append(")</cmd>");
            /* STAMPA IL NOME DELLA SALA */
            if (filter.getIdSala() != 0) {
                xDoc.append("<cmd>=\"/(").append("Sala : ").append(filter.getNomeSala(mContext, dbHandler)).append(")</cmd>");
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTRINI */
            xDoc.append("<cmd>=\"/(SCONTRINI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "SCONTRINI")).append(String.format("%14s", completeRapportoFinanziario.getItemRFScontrini().getTotaleNumeroScontrini())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotalePezzi()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTRINI ANNULLATI */
            xDoc.append("<cmd>=\"/(SCONTRINI ANNULLATI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotale()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "SCONTRINI")).append(String.format("%14s", completeRapportoFinanziario.getItemRFAnnulli().getNumero())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.threeDecimalFormat(completeRapportoFinanziario.getItemRFAnnulli().getTotalePezzi()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X SCONTI */
            xDoc.append("<cmd>=\"/(SCONTI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroSconti()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", completeRapportoFinanziario.getItemRFScontrini().getTotaleMovimentiSconti())).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X RESI */
            xDoc.append("<cmd>=\"/(RESI)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleEuro()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFResi().getTotaleMovimenti()))).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");

            // Covers and service sections appear only with the restaurant module, each as a total
            // and a count in 34 plus 14 columns.
            if (ao.isModuloRistorazione()) {
                /* STAMPA CARATTERE X COPERTI */
                xDoc.append("<cmd>=\"/(COPERTI)*2</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFCoperti().getTotaleEuro()))).append(")</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num")).append(String.format("%14s", completeRapportoFinanziario.getItemRFCoperti().getTotaleNumero())).append(")</cmd>");
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
                /* STAMPA CARATTERE X SERVIZIO */
                xDoc.append("<cmd>=\"/(SERVIZIO)*2</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTALE EURO")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFServizio().getTotaleEuro()))).append(")</cmd>");
                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num")).append(String.format("%14s", completeRapportoFinanziario.getItemRFServizio().getTotaleNumero())).append(")</cmd>");
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
            }
            /* STAMPA TOTALI */
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Scontrini Incassati")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviIncassati(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Scontrini Non Riscossi")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Fatture Dirette")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureDirette(), 2, 4)))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "TOTALE VENDUTO")).append(String.format("%10s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-38s", "Fatture Da Scontrino")).append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRapportoFinanziario.getTotaleFattureScontrino(), 2, 4)))).append(")</cmd>");

            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* RIEPILOGO CORRISPETTIVI */
            if (completeRapportoFinanziario.getFormePagamento() != null && !completeRapportoFinanziario.getFormePagamento().isEmpty()) {

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "DETTAGLIO SCONTRINI INCASSATI")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviIncassati()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamento()) {
                    // Payments print in two passes: first those with getCorrispettivoNonPagato
                    // equal to 0 under collected receipts, then those equal to 1 under unpaid
                    // receipts. Any other value is never printed.
                    if (itemRFFormePagamento.getCorrispettivoNonPagato() == 0) {

                        if (itemRFFormePagamento.isOneLevelPayment()) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        } else {
                            // In grouped mode, names matching the p1 to p4 strings sit at the left
                            // margin, and any other name is indented 4 under them: 4 + 30 + 14
                            // makes 48 columns.
                            if (itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                            } else
                                xDoc.append("<cmd>=\"/(    ").append(String.format("%-30s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        }
                    }
                }
                xDoc.append("<cmd>=\"/()</cmd>");

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "DETTAGLIO SCONTRINI NON RISCOSSI")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleCorrispettiviNonRiscossi()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamento()) {
                    if (itemRFFormePagamento.getCorrispettivoNonPagato() == 1) {

                        if (itemRFFormePagamento.isOneLevelPayment()) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        } else {
                            if (itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormePagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                xDoc.append("<cmd>=\"/(").append(String.format("%-34s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                            } else
                                xDoc.append("<cmd>=\"/(    ").append(String.format("%-30s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                        }
                    }
                }
                xDoc.append("<cmd>=\"/()</cmd>");
            }
            /* STAMPA CARATTERE X FATTURE */
            xDoc.append("<cmd>=\"/(FATTURE)*2</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTAL EURO")).append(String.format("%14s", completeRapportoFinanziario.getItemRFFatture().getTotaleEuro())).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Num. Pezzi")).append(String.format("%14s", completeRapportoFinanziario.getItemRFFatture().getNumero())).append(")</cmd>");
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* RIEPILOGO FATTURE */
            if (completeRapportoFinanziario.getFormePagamentoFatture() != null && !completeRapportoFinanziario.getFormePagamentoFatture().isEmpty()) {
                xDoc.append("<cmd>=\"/(DETTAGLIO FORME PAG.FATTURE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Pagamento                Fatture            Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");

                for (ItemRFFormePagamento itemRFFormePagamento : completeRapportoFinanziario.getFormePagamentoFatture()) {
                    // Invoice payments: name 29, invoice count 5 and amount 14, 48 columns in all.
                    xDoc.append("<cmd>=\"/(").append(String.format("%-29s", itemRFFormePagamento.getTipoPagamento())).append(String.format("%5s", itemRFFormePagamento.getNumScontrini())).append(String.format("%14s", Utils.decimalFormat(itemRFFormePagamento.getValore()))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* RIEPILOGO INCASSI */
            if (completeRapportoFinanziario.getRiepilogoIncassi() != null && !completeRapportoFinanziario.getRiepilogoIncassi().isEmpty()) {
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");

                /* STAMPA CARATTERE TITOLO FORMA DI PAGAMENTO CON IL TOTALE */
                xDoc.append("<cmd>=\"/(").append(String.format("%-36s", "RIEPILOGO INCASSI *")).append(String.format("%12s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")*2</cmd>");
                /* STAMPA CARATTERE X RIEPILOGO FORME DI PAGAMENTO */
                xDoc.append("<cmd>=\"/(Pagamento                                   Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                ArrayList<FormaPagamentoGrouped> formePagamentoGroupeds = dbHandler.getFormePagamentoGrouped();
                /* RAGGRUPPA GLI INCASSI PER DESCRIZIONE DEL GRUPPO DI FORME DI PAGAMENTO */
                Map<String, Float> mapTmp = new HashMap<>();
                for (Map.Entry<String, Float> entry : completeRapportoFinanziario.getRiepilogoIncassi().entrySet()) {
                    boolean isFlag = false;
                    for (FormaPagamentoGrouped formaPagamentoGrouped : formePagamentoGroupeds) {
                        for (int i = 0; i < formaPagamentoGrouped.getFormePagamentoGrouped().length(); i++) {
                            if (entry.getKey().equalsIgnoreCase(formaPagamentoGrouped.getFormePagamentoGrouped().getString(i))) {
                                if (mapTmp.containsKey(formaPagamentoGrouped.getDescrizione())) {
                                    mapTmp.put(formaPagamentoGrouped.getDescrizione(), Float.parseFloat(String.valueOf(mapTmp.get(formaPagamentoGrouped.getDescrizione()))) + Float.parseFloat(String.valueOf(entry.getValue())));
                                } else {
                                    mapTmp.put(formaPagamentoGrouped.getDescrizione(), Float.parseFloat(String.valueOf(entry.getValue())));
                                }
                                isFlag = true;
                            }
                        }
                    }
                    if (!isFlag) {
                        mapTmp.put(entry.getKey(), Float.parseFloat(String.valueOf(entry.getValue())));
                    }
                }
                // The grouped takings come from a HashMap, so they print in no defined order, each
                // rounded to two decimals.
                for (Map.Entry<String, Float> incassi : mapTmp.entrySet()) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-34s", incassi.getKey())).append(String.format("%14s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(incassi.getValue())), 2, 4)))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* MOVIMENTI CASSA */
            if (completeRapportoFinanziario.getMovimentiCassa() != null && !completeRapportoFinanziario.getMovimentiCassa().isEmpty()) {
                /* STAMPA CARATTERE X DIVISORIO */
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(MOVIMENTI CASSA)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione                                 Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                double totale = 0;
                for (MovimentiCassa movimentiCassa : completeRapportoFinanziario.getMovimentiCassa()) {
                    // Movements with value 0 are skipped, and the total adds only the printed
                    // ones. "TOTAL " plus the amount right-aligned in 42 makes 48 columns.
                    if (movimentiCassa.getValore() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-38s", movimentiCassa.getOperazione())).append(String.format("%10s", Utils.decimalFormat(movimentiCassa.getValore()))).append(")</cmd>");
                        totale += movimentiCassa.getValore();
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                xDoc.append("<cmd>=\"/(TOTAL ").append(String.format("%42s", Utils.decimalFormat(totale))).append(")</cmd>");
            }
            /* STAMPA CARATTERE X DIVISORIO */
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA DEI TOTALI ALIQUOTE IVA (SE ABILITATO) */
            if (pc.getStampaReportAliquoteIvaRF() && completeRapportoFinanziario.getAliquoteIva() != null && !completeRapportoFinanziario.getAliquoteIva().isEmpty()) {
                xDoc.append("<cmd>=\"/(ALIQUOTE IVA)*2</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                double tImponibile = 0, tAliquota = 0, tTotale = 0;
                for (ItemRFAliquoteIva rfAliquoteIva : completeRapportoFinanziario.getAliquoteIva()) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-48s", rfAliquoteIva.getDescrizioneAliquota())).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%-16s", "IMPONIBILE")).append(String.format("%-16s", "IMPOSTA")).append(String.format("%-16s", "TOTAL")).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotaleImponibile()))).append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotaleIva()))).append(String.format("%16s", Utils.decimalFormat(rfAliquoteIva.getTotale()))).append(")</cmd>");

                    // The sums run across rates, and after each rate a rule and the totals so far
                    // are printed. With two rates, the second running line is the grand total.
                    tImponibile += rfAliquoteIva.getTotaleImponibile();
                    tAliquota += rfAliquoteIva.getTotaleIva();
                    tTotale += rfAliquoteIva.getTotale();
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(Precision.round(tImponibile, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tAliquota, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tTotale, 2, 4)))).append(")</cmd>");
                }
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA DEI CORRISPETTIVI PER ALIQUOTA (SE ABILITATO) */
            if (pc.getStampaReportCorrispettiviRF() && completeRapportoFinanziario.getCorrispettivi() != null && !completeRapportoFinanziario.getCorrispettivi().isEmpty()) {
                // The per-rate takings section reuses the "ALIQUOTE IVA" title and layout,
                // iterates the map in its own order, and prints running totals the same way.
                xDoc.append("<cmd>=\"/(ALIQUOTE IVA)*2</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                double tImponibile = 0, tAliquota = 0, tTotale = 0;
                for (Map.Entry<Double, ItemRFAliquoteIva> map : completeRapportoFinanziario.getCorrispettivi().entrySet()) {
                    ItemRFAliquoteIva aliquoteIva = map.getValue();
                    xDoc.append("<cmd>=\"/(").append(String.format("%-48s", aliquoteIva.getDescrizioneAliquota())).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%-16s", "IMPONIBILE")).append(String.format("%-16s", "IMPOSTA")).append(String.format("%-16s", "TOTAL")).append(")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotaleImponibile()))).append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotaleIva()))).append(String.format("%16s", Utils.decimalFormat(aliquoteIva.getTotale()))).append(")</cmd>");

                    tImponibile += aliquoteIva.getTotaleImponibile();
                    tAliquota += aliquoteIva.getTotaleIva();
                    tTotale += aliquoteIva.getTotale();
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    xDoc.append("<cmd>=\"/(").append(String.format("%16s", Utils.decimalFormat(Precision.round(tImponibile, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tAliquota, 2, 4)))).append(String.format("%16s", Utils.decimalFormat(Precision.round(tTotale, 2, 4)))).append(")</cmd>");
                }
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            /* STAMPA CARATTERE X IL TOTALE X CASSIERE (SE ABILITATO) */
            if (pc.getStampaReportCassiereRF() && completeRapportoFinanziario.getVenditaCassieri() != null && !completeRapportoFinanziario.getVenditaCassieri().isEmpty()) {
                xDoc.append("<cmd>=\"/(VENDITA PER CASSIERE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione              Scontrini          Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFVenditaCassiere rfVenditaCassiere : completeRapportoFinanziario.getVenditaCassieri()) {
                    if (rfVenditaCassiere.getValoreEuro() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaCassiere.getNominativo())).append(String.format("%9s", rfVenditaCassiere.getNumeroScontrini())).append(String.format("%14s", Utils.decimalFormat(rfVenditaCassiere.getValoreEuro()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X IL TOTALE X CAMERIERE (SE ABILITATO) */
            if (!completeRapportoFinanziario.getVenditaCamerieri().isEmpty()) {
                if (pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                    xDoc.append("<cmd>=\"/(VENDITA PER CAMERIERE)*2</cmd>");
                    xDoc.append("<cmd>=\"/(Descrizione               Coperti           Euro)</cmd>");
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    for (ItemRFVenditaCameriere rfVenditaCameriere : completeRapportoFinanziario.getVenditaCamerieri()) {
                        if (rfVenditaCameriere.getValoreEuro() != 0) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaCameriere.getNominativo())).append(String.format("%8s", rfVenditaCameriere.getPzCoperto())).append(String.format("%15s", Utils.decimalFormat(rfVenditaCameriere.getValoreEuro()))).append(")</cmd>");
                        }
                    }
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                }
            }
            /* STAMPA CARATTERE X CATEGORIE MERCEOLOGICHE (SE ABILITATO) */
            if (pc.getStampaReportCategorieMerceologicheRF() && completeRapportoFinanziario.getItemRFCategorie() != null && !completeRapportoFinanziario.getItemRFCategorie().isEmpty()) {
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(CATEGORIE)*2</cmd>");
                double tPezzi = 0, totale = 0;
                for (ItemListExpadable mItem : completeRapportoFinanziario.getItemRFCategorie()) {
                    // A whole piece count prints as an integer and any other as three decimals.
                    // Subcategories are indented 4 (4 + 21 + 9 + 14 = 48), and only main
                    // categories add to the totals, so subcategory figures are not counted twice.
                    if (((ItemRFCategorie) mItem.getMainItem()).getPezzi() % 1 == 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s%9s%14s", ((ItemRFCategorie) mItem.getMainItem()).getDescrizione(25), (int) ((ItemRFCategorie) mItem.getMainItem()).getPezzi(), Utils.decimalFormat(((ItemRFCategorie) mItem.getMainItem()).getTotale()))).append(")</cmd>");
                    } else {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s%9s%14s", ((ItemRFCategorie) mItem.getMainItem()).getDescrizione(25), Utils.threeDecimalFormat(((ItemRFCategorie) mItem.getMainItem()).getPezzi()), Utils.decimalFormat(((ItemRFCategorie) mItem.getMainItem()).getTotale()))).append(")</cmd>");
                    }
                    for (ItemRFCategorie item : (ArrayList<ItemRFCategorie>) mItem.getListOfItem()) {
                        if (item.getPezzi() % 1 == 0) {
                            xDoc.append("<cmd>=\"/(").append(String.format("%4s%-21s%9s%14s", "", item.getDescrizioneSottoCat(21), (int) item.getPezzi(), Utils.decimalFormat(item.getTotale()))).append(")</cmd>");
                        } else {
                            xDoc.append("<cmd>=\"/(").append(String.format("%4s%-21s%9s%14s", "", item.getDescrizioneSottoCat(21), Utils.threeDecimalFormat(item.getPezzi()), Utils.decimalFormat(item.getTotale()))).append(")</cmd>");
                        }
                    }
                    tPezzi += ((ItemRFCategorie) mItem.getMainItem()).getPezzi();
                    totale += ((ItemRFCategorie) mItem.getMainItem()).getTotale();
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");

                if (tPezzi % 1 == 0) {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-25s", "TOTALI: ")).append(String.format("%9s", (int) tPezzi)).append(String.format("%14s", Utils.decimalFormat(totale))).append(")</cmd>");
                } else {
                    xDoc.append("<cmd>=\"/(").append(String.format("%-25s", "TOTALI: ")).append(String.format("%9s", Utils.threeDecimalFormat(tPezzi))).append(String.format("%14s", Utils.decimalFormat(totale))).append(")</cmd>");
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X PRODOTTI (SE ABILITATO) */
            if (pc.getStampaReportProdottiRF() && completeRapportoFinanziario.getItemsRFProdotti() != null && !completeRapportoFinanziario.getItemsRFProdotti().isEmpty()) {
                xDoc.append("<cmd>=\"/()</cmd>");
                xDoc.append("<cmd>=\"/(VENDUTO PER PRODOTTO)*2</cmd>");
                for (ItemRFProdotti itemRFProdotti : completeRapportoFinanziario.getItemsRFProdotti()) {
                    // Products use the same whole-or-decimal piece rule and a 25, 9 and 14 column
                    // layout, with the name given a limit of 25.
                    if (itemRFProdotti.getPezzi() % 1 == 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", Utils.substring(itemRFProdotti.getDescrizione(), 25))).append(String.format("%9s", (int) itemRFProdotti.getPezzi())).append(String.format("%14s", Utils.decimalFormat(itemRFProdotti.getTotale()))).append(")</cmd>");
                    } else {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", Utils.substring(itemRFProdotti.getDescrizione(), 25))).append(String.format("%9s", Utils.threeDecimalFormat(itemRFProdotti.getPezzi()))).append(String.format("%14s", Utils.decimalFormat(itemRFProdotti.getTotale()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            /* STAMPA CARATTERE X VENDITA PER VARIANTE (SOLO MODULO RISTORAZIONE) */
            if (!completeRapportoFinanziario.getVenditaExtra().isEmpty()) {
                if (ao.isModuloRistorazione()) {
                    xDoc.append("<cmd>=\"/(VENDITA PER VARIANTE)*2</cmd>");
                    xDoc.append("<cmd>=\"/(Descrizione                   Qta         Valore)</cmd>");
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                    for (ItemRFVenditaExtra rfVenditaExtra : completeRapportoFinanziario.getVenditaExtra()) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", rfVenditaExtra.getDescrizione())).append(String.format("%8s", rfVenditaExtra.getPezziVenduti())).append(String.format("%15s", Utils.decimalFormat(rfVenditaExtra.getValoreEuro()))).append(")</cmd>");
                    }
                    xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                }
            }
            /* STAMPA CARATTERE X MANCE */
            if (completeRapportoFinanziario.getVenditaMance() != null && !completeRapportoFinanziario.getVenditaMance().isEmpty()) {
                xDoc.append("<cmd>=\"/(MANCE)*2</cmd>");
                xDoc.append("<cmd>=\"/(Descrizione                  Pezzi          Euro)</cmd>");
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
                for (ItemRFVenditaMance itemRFVenditaMance : completeRapportoFinanziario.getVenditaMance()) {
                    // Tips with a zero total are skipped.
                    if (itemRFVenditaMance.getTotale() != 0) {
                        xDoc.append("<cmd>=\"/(").append(String.format("%-25s", itemRFVenditaMance.getDescrizione())).append(String.format("%9s", itemRFVenditaMance.getBattute())).append(String.format("%14s", Utils.decimalFormat(itemRFVenditaMance.getTotale()))).append(")</cmd>");
                    }
                }
                xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            }
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(TOTALI EURO)*2</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Scontrini")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFScontrini().getTotaleEuroScontrini()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Movimenti cassa")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleMovimentiCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "Fatture")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getItemRFFatture().getTotaleEuro()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/(" + breakLine() + ")</cmd>");
            xDoc.append("<cmd>=\"/(").append(String.format("%-34s", "TOTAL IN CASSA")).append(String.format("%14s", Utils.decimalFormat(completeRapportoFinanziario.getTotaleInCassa()))).append(")</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(* il riepilogo incassi raggruppa le forme di)</cmd>");
            xDoc.append("<cmd>=\"/(pagamento degli scontrini e delle fatture)</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            // The print timestamp uses internToday, converted to the display pattern.
            xDoc.append("<cmd>=\"/(Stampato il ").append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday())).append(")</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/()</cmd>");
            xDoc.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            String idDV = String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0');
            String idAS = String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0');
            String idCS = String.format("%8s", cassiere.getId()).replace(' ', '0');

            xDoc.append("<cmd>=\"/(").append(idDV).append("-").append(idAS).append("-").append(idCS).append(")</cmd>");
            xDoc.append("<cmd>=o</cmd>");
            xDoc.append("</Service>");
            /* INVIA AL CLOUD IL FILE DI LOGGING DELLE RIGHE CANCELLATE */
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
            return rchProtocol.sendCommandToPrinter(xDoc.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, since the try block returns on every other path.
        return new RCHReplyPackedData(0, 0, 0, -2, 0);
    }

    /**
     * The 48-dash rule, the same width the dashed literals and most row layouts use.
     */
    private static String breakLine() {
        return "------------------------------------------------";
    }

    /**
     * Resolves a string resource through the context stored by the constructor.
     */
    private String getString(int stringId) {
        return mContext.getResources().getString(stringId);
    }
}
