/*
 * Builds XML print requests for a networked fiscal printer as SOAP envelopes and sends each one
 * through a single EpsonFP81IIProtocol, handing back its EpsonFP81IIReplyPacketData. One cached
 * object per IP address holds that protocol, a DBHandler, and the ActivationObject, PuntoVendita
 * and PuntoCassa read from MobiPOSApplication when the object is built. The print methods read
 * those shared fields, so a change to them is seen only after getInstance builds a new object for
 * a different IP. Most methods write a printerNonFiscal document of printNormal lines laid out for
 * a 46- or 48-character width, querying DBHandler for rows, VAT rates and extras as they go, and
 * most turn an exception into a failed reply instead of throwing. A few static helpers return XML
 * fragments that share a caller-owned index counter, for embedding in receipts built elsewhere.
 * Other methods send fiscal or device commands such as Z reports, voids, cash in/out and display
 * text.
 */
package it.brasabex.mobipos.printers.epson;

import android.content.Context;
import com.google.common.base.Splitter;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIProtocol;
import it.brasabex.library.printerlibrary.epson.EpsonFP81IIReplyPacketData;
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
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import java.util.List;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.mobipos.controllers.CouponsController;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.coupons.CouponRegolaGenerazione;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;
import it.brasabex.utilslibrary.StringAlignUtils;
import java.io.IOException;
import java.text.ParseException;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.vendite.VenbanPayment;
import java.util.Date;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import java.util.stream.Collectors;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.epayment.ChiusuraPOSResult;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import android.text.TextUtils;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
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
 * Wraps one printer address and turns point-of-sale data into XML documents for it. getInstance
 * keeps at most one object at a time: asking for a new address drops the old one. The ao, pv and
 * pc fields are read once, when the object is built, and are reused by every method that prints
 * their ids or descriptions.
 */
public class EpsonFP81IIPrinter {
    /**
     * Cached object returned by getInstance. It is replaced whenever a caller asks for an IP that
     * differs from this object's IP, ignoring letter case.
     */
    private static EpsonFP81IIPrinter EpsonFP81IIPrinterInstance;

    /**
     * Transport for every request. All the methods below hand a finished XML string to
     * sendCommandToPrinter, and the status accessors near the end delegate to it.
     */
    private final EpsonFP81IIProtocol epsonProtocol;

    /**
     * Activation record read in the constructor. Its store and till ids make up most
     * PV-PC-CASSIERE footers and the CODE128 document barcodes, and its module flags gate the POS
     * receipt and restaurant sections.
     */
    private final ActivationObject ao;

    /**
     * Store record read in the constructor. Its description is printed on several slips, its id on
     * the warehouse and waste footers, and isRaggruppaVarianti() steers row grouping.
     */
    private final PuntoVendita pv;

    /**
     * Till record read in the constructor. It supplies description, id, header lookups
     * (dbHandler.getIntestazione(pc.getId(), n)) and the many print flags checked below, such as
     * the barcode, ticket-number and report-section switches.
     */
    private final PuntoCassa pc;

    /**
     * Context from the first getInstance call for this IP. It is used for resources,
     * DateController, MainLogger and the DBHandler singleton.
     */
    private final Context mContext;

    /**
     * Database access used while documents are built, for rows, VAT rates, headers, exclusions,
     * extras and customers.
     */
    private final DBHandler dbHandler;

    /**
     * Address this object was built for. getInstance compares it to decide whether the cached
     * object can be reused.
     */
    private final String ip;

    /**
     * Builds the protocol for the given ip and snapshots ao, pv and pc from MobiPOSApplication.
     * Because they are copied here, edits to those records made later are not seen until a new
     * object is created for another address.
     */
    private EpsonFP81IIPrinter(String ip, Context mContext) {
        epsonProtocol = new EpsonFP81IIProtocol(ip, MainLogger.getInstance(mContext));

        this.ip = ip;

        ao = MobiPOSApplication.getAo(mContext);

        pv = MobiPOSApplication.getPv(mContext);

        pc = MobiPOSApplication.getPc(mContext);

        this.mContext = mContext;

        this.dbHandler = DBHandler.getInstance(mContext);
    }

    /**
     * Overload that takes the address from the ModelPrinter and defers to the IP-based
     * getInstance. A printer whose getIp() returns null makes that method throw on
     * ip.equalsIgnoreCase.
     */
    public static EpsonFP81IIPrinter getInstance(Context mContext, ModelPrinter printer) {
        return getInstance(printer.getIp(), mContext);
    }

    /**
     * Reuses the cached object when the address matches ignoring case, so the same host written in
     * different letter case shares one object. Any other address replaces the cache, so code that
     * alternates between two printers builds a new object, with fresh ao, pv and pc snapshots, on
     * each switch.
     */
    public static EpsonFP81IIPrinter getInstance(String ip, Context mContext) {
        if (EpsonFP81IIPrinterInstance == null || !ip.equalsIgnoreCase(EpsonFP81IIPrinterInstance.getIp()))
            EpsonFP81IIPrinterInstance = new EpsonFP81IIPrinter(ip, mContext);
        return EpsonFP81IIPrinterInstance;
    }

    /**
     * Address this object was created for. getInstance reads it to decide whether to rebuild.
     */
    public String getIp() {
        return ip;
    }

    public EpsonFP81IIReplyPacketData writeOnDisplay(ItemMonitorFiscale item) {
        // Both display lines are right-aligned to 20 characters and written back to back in one
        // data attribute. "&", double quotes and "<" are escaped first so the attribute stays
        // well-formed XML. %20s pads but never truncates, so longer text is sent whole.
        StringBuilder command = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerCommand><displayText operator=\"1\" data=\"");
        try {
            //Riga 1
            command.append(String.format("%20s", Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(item.getLineOne(), "&", "&amp;"), "\"", "&quot;"), "<", "&lt;")));

            //Riga 2
            command.append(String.format("%20s", Utils.replaceChar(Utils.replaceChar(Utils.replaceChar(item.getLineTwo(), "&", "&amp;"), "\"", "&quot;"), "<", "&lt;")));

            command.append("\" /></printerCommand></s:Body></s:Envelope>");
            // Sent as a printerCommand with no beginNonFiscal/endNonFiscal pair, unlike the
            // printed documents in the rest of the class.
            return epsonProtocol.sendCommandToPrinter(command.toString());
        } catch (Exception e) {
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }

    /**
     * Prints a cash-count slip for one cashier. It lists each denomination with pieces, then
     * positive tender amounts, the extra entries in altri, and any float, deposits and
     * withdrawals, and ends with a total, a signature label and the PV-PC-CASSIERE footer. Amount
     * rows are a 33-character left label plus a 12-character right amount, 45 characters inside
     * the 48-dash rules.
     */
    public EpsonFP81IIReplyPacketData stampaDistintaCassa(Cassiere cassiere, ArrayList<TagliView> tagli, JSONArray altri, double contanti, double carte, double assegni, double credito, double prelievi, double versamenti, double fondoCassa) {
        // Everything from building the string to sending it is inside the try, so a JSON, format
        // or transport exception gives the PRINTER_ERROR reply with code -1.
        try {
            StringBuilder str = new StringBuilder();
            str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            str.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            str.append("<s:Body>");
            str.append("<printerNonFiscal>");
            // beginNonFiscal opens the document and the matching endNonFiscal near the end closes
            // it; every printNormal in between becomes one printed line.
            str.append("<beginNonFiscal operator=\"1\" />");
            str.append("<displayText operator=\"1\" data=\"Stampa distinta cassa in corso...\"/>");
            // The heading uses today's internal date converted by DateController to the current
            // display pattern, passed through Utils.centerString with width 46 and printed in font
            // 2.
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("DISTINTA CASSA DEL " + DateController.getInstance(mContext).toCurrentPattern(DateController.internTodayDate()), 46)).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // Store, till and cashier descriptions come from the pv and pc snapshots and the
            // cassiere argument, and are appended into the data attribute as they are.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PUNTO VENDITA : ").append(pv.getDescrizione()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PUNTO CASSA : ").append(pc.getDescrizione()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"CASSIERE : ").append(cassiere.getId()).append(" - ").append(cassiere.getNominativo()).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // Denominations with zero or fewer pieces are left out. For example, 3 pieces print as
            // "3 x " followed by getStrPrint() and " EURO", padded to 33, with getTotale()
            // right-aligned in 12.
            for (TagliView taglio : tagli) {
                if (taglio.getPezzi() > 0)
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", taglio.getPezzi() + " x " + taglio.getStrPrint() + " EURO")).append(String.format("%12s", Utils.decimalFormat(taglio.getTotale()))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // Each tender line prints only when its amount is above zero. The total further down
            // still adds the value whatever its sign, so a negative amount is counted without
            // being shown.
            if (contanti > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CONTANTI")).append(String.format("%12s", Utils.decimalFormat(contanti))).append("\" />");
            if (carte > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CARTE")).append(String.format("%12s", Utils.decimalFormat(carte))).append("\" />");
            if (assegni > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "ASSEGNI")).append(String.format("%12s", Utils.decimalFormat(assegni))).append("\" />");
            if (credito > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "CREDITO")).append(String.format("%12s", Utils.decimalFormat(credito))).append("\" />");
            // Running sum of the valore fields in altri, needed because those entries are part of
            // the closing total.
            double totAltri = 0;
            // Each JSON object must carry descrizione and valore. A missing key makes getString or
            // getDouble throw a JSONException, which ends in the PRINTER_ERROR reply and prints
            // nothing, because the document is sent only at the end.
            for (int i = 0; i < altri.length(); i++) {
                JSONObject obj = altri.getJSONObject(i);
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", obj.getString("descrizione"))).append(String.format("%12s", Utils.decimalFormat(obj.getDouble("valore")))).append("\" />");
                totAltri += obj.getDouble("valore");
            }
            // The separator above the float, deposit and withdrawal block appears only when at
            // least one of those three lines will print.
            if (fondoCassa > 0 || versamenti > 0 || prelievi > 0) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            if (fondoCassa > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "FONDO CASSA")).append(String.format("%12s", Utils.decimalFormat(fondoCassa))).append("\" />");
            if (versamenti > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "VERSAMENTI")).append(String.format("%12s", Utils.decimalFormat(versamenti))).append("\" />");
            // Withdrawals are printed negated, so a prelievi of 50 appears as the
            // Utils.decimalFormat text of -50.
            if (prelievi > 0)
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "PRELIEVI")).append(String.format("%12s", Utils.decimalFormat(-prelievi))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // TOTAL IN CASSA adds contanti, carte, assegni, credito and totAltri only. Float,
            // deposits and withdrawals are printed above it but not added. Example: 100 + 20 + 0 +
            // 0 + 5 gives 125.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", "TOTAL IN CASSA")).append(String.format("%12s", Utils.decimalFormat(contanti + carte + assegni + credito + totAltri))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // "FIRMA" right-aligned in 45 columns leaves space on the left of the line for a
            // handwritten signature.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%45s", "FIRMA")).append("\" />");

            str.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // The three ids are left-padded with zeros to 4, 4 and 8 digits by formatting with a
            // width and replacing the spaces. Store 3, till 12 and cashier 45 give
            // 0003-0012-00000045. Ids longer than the width print in full.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            str.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            str.append("<endNonFiscal operator=\"1\" />");
            str.append("</printerNonFiscal>");
            str.append("</s:Body>");
            str.append("</s:Envelope>");

            // The reply from the printer is returned unchanged, so callers read success and codes
            // from it.
            return epsonProtocol.sendCommandToPrinter(str.toString());
        } catch (Exception e) {
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }

    /**
     * Prints a warehouse movement: registration and document dates, series and number, document
     * type, notes, operator, reason, store and till, then one or two lines per product depending
     * on whether the movement carries prices. It ends with a PV-PC-CASSIERE footer that uses the
     * pv and pc record ids rather than the ao ids used by most other slips.
     */
    public EpsonFP81IIReplyPacketData printMovimentoMagazzino(MovimentoMagazzino movimento, Cassiere cassiere) {
        try {
            StringBuilder template = new StringBuilder();
            template.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            template.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            template.append("<s:Body>");
            template.append("<printerNonFiscal>");
            template.append("<beginNonFiscal operator=\"1\" />");

            // The title is fixed text in font 2 with no centering, unlike most other headings
            // here.
            template.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("Movimento Magazzino").append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            // The registration date goes through toCurrentPatternData, while the document date on
            // the next line uses toCurrentPattern, so the two may be laid out differently.
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Movimento registrato : ").append(DateController.getInstance(mContext).toCurrentPatternData(movimento.getDataRegistrazione())).append("\" />");
            // The document date line is added only when getDataDocumento() is non-empty. A null
            // value would throw and end in the logged failure reply.
            if (!movimento.getDataDocumento().isEmpty())
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Movimento del : ").append(DateController.getInstance(mContext).toCurrentPattern(movimento.getDataDocumento())).append("\" />");
            // Series and number appear only together: an empty series or a number of zero or less
            // drops the whole line.
            if (!movimento.getSerieDocumento().isEmpty() && movimento.getNumeroDocumento() > 0) {
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Serie/Numero : ").append(movimento.getSerieDocumento()).append("/").append(movimento.getNumeroDocumento()).append("\" />");
            }
            // getTipoDocumento() is used directly as an index into R.array.tipoDocumentoMagazzino,
            // so any positive type must be a valid index in that array. Zero or less skips the
            // line, and an index past the end throws and ends in the failure reply.
            if (movimento.getTipoDocumento() > 0)
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Tipo documento: ").append(mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino)[movimento.getTipoDocumento()]).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            // Notes are split on line feeds, carriage returns inside each piece become spaces, and
            // each piece is cut into 46-character chunks. A 100-character paragraph prints as 46,
            // 46 and 8 characters. An empty paragraph still prints one blank line, because the
            // splitter gives one empty piece for empty input.
            if (movimento.getNote() != null && !movimento.getNote().isEmpty()) {
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note documento", 46)).append("\" />");
                for (String part : movimento.getNote().trim().split("\n")) {
                    for (String p : Splitter.fixedLength(46).split(part.replace("\r", " "))) {
                        template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(p).append("\" />");
                    }
                }
                template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            }
            // The Utils.substring caps keep label plus value near the 46-character width: "Causale
            // : " is 10 characters plus 36, and "Punto Vendita : " is 16 plus 30.
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Operatore : ").append(Utils.substring(movimento.getEuser(),35)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Causale : ").append(Utils.substring(movimento.getCausaleMagazzino().getDescrizione(),36)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Punto Vendita : ").append(Utils.substring(pv.getDescrizione(), 30)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Punto Cassa : ").append(Utils.substring(pc.getDescrizione(), 32)).append("\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            // The column headings match the row layout chosen in the loop: two lines per product
            // when amounts are shown, one compact line otherwise.
            if (movimento.isHaveProductMoney()) {
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"Codice          Descrizione                 UM\" />");
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"       Qta        Prz.Unitario           Total\" />");
            } else {
                template.append("<printNormal operator=\"1\" font=\"2\" data=\"Codice       Descrizione           UM      Qta\" />");
            }
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            for (ProdottoMovimentoMagazzino prodotto : movimento.getProdotti()) {
                if (movimento.isHaveProductMoney()) {
                    // Priced layout, first line: code 15, space, description 25, space, unit 4,
                    // making 46 characters. Each value is cut before padding, so longer codes or
                    // descriptions are truncated rather than pushing later columns.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-15s", Utils.substring(prodotto.getCodice(), 15))).append(" ").append(String.format("%-25s", Utils.substring(prodotto.getDescrizione(), 25))).append(" ").append(String.format("%4s", Utils.substring(prodotto.getUom(), 4))).append("\" />");
                    // Priced layout, second line: quantity with three decimals in 10, space, unit
                    // price in 19, space, line total in 15, making 46.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%10s", Utils.threeDecimalFormat(prodotto.getQta()))).append(" ").append(String.format("%19s", Utils.decimalFormat(prodotto.getPrezzo()))).append(" ").append(String.format("%15s", Utils.decimalFormat(prodotto.getTotale()))).append("\" />");
                } else {
                    // Compact layout: code 12, space, description 20, space, unit 3, space,
                    // quantity 8 (cut to 8 after formatting), making 46.
                    template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-12s", Utils.substring(prodotto.getCodice(), 12))).append(" ").append(String.format("%-20s", Utils.substring(prodotto.getDescrizione(), 20))).append(" ").append(String.format("%3s", Utils.substring(prodotto.getUom(), 3))).append(" ").append(String.format("%8s", Utils.substring(Utils.threeDecimalFormat(prodotto.getQta()), 8))).append("\" />");
                }
            }
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

            template.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            // Footer ids from pv.getId() and pc.getId(), zero-padded to 4 digits, and the cashier
            // id padded to 8.
            template.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", pv.getId()).replace(' ', '0')).append("-").append(String.format("%4s", pc.getId()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            template.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            template.append("<endNonFiscal operator=\"1\" />");
            template.append("</printerNonFiscal>");
            template.append("</s:Body>");
            template.append("</s:Envelope>");

            return epsonProtocol.sendCommandToPrinter(template.toString());
        } catch (Exception e) {
            // The message and full stack trace are logged before the failure reply. Nothing has
            // been sent at that point unless the send itself threw.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA MOVIMENTO MAGAZZINO  EPSON FP81 - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
        }
    }

    /**
     * Replaces the five XML special characters with their entities so text can sit inside a
     * double-quoted attribute, for example a&"b" becomes a&amp;&quot;b&quot;. Null input returns
     * null, which StringBuilder.append then writes as the four letters null.
     */
    private static String escapeXml(String value) {
        if (value == null) return null;
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Prints one summary invoice that covers several receipts, given as venban ids in ids. For
     * each receipt it prints a reference line and its grouped rows, and accumulates net and VAT
     * per VAT id. After the rows come a VAT table, totals, split-payment lines, payment, notes and
     * the footer. Customer, reference and row texts pass through escapeXml; the fixed labels do
     * not need to.
     */
    public EpsonFP81IIReplyPacketData stampaFatturaRiepilogativa(ItemInvoicePrintable fattura, JSONArray ids, Cassiere cassiere) {
        try {
            StringBuilder str = new StringBuilder();
            // Header type 1 for this till. When no header exists the header block and its trailing
            // blank line are skipped.
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
            str.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            str.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            str.append("<s:Body>");
            str.append("<printerNonFiscal>");
            str.append("<beginNonFiscal operator=\"1\" />");
            // Only header rows with visible text print: the first in font 2, the rest in font 1,
            // each passed through Utils.centerString with width 46 and then escaped.
            if (intestazione != null) {
                if (!intestazione.getRow1().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow1(), 46))).append("\" />");
                if (!intestazione.getRow2().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow2(), 46))).append("\" />");
                if (!intestazione.getRow3().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow3(), 46))).append("\" />");
                if (!intestazione.getRow4().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow4(), 46))).append("\" />");
                if (!intestazione.getRow5().trim().isEmpty())
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(Utils.centerString(intestazione.getRow5(), 46))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Spett.le").append("\" />");
            // The customer name is upper-cased with the device's default locale and split into
            // 46-wide pieces by Utils.SplitStringIntoArrayFixedLength, one printed line per piece.
            for (String s : Utils.SplitStringIntoArrayFixedLength(fattura.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), 46)) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(s)).append("\" />");
            }
            for (String s : fattura.getClienteFattura().getIndirizzoInfoToPrintArray(46))
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(s)).append("\" />");
            // Tax code and VAT number lines appear only when their trimmed value is non-empty. A
            // null value would throw and end in the failure reply.
            if (!fattura.getClienteFattura().getCf().trim().isEmpty())
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"CF: ").append(escapeXml(fattura.getClienteFattura().getCf())).append("\" />");
            if (!fattura.getClienteFattura().getPiva().trim().isEmpty())
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"PIVA: ").append(escapeXml(fattura.getClienteFattura().getPiva())).append("\" />");
            // The administrative reference prints as a label line from resources followed by the
            // value on its own line.
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(mContext.getString(R.string.rifAmministrativo))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento())).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            // Credit note is checked before pro-forma, so an item flagged as both prints as NOTA
            // DI CREDITO.
            if (fattura.isNotaCredito()) {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("NOTA DI CREDITO").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            } else if (fattura.isProforma()) {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("PROFORMA").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            } else {
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("FATTURA").append(" NUM. ").append(escapeXml(String.valueOf(fattura.getNumeroFattura()))).append("/").append(escapeXml(String.valueOf(fattura.getSerieFattura()))).append(" DEL ").append(escapeXml(String.valueOf(fattura.getDataFattura()))).append("\" />");
            }
            // Utils.findItem locates the contract type in Fattura.TYPE_CONTRATTO ignoring case,
            // and that position selects the label in R.array.tipoContratto, so both arrays must
            // stay in the same order. A contract date, when present, is appended after the
            // R.string.del text.
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
                int pos = Utils.findItem(Fattura.TYPE_CONTRATTO, item -> item.equalsIgnoreCase(fattura.getFtPaData().getRiferimentoContratto().getTipoContratto()));
                String result = mContext.getResources().getStringArray(R.array.tipoContratto)[pos];
                if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                    result += mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(fattura.getFtPaData().getRiferimentoContratto().getDataContratto());
                }
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(result)).append("\" />");
            }
            // Each contract reference, commessa/convenzione, CUP and CIG value gets its own
            // labelled line only when non-empty.
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Indentificativo : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Commessa/Convenzione : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCup())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("CUP : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCup())).append("\" />");
            }
            if (!StringUtils.isEmpty(fattura.getFtPaData().getRiferimentoContratto().getCig())) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("CIG : ").append(escapeXml(fattura.getFtPaData().getRiferimentoContratto().getCig())).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // Column heading for the row layout below: description 30, quantity 6, total 10.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("DESCRIZIONE                   Q.TA       TOTAL").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // VAT summary keyed by each row's VAT id. One entry collects net and tax from every
            // qualifying row of every receipt in ids.
            HashMap<Object, ItemResocontoIva> riepilogoIva = new HashMap<>();
            // Receipts print in the order of ids, with a blank line between consecutive receipts.
            // An empty ids array prints headings and zero totals only.
            for (int i = 0; i < ids.length(); i++) {
                if (i != 0)
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
                // ids.getLong throws for entries that are not numbers, and the exception ends in
                // the logged failure reply.
                Venban venban = dbHandler.getVenbanByIdVenban(ids.getLong(i));
                // Receipt reference line: date 12, "Sc. num." with the number in 23, amount 11,
                // making 46. The amount is the receipt total minus the tobacco payment from
                // getTotaleTabacchiPagamento.
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-12s", DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))).append(escapeXml(String.format("%-23s", "Sc. num. " + venban.getNumero()))).append(String.format("%11s", Utils.decimalFormat(venban.getTotale() - dbHandler.getTotaleTabacchiPagamento(venban))));
                str.append("\" />");
                // Rows are grouped by MobiposController.raggruppaMovimenti using the store's
                // variant-grouping flag and the venban's last price list, then flattened in tree
                // order.
                for (TreeNode tree : MobiposController.raggruppaMovimenti(dbHandler.getVenbanRowsBy(venban.getId()), pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
                    VenbanRow row = (VenbanRow) tree.getValue();
                    // PVP rows are skipped before anything else, so they neither print nor count
                    // in the VAT summary.
                    if (row.getTipo().equalsIgnoreCase("PVP")) continue;
                    long idProdotto = MobiposController.getIdProductByRowOnList(tree);
                    // Returned rows and products flagged by getEscludiByProductId(id, 0) are
                    // skipped entirely, both on paper and in the VAT table.
                    if (row.getTipo().equalsIgnoreCase("RE") || dbHandler.getEscludiByProductId(idProdotto, 0))
                        continue;
                    // Row line: description cut to 30, quantity text padded to 6, and total in 10.
                    // The total is rounded with Precision.round to 2 places and formatted with
                    // %10s rather than Utils.decimalFormat.
                    str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-30s", Utils.substring(row.getDescrizioneProdotto(), 30)))).append(escapeXml(String.format("%-6s", row.getQtyToPrint()))).append(String.format("%10s", Precision.round(row.getTotale(), 2, BigDecimal.ROUND_HALF_UP))).append("\" />");
                    // Net is total / (rate + 100) * 100 and VAT is what remains, both rounded with
                    // scale 6 before summing. A 12.20 row at rate 22 gives 10.00 net and 2.20 VAT.
                    // The first row of a rate creates the entry and later rows add to it.
                    if (!riepilogoIva.containsKey(row.getIdIva())) {
                        AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                        // A VAT id with no AliquotaIva record is printed in the row list but never
                        // enters the summary, so the printed totals leave it out.
                        if (aliquota != null) {
                            double imponibile = Precision.round(row.getTotale() / (aliquota.getAliquota() + 100.0) * 100.0, 6, BigDecimal.ROUND_HALF_UP);
                            double iva = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                            riepilogoIva.put(row.getIdIva(), new ItemResocontoIva(imponibile, iva, aliquota.getDescrizione()));
                        }
                    } else {
                        // Existing entry: this row's net and tax are added to the stored values,
                        // and the entry is put back under the same key.
                        ItemResocontoIva iva = riepilogoIva.get(row.getIdIva());
                        AliquotaIva aliquota = dbHandler.getAliquotaIvaById(row.getIdIva());
                        if (aliquota != null) {
                            double imponibile = Precision.round(row.getTotale() / (aliquota.getAliquota() + 100.0) * 100.0, 6, BigDecimal.ROUND_HALF_UP);
                            double iv = Precision.round(row.getTotale() - imponibile, 6, BigDecimal.ROUND_HALF_UP);
                            iva.setImponibile(iva.getImponibile() + imponibile);
                            iva.setIva(iva.getIva() + iv);
                            riepilogoIva.put(row.getIdIva(), iva);
                        }
                    }
                }
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("DESCRIZIONE              IMPONIBILE        IVA").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // Invoice totals are the sums over the VAT map. HashMap iteration order is not
            // defined, so the order of VAT lines on paper may vary.
            double totaleImponibile = 0, iva = 0;
            for (Map.Entry<Object, ItemResocontoIva> entry : riepilogoIva.entrySet()) {
                ItemResocontoIva item = entry.getValue();
                totaleImponibile += item.getImponibile();
                iva += item.getIva();
                // VAT line: description cut to 25, net in 10 and tax in 11, making 46.
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(String.format("%-25s", Utils.substring(item.getDescrizioneIva(), 25)))).append(String.format("%10s", Utils.decimalFormat(item.getImponibile()))).append(String.format("%11s", Utils.decimalFormat(item.getIva())));
                str.append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // Split-payment invoices get a centered notice before the totals and two extra lines
            // after them.
            if (fattura.isSplitPayment()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 46));
                str.append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 46));
                str.append("\" />");
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            }
            // Each total is a label plus a 10-wide amount, right-aligned as a whole in 46 columns
            // and printed in font 2.
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totaleImponibile)))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(iva)))).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(iva + totaleImponibile)))).append("\" />");
            // With split payment the VAT is shown as reversed and the amount to pay is the net
            // alone. Net 100 and VAT 22 print TOTAL FATTURA 122, STORNO 22 and TOTAL A PAGARE 100.
            if (fattura.isSplitPayment()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(iva)))).append("\" />");
                str.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%46s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totaleImponibile)))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // Payment description cut to 34 and right-aligned after the 12-character "PAGAMENTO :
            // " label, making 46.
            if (fattura.getPagamentoFTPA() != null) {
                str.append("<printNormal operatore=\"1\" font=\"1\" data=\"").append("PAGAMENTO : ").append(escapeXml(String.format("%34s", Utils.substring(fattura.getPagamentoFTPA().getDescrizione(), 34)))).append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            // Notes are split on line feeds, carriage returns become spaces, and each piece is cut
            // into 46-character chunks that are escaped before printing.
            if (fattura.getNote() != null && !fattura.getNote().isEmpty()) {
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note fattura", 46)).append("\" />");
                String[] rows = fattura.getNote().trim().split("\n");
                for (String res : rows) {
                    for (String el : Splitter.fixedLength(46).split(res.replace("\r", " "))) {
                        str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(el)).append("\" />");
                    }
                }
                str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            }
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("PV-PC-CASSIERE").append("\"/>");
            // Footer ids from ao, not pv/pc: store and till zero-padded to 4 and the cashier to 8.
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");
            str.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
            str.append("<endNonFiscal operator=\"1\" />");
            str.append("</printerNonFiscal>");
            str.append("</s:Body>");
            str.append("</s:Envelope>");
            // On success the printer reply is returned directly; the shared failure reply after
            // the catch is reached only when an exception was thrown.
            return epsonProtocol.sendCommandToPrinter(str.toString());
        } catch (Exception ex) {
            // The log records message and stack trace, and control falls through to the
            // PRINTER_ERROR reply with code -1.
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA FATTURA RIEPILOGATIVA EPSON FP81 - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
        }
        return new EpsonFP81IIReplyPacketData(false, "PRINTER_ERROR", -1, "", 0);
    }

    /**
     * Stampa Fattura
     * Opzione copiaCliente
     * 0 - Stampa Fattura normale
     * 1 - Stampa copia extra
     *
     * @param f            Dati fattura
     * @param venban       Dati Scontrino
     * @param global       Cassiere
     * @param copiaCliente Indica se la copia in stampa deve essere cliente o fiscale
     */
    public StringBuilder getBodyStampaFattura(final ItemInvoicePrintable f, final Venban venban, final Cassiere global, final int copiaCliente) {
        // Builds only the printerNonFiscal element for one invoice tied to a single Venban;
        // stampaFattura wraps it in the XML declaration and SOAP envelope. Unlike the summary
        // invoice it also prints tips and deposits, shows each row's VAT id in a CI column, and
        // chooses its closing notice from pc.getFatturaProforma(). It does not catch exceptions:
        // they reach stampaFattura, which logs them.
        final StringBuilder sb = new StringBuilder();
        sb.append("<printerNonFiscal><beginNonFiscal operator=\"1\" /><displayText operator=\"1\" data=\"Stampa in corso...\"/>");
        // Rows are loaded before any text is built and are grouped further down.
        final TreeNode<VenbanRow> venbanRows = dbHandler.getVenbanRowsBy(venban.getId());
        // Header type 1 for this till, printed the same way as in the summary invoice.
        final Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 1);
        if (intestazione != null) {
            if (!intestazione.getRow1().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getRow1(), 46)).append("\" />");
            if (!intestazione.getRow2().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow2(), 46)).append("\" />");
            if (!intestazione.getRow3().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow3(), 46)).append("\" />");
            if (!intestazione.getRow4().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow4(), 46)).append("\" />");
            if (!intestazione.getRow5().trim().isEmpty())
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getRow5(), 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        }
        // The COPIA CLIENTE banner is printed only when copiaCliente equals 1. stampaFattura
        // passes its copy counter starting at 1, so the first copy carries the banner and later
        // copies do not.
        if (copiaCliente == 1) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" /><printNormal operator=\"1\" font=\"2\" data=\"");
            sb.append(Utils.centerString("COPIA CLIENTE", 46)).append("\" /><printNormal operator=\"1\" font=\"1\" data=\"\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"Spett.le\" />");
        // Customer name and address lines pass through escapeXml; the values from the tax code
        // line onward are appended as they are.
        for (String row : Utils.SplitStringIntoArrayFixedLength(f.getClienteFattura().getDescrizione().toUpperCase(Locale.getDefault()), 46))
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(row)).append("\" />");
        for (String row : f.getClienteFattura().getIndirizzoInfoToPrintArray(46))
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(escapeXml(row)).append("\" />");
        if (!f.getClienteFattura().getCf().trim().isEmpty())
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"CF: ").append(f.getClienteFattura().getCf()).append("\" />");
        if (!f.getClienteFattura().getPiva().trim().isEmpty())
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PIVA: ").append(f.getClienteFattura().getPiva()).append("\" />");

        // The administrative reference prints as a resource label and then the value on its own
        // line, only when the value is non-empty.
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoAmministrativo().getRiferimento())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(mContext.getString(R.string.rifAmministrativo)).append("\" />")
                    .append("<printNormal operator=\"1\" font=\"1\" data=\"");
            sb.append(f.getFtPaData().getRiferimentoAmministrativo().getRiferimento()).append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        // Credit note is tested before pro-forma; the title carries number, series and date
        // exactly as the getters return them.
        if (f.isNotaCredito()) {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"NOTA DI CREDITO NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");
        } else if (f.isProforma()) {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"PROFORMA NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");

        } else {
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"FATTURA NUM. ")
                    .append(f.getNumeroFattura())
                    .append("/")
                    .append(f.getSerieFattura())
                    .append(" DEL ")
                    .append(f.getDataFattura())
                    .append("\" />");
        }

        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getTipoContratto())) {
            // The position found in Fattura.TYPE_CONTRATTO (matched ignoring case) indexes
            // R.array.tipoContratto, so the two arrays must keep the same order. The contract date
            // is appended only when present.
            int i = Utils.findItem(Fattura.TYPE_CONTRATTO, (String item) -> item.equalsIgnoreCase(f.getFtPaData().getRiferimentoContratto().getTipoContratto()));
           final String contratto;
            if (StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getDataContratto())) {
                contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[i];
            } else {
                contratto = mContext.getResources().getStringArray(R.array.tipoContratto)[i] + mContext.getString(R.string.del) + DateController.getInstance(mContext).toCurrentPatternData(f.getFtPaData().getRiferimentoContratto().getDataContratto());
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(contratto).append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("Indentificativo : ").append(f.getFtPaData().getRiferimentoContratto().getIdentificativoContratto())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("Commessa/Convenzione : ").append(f.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCup())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("CUP : ").append(f.getFtPaData().getRiferimentoContratto().getCup())
                    .append("\" />");
        }
        if (!StringUtils.isEmpty(f.getFtPaData().getRiferimentoContratto().getCig())) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("CIG : ").append(f.getFtPaData().getRiferimentoContratto().getCig())
                    .append("\" />");
        }
        // Column heading for the row layout: quantity 6, space, description 26, total 9, VAT id 4,
        // making 46.
        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append("  Q.TA DESCRIZIONE                   TOTAL  CI")
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

        // One map for products, tips and deposits, keyed by VAT id, so each id gets a single
        // summary line that combines all three sources.
        final HashMap<Integer, ItemResocontoIva> resoContoIva = new HashMap<>();
        //---- Stampa riga del venbanTot ----//
        if (!f.isDiretta()) {
            // Printed only when isDiretta() is false: a reference to the originating receipt with
            // its date, number and total less the tobacco payment, laid out 12 + 23 + 11.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-12s", DateController.getInstance(mContext).toCurrentPatternData(venban.getData())))
                    .append(String.format("%-23s", "Sc. num. " + venban.getNumero()))
                    .append(String.format("%11s", Utils.decimalFormat(((venban.getTotale()) - dbHandler.getTotaleTabacchiPagamento(venban)))))
                    .append("\" />");
            //----------------------------------------------------//
        }

        //---- Stampa Righe scontrino ----//
        for (final TreeNode rowTN : MobiposController.raggruppaMovimenti(venbanRows, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
            // Each grouped row is cast to VenbanRow. PVP rows are skipped first, then returns and
            // products excluded with flag 0.
            final VenbanRow r = (VenbanRow) rowTN.getValue();
            if (r.getTipo().equalsIgnoreCase("PVP"))
                continue;
            final long idProduct = MobiposController.getIdProductByRowOnList(rowTN);
            if (!r.getTipo().equalsIgnoreCase("RE") && !dbHandler.getEscludiByProductId(idProduct, 0)) {
                // Discount rows of types SC, SCF and SCC print with no quantity: 6 blanks, space,
                // description 26, space, amount 8, VAT id 4.
                if (r.getTipo().equalsIgnoreCase("SC") || r.getTipo().equalsIgnoreCase("SCF") || r.getTipo().equalsIgnoreCase("SCC")) {
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%6s", " "))
                            .append(" ")
                            .append(String.format("%-26s", Utils.substring(r.getDescrizioneProdottoEcr(), 26)))
                            .append(" ")
                            .append(String.format("%8s", Utils.decimalFormat(r.getTotale())))
                            .append(String.format("%4s", r.getIdIva()))
                            .append("\" />");
                } else {
                    // The description sits inside an XML attribute, so "&" is escaped as "&amp;"
                    // before the text is cut to 26 characters.
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%6s", r.getQtyToPrint()))
                            .append(" ")
                            .append(String.format("%-26s", Utils.substring(Utils.replaceChar(r.getDescrizioneProdottoEcr(), "&", "&amp;"), 26)))
                            .append(String.format("%9s", Utils.decimalFormat(r.getTotale())))
                            .append(String.format("%4s", r.getIdIva()))
                            .append("\" />");
                    // A discount line follows when the list price differs from the discounted
                    // price. It shows quantity times the difference with a minus sign: quantity 2,
                    // price 5.00 and discounted 4.50 print -1.00.
                    if (r.getPrezzo() != r.getPrezzoScontato()) {
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%6s", " "))
                                .append(" ")
                                .append(String.format("%8s", "-" + Utils.decimalFormat((r.getQty() * (r.getPrezzo() - r.getPrezzoScontato())))))
                                .append(String.format("%4s", " "))
                                .append("\" />");
                    }
                }
                // VAT is split as net = total / (rate + 100) * 100 with tax as the remainder, both
                // passed to Precision.round with scale 6. The first row of an id creates the entry
                // and later rows add to it; ids with no rate record are printed but not
                // summarised.
                if (!resoContoIva.containsKey(r.getIdIva())) {
                    final AliquotaIva ai = dbHandler.getAliquotaIvaById(r.getIdIva());
                    if (ai != null) {
                        double imponibile = Precision.round(((r.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((r.getTotale() - imponibile), 6, 4);
                        resoContoIva.put(r.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));

                    }
                } else {
                    ItemResocontoIva ri = resoContoIva.get(r.getIdIva());
                    final AliquotaIva ai = dbHandler.getAliquotaIvaById(r.getIdIva());
                    if (ai != null) {
                        double imponibile = Precision.round(((r.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((r.getTotale() - imponibile), 6, 4);
                        ri.setImponibile(ri.getImponibile() + imponibile);
                        ri.setIva(ri.getIva() + iva);
                        resoContoIva.put(r.getIdIva(), ri);
                    }
                }
            }
        }
        //-------------------------------//

        //----------------------------------------------------//
        //-------        Eventuale manche                    -//
        //----------------------------------------------------//

        final List<VenbanExtraPrint> manceVenbani = dbHandler.getExtraManceByVenbanId(venban.getId());
        // Each tip prints as quantity 1 with the R.string.mancia label (its "&" escaped) and the
        // tip's VAT id, then joins the VAT summary.
        for (VenbanExtraPrint vep : manceVenbani) {
            final AliquotaIva ai = dbHandler.getAliquotaIvaById(vep.getIdIva());
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%6s", 1))
                    .append(" ")
                    .append(String.format("%-26s", Utils.substring((Utils.replaceChar(mContext.getString(R.string.mancia), "&", "&amp;")), 26)))
                    .append(String.format("%9s", Utils.decimalFormat(vep.getTotale())))
                    .append(String.format("%4s", vep.getIdIva()))
                    .append("\" />");
            // When ai is null the else branch runs, but its inner ai check skips the update, so a
            // tip with an unknown rate is printed but not summarised.
            if (ai != null && !resoContoIva.containsKey(ai.getId())) {
                if (ai != null) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    resoContoIva.put(vep.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));

                }
            } else {
                ItemResocontoIva ri = resoContoIva.get(vep.getIdIva());
                if (ai != null) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    ri.setImponibile(ri.getImponibile() + imponibile);
                    ri.setIva(ri.getIva() + iva);
                    resoContoIva.put(vep.getIdIva(), ri);
                }
            }
        }
        //----------------------------------------------------//
        //----------------------------------------------------//


        //----------------------------------------------------//
        //-------        Eventuale acconto transazione       -//
        //----------------------------------------------------//

        final List<VenbanExtraPrint> accontiVenbani = dbHandler.getExtraAccontoByVenbanId(venban.getId());
        // A deposit prints, and enters the summary, only when its VAT rate record exists;
        // otherwise it is left out entirely.
        for (VenbanExtraPrint vep : accontiVenbani) {
            final AliquotaIva ai = dbHandler.getAliquotaIvaById(vep.getIdIva());
            if (ai != null) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%6s", " "))
                        .append(" ")
                        .append(String.format("%-26s", Utils.substring(mContext.getString(R.string.acconto), 26)))
                        .append(" ")
                        .append(String.format("%8s", Utils.decimalFormat(vep.getTotale())))
                        .append(String.format("%4s", ai.getId()))
                        .append("\" />");
                // The presence test uses ai.getId() while the put uses vep.getIdIva(); both are
                // expected to name the same rate.
                if (!resoContoIva.containsKey(ai.getId())) {
                    double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                    double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                    resoContoIva.put(vep.getIdIva(), new ItemResocontoIva(imponibile, iva, ai.getDescrizione()));
                } else {
                    ItemResocontoIva ri = resoContoIva.get(vep.getIdIva());
                    if (ri != null) {
                        double imponibile = Precision.round(((vep.getTotale() / (ai.getAliquota() + 100)) * 100), 6, 4);
                        double iva = Precision.round((vep.getTotale() - imponibile), 6, 4);
                        ri.setImponibile(ri.getImponibile() + imponibile);
                        ri.setIva(ri.getIva() + iva);
                        resoContoIva.put(vep.getIdIva(), ri);
                    }
                }
            }
        }
        //----------------------------------------------------//
        //----------------------------------------------------//


        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append(" CI  DESCRIZIONE           IMPONIBILE      IVA")
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        // Totals are summed from the map, so they include products, tips and deposits alike.
        double totImp = 0;
        double totIva = 0;

        for (HashMap.Entry<Integer, ItemResocontoIva> ivaItemMap : resoContoIva.entrySet()) {
            ItemResocontoIva ivaItem = ivaItemMap.getValue();
            totImp += ivaItem.getImponibile();
            totIva += ivaItem.getIva();
            // Summary line: VAT id in 3, two spaces, description cut to 22, net 10, tax 9, making
            // 46. Order follows HashMap iteration, which is not defined.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%3s", ivaItemMap.getKey()))
                    .append("  ")
                    .append(String.format("%-22s", Utils.substring(ivaItem.getDescrizioneIva(), 22)))
                    .append(String.format("%10s", Utils.decimalFormat(ivaItem.getImponibile())))
                    .append(String.format("%9s", Utils.decimalFormat(ivaItem.getIva())))
                    .append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");

        //Split payment
        if (f.isSplitPayment()) {
            // Split-payment notice, centered, printed between the VAT table and the totals.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("IVA VERSATA DAL COMMITTENTE AI", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENSI ART. 17-ter DPR 633~72", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        }

        // Totals are label plus a 10-wide amount, right-aligned in 46 and printed in font 2; the
        // invoice total is net plus tax.
        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL IMPONIBILE: " + String.format("%10s", Utils.decimalFormat(totImp))))
                .append("\" />");

        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL IVA: " + String.format("%10s", Utils.decimalFormat(totIva))))
                .append("\" />");

        sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                .append(String.format("%46s", "TOTAL FATTURA EURO: " + String.format("%10s", Utils.decimalFormat(totImp + totIva))))
                .append("\" />");

        //Split payment
        if (f.isSplitPayment()) {
            // With split payment the tax is shown as reversed and the amount to pay equals the
            // net, e.g. net 200 and tax 44 give TOTAL A PAGARE 200.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%46s", "STORNO IVA SPLIT PAYMENT: " + String.format("%10s", Utils.decimalFormat(totIva))))
                    .append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%46s", "TOTAL A PAGARE: " + String.format("%10s", Utils.decimalFormat(totImp))))
                    .append("\" />");
        }


        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        if (f.getPagamentoFTPA() != null) {
            // The payment label and the description print on two separate lines, with the
            // description cut to 46 and left-padded to 46.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PAGAMENTO : \" />")
                    .append("<printNormal operatore=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-46s", Utils.substring(f.getPagamentoFTPA().getDescrizione(), 46)))
                    .append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
        //---------------------------------------------------------//
        //-------       Stampa eventuali note                    --//
        //---------------------------------------------------------//
        if (f.getNote() != null && !f.getNote().isEmpty()) {
            // Notes are split on line feeds, with carriage returns turned into spaces, and cut
            // into 46-character chunks.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("Note fattura", 46)).append("\" />");
            for (String str : f.getNote().trim().split("\n")) {
                for (String row : Splitter.fixedLength(46)
                        .split(str.replace("\r", " ")))
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(row).append("\" />");
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        }
        //---------------------------------------------------------//

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
        // Pro-forma tills print a single notice line; otherwise a fixed block of centered legal
        // text is printed.
        if (pc.getFatturaProforma()) {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SEGUE FATTURA ELETTRONICA", 46)).append("\" />");
        } else {
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("COPIA CARTACEA FATT .ELETTRONICA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GENERATA IN FORMATO XML  (FPR12)", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SECONDO DISP. D.L.127 5~8~2015", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("E SUCCESSIVE MODIFICAZIONI", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("COPIA CARTACEA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SENZA VALIDITA' FISCALE", 46)).append("\" />");
        }

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" /><printNormal operator=\"1\" font=\"1\" data=\"\" /><printNormal operator=\"1\" font=\"1\" data=\"\" />");

        // Footer ids from ao and the cashier passed as global, zero-padded to 4, 4 and 8 digits.
        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                .append("-")
                .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                .append("-")
                .append(String.format("%8s", global.getId()).replace(' ', '0'))
                .append("\" />")
                .append("<printNormal operator=\"1\" font=\"1\" data=\"").append("").append("\" />");

        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");
        sb.append("<endNonFiscal operator=\"1\" /></printerNonFiscal>");
        // The builder is returned to the caller; nothing is sent here.
        return sb;
    }

    /**
     * Stampa del saldo punti disponibili per la FIDELITY CARD associata alla transazione
     *
     * @param fidelity La fidelity associata alla transazione
     */
    public EpsonFP81IIReplyPacketData stampaSaldoPuntiFidelity(Fidelity fidelity) {
        // Prints a standalone slip with a card's points. The first figure is available plus used
        // points, so 80 available and 20 used print 100, then 20, then 80. There is no try/catch,
        // so an exception from resources, the fidelity object or the protocol reaches the caller.
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope" +
                " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body>" +
                "<printerNonFiscal>" +
                "<beginNonFiscal operator=\"1\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString(mContext.getResources().getString(R.string.fid1), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid3) + "  : " + (fidelity.getPuntiDisponibli() + fidelity.getPuntiUsati()) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid2) + "  : " + fidelity.getPuntiUsati() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + mContext.getResources().getString(R.string.fid4) + " : " + fidelity.getPuntiDisponibli() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<endFiscalReceipt operator=\"1\" />" +
                "<endNonFiscal operator=\"1\" />" +
                "</printerNonFiscal>" +
                "</s:Body>" +
                "</s:Envelope>";
        // The printer reply is returned as is.
        return epsonProtocol.sendCommandToPrinter(xmlString);
    }

    /**
     * Static: returns printRecMessage fragments for a receipt built elsewhere, with no envelope.
     * Each line takes the next index from i[0], and i is a one-element array so the caller's
     * counter advances too. Starting at 5 with a venban, six lines use indices 5 to 10 and i[0]
     * ends at 11; without a venban, three lines use 5 to 7.
     */
    public static String stampaSituazionePunti(int tipoMessaggio, Venban venban, CloudOrdini ordine, Fidelity fidelity, int[] i) {
        String xmlBody = "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Situazione Punti\" />";
        xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"2\" message=\"FIDELITY CARD : " + fidelity.getNumCard() + "\" />";
        // Points available after this sale are the stored balance plus points earned minus points
        // spent on this venban: 100 + 10 - 30 = 80. The stored balance itself is printed under the
        // previous-balance label.
        int puntiDisponibili = fidelity.getPuntiDisponibli();
        if (venban != null) {
            int puntiUsati = venban.getVenbanFidelity().getPuntiUsati();
            puntiDisponibili += venban.getVenbanFidelity().getPuntiPresi() - venban.getVenbanFidelity().getPuntiUsati();
            // Points used on ordine are added only to the printed used figure, not to the
            // available points computed above.
            if (ordine != null)
                puntiUsati += ordine.getPuntiUsati();
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Utilizzati: " + puntiUsati + "\" />";
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Guadagnati: " + venban.getVenbanFidelity().getPuntiPresi() + "\" />";
            xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Saldo Precedente: " + fidelity.getPuntiDisponibli() + "\" />";
        }
        xmlBody += "<printRecMessage operator=\"1\" messageType=\"" + tipoMessaggio + "\" index=\"" + i[0]++ + "\" font=\"1\" message=\"Punti Disponibili: " + puntiDisponibili + "\" />";
        return xmlBody;
    }

    /**
     * Stampa dello specifico coupon emesso o riutilizzato.
     *
     * @param regola Regola di generazione del coupon
     */
    public void stampaCoupon(CouponRegolaGenerazione regola) {
        // Prints a coupon: a title, up to five configured header rows with their own alignment,
        // the discount, any minimum spend or card-holder restriction, the validity range, a QR
        // code of regola.getCodice() and the code as text. A percentage discount is cast to int
        // before printing, so 12.7 prints as 12 %. The reply is discarded, so the caller learns
        // nothing about failures.
        String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope" +
                " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<s:Body>" +
                "<printerNonFiscal>" +
                "<beginNonFiscal operator=\"1\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString("COUPON", 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />";

        // Header rows sit in their own try: an exception there, for example from a missing
        // configuration, is printed to the stack trace and the coupon is still printed without the
        // remaining header.
        try {
            boolean verticalSpacing = false;
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow1().getText())) {
                // Each row's text is laid out by StringAlignUtils with width 46 and the alignment
                // returned by CouponsController.getAlignementCoupon for that row.
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow1().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow1().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow2().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow2().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow2().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow3().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow3().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow3().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow4().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow4().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow4().getText()) + "\" />";
                verticalSpacing = true;
            }
            if (!StringUtils.isEmpty(regola.getIntestazioneConfigurazione().getRow5().getText())) {
                StringAlignUtils msu = new StringAlignUtils(46, CouponsController.getAlignementCoupon(regola.getIntestazioneConfigurazione().getRow5().getAlign()));
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + msu.format(regola.getIntestazioneConfigurazione().getRow5().getText()) + "\" />";
                verticalSpacing = true;
            }

            // Two blank lines and a rule separate the header from the body only when at least one
            // header row was printed.
            if (verticalSpacing) {
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"\" />";
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"\" />";
                xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"----------------------------------------------\" />";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // tipo 2: sconto a valore in euro, altrimenti percentuale
        xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Sconto " + (regola.getTipo() == 2 ? Utils.decimalFormat(regola.getValore()) + " euro" : (((int) regola.getValore()) + " %")), 46) + "\" />";

        // The minimum-spend line is printed for any value other than exactly zero.
        if (regola.getSpesaMinimaCoupon() != 0d)
            xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Utilizzabile su spesa minima " + Utils.decimalFormat(regola.getSpesaMinimaCoupon()) + " euro", 46) + "\" />";

        // The loyalty-card-only restriction prints only when isUsaSoloFidelizzati() is true.
        if (regola.isUsaSoloFidelizzati())
            xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Utilizzabile solo con Carta Fedelta", 46) + "\"/>";

        // Both validity dates go through toCurrentPatternData. The QR code and the text line carry
        // the same code value, so the coupon can be read by scanner or by eye.
        xmlString += "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("Valido dal " + DateController.getInstance(mContext).toCurrentPatternData(regola.getFrom()) + " al " + DateController.getInstance(mContext).toCurrentPatternData(regola.getTo()), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString("nei punti vendita aderenti.", 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printBarCode operator=\"1\" qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" codeType=\"QRCODE1\" code=\"" + regola.getCodice() + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"" + Utils.centerString(regola.getCodice(), 46) + "\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                "<endFiscalReceipt operator=\"1\" />" +
                "<endNonFiscal operator=\"1\" />" +
                "</printerNonFiscal>" +
                "</s:Body>" +
                "</s:Envelope>";
        // The reply from sendCommandToPrinter is ignored here.
        this.epsonProtocol.sendCommandToPrinter(xmlString);
    }

    /**
     * Prints a nutrition slip for receipt scNumber of scDate, but only when at least one row has
     * nutritional values; otherwise nothing is sent. Although it declares throws Exception, every
     * exception is caught and logged, so callers never see one.
     */
    public void stampaValoriNutrizionali(ArrayList<VenbanRow> rows, long scNumber, String scDate) throws Exception {
        try {
            // The anyMatch pre-check avoids sending a header-only slip when no row has values.
            if (rows.stream().anyMatch(x -> x.getValoriNutrizionali() != null && !x.getValoriNutrizionali().isEmpty())) {
                StringBuilder xmlString = new StringBuilder();
                xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xmlString.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                xmlString.append("<s:Body>");
                xmlString.append("<printerNonFiscal>");
                xmlString.append("<beginNonFiscal operator=\"1\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("VALORI NUTRIZIONALI", 46)).append("\"/>");
                // scNumber and scDate are printed exactly as passed; scDate is not reformatted.
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("SC NUM " + scNumber + " DEL " + scDate, 46)).append("\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

                for (VenbanRow row : rows) {
                    // Rows with no values, null or empty, are skipped, so only products that carry
                    // data appear.
                    if (row.getValoriNutrizionali() == null || row.getValoriNutrizionali().isEmpty())
                        continue;

                    // Rows with a non-zero menu-section id are printed indented with "   * ", so
                    // items inside a menu stand apart from standalone products. Both forms are cut
                    // and padded to 46.
                    if (row.getIdSezioneMenu() != 0)
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-46s", Utils.substring("   * " + row.getTotaleToPrint() + " x " + row.getDescrizioneProdottoEcr(), 46))).append("\"/>");
                    else
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-46s", Utils.substring(row.getTotaleToPrint() + " x " + row.getDescrizioneProdottoEcr(), 46))).append("\"/>");

                    // Each nutrient prints as description with its unit in 27, a space, and the
                    // value in 12 with the number of decimals given by vn.getDecimali().
                    for (OrdineValoreNutrizionale vn : row.getValoriNutrizionali())
                        xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-27s", vn.getDescrizione() + " (" + vn.getUom() + ")")).append(" ").append(String.format("%12s", Utils.fixedCustomDecimalFormat(vn.getTotale(), vn.getDecimali()))).append("\"/>");

                    // Two blank lines separate one product's block from the next.
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                }

                xmlString.append("<endFiscalReceipt operator=\"1\" />");
                xmlString.append("<endNonFiscal operator=\"1\" />");
                xmlString.append("</printerNonFiscal>");
                xmlString.append("</s:Body>");
                xmlString.append("</s:Envelope>");

                // The reply is ignored; only exceptions are recorded, in the log.
                this.epsonProtocol.sendCommandToPrinter(xmlString.toString());
            }

        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RIEPILOGO GIFT-PREPAGATE - " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Stampa trasferimento credito da carta prepagata a carta prepagata / da gift card a prepagata.
     *
     * @param from     card di partenza da cui sono stati trasferiti i crediti
     * @param to       card di destinazione
     * @param cassiere Cassiere che sta facendo l'operazione
     */
    public EpsonFP81IIReplyPacketData stampaTraferimentoCard(PayedCardBasic from, PayedCardBasic to, Cassiere cassiere) {
        // Prints a credit-transfer slip. The amount shown is from.getSaldoInConto(), and the
        // heading says GIFT CARD when the destination is a GiftCard, PREPAGATA otherwise. Both
        // cards' numbers and holder names follow, then the cashier id padded to 8 digits. On an
        // exception it logs and returns null, unlike the failure replies of most other methods, so
        // callers must handle null.
        try {
            String xmlString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope" +
                    " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<printerNonFiscal>" +
                    "<beginNonFiscal operator=\"1\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"2\" data=\"" + Utils.centerString("TRASFERIMENTO CREDITO  ".concat(to instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46) + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"IMPORTO TRASFERITO EURO : \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + String.format("%-16s", Utils.decimalFormat(from.getSaldoInConto())) + "\"/>" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"DALLA CARD : \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + from.getNumCard() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + from.getNome() + " " + from.getCognome() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"ALLA CARD: \" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + to.getNumCard() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + to.getNome() + " " + to.getCognome() + "\"/>" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"\" />" +

                    "<printNormal operator=\"1\" font=\"1\" data=\"Operatore\" />" +
                    "<printNormal operator=\"1\" font=\"1\" data=\"" + String.format("%8s", cassiere.getId()).replace(' ', '0') + "\"/>" +

                    "<endFiscalReceipt operator=\"1\" />" +
                    "<endNonFiscal operator=\"1\" />" +
                    "</printerNonFiscal>" +
                    "</s:Body>" +
                    "</s:Envelope>";


            // Only a completed send returns a reply; every failure path ends in the null return
            // after the catch.
            return this.epsonProtocol.sendCommandToPrinter(xmlString);
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT TRASFERIMENTO GIFT-PREPAGATE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
        }
        return null;
    }

    /**
     * Stampa talloncino Gift / Emissione card
     *
     * @param card card di cui voglio stampare la ricevuta
     */
    public EpsonFP81IIReplyPacketData stampaTallonsPayedCard(PayedCardBasic card) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        // Prints a card slip whose heading and amount depend on the operation type: issue, top-up
        // or payment summary. It ends with a CODE128 barcode of the card number when allowed, and
        // returns a reply with code -100 after logging any exception.
        try {
            StringBuilder xmlString = new StringBuilder();
            xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlString.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlString.append("<s:Body>");
            xmlString.append("<printerNonFiscal>");
            xmlString.append("<beginNonFiscal operator=\"1\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            // Operation types other than EMISSIONE, RICARICA and PAGAMENTO print no heading; the
            // rest of the slip still prints.
            switch (card.getTypeOperazione()) {
                case EMISSIONE:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RILASCIO ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
                    break;
                case RICARICA:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RICARICA ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
                    break;
                case PAGAMENTO:
                    xmlString.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RIEPILOGO ".concat(card instanceof GiftCard ? "GIFT CARD" : "PREPAGATA"), 46)).append("\" />");
            }

            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"NOMINATIVO : \" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(card.getNome()).append(" ").append(card.getCognome()).append("\" />");
            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            // The expiry date is printed with "/" replaced by "-", only for cards that have one.
            if (card.haveScadenza()) {
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"VALIDA FINO AL : \" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(card.getDataScadenzaStr(mContext).replace("/", "-")).append("\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            // Issue and top-up show getSaldo(). Payment shows getSaldo() minus getSaldoInConto()
            // through Utils.substract, so 50 minus 12.5 prints 37.50 formatted. Label and value
            // are 16 characters each.
            switch (card.getTypeOperazione()) {
                case EMISSIONE:
                case RICARICA:
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-16s", "IMPORTO EUR : ")).append(String.format("%16s", Utils.decimalFormat(card.getSaldo()))).append("\" />");
                    break;
                case PAGAMENTO:
                    xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-16s", "SALDO RESIDUO : ")).append(String.format("%16s", Utils.decimalFormat(Utils.substract(card.getSaldo(), card.getSaldoInConto())))).append("\" />");
            }

            xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            // The barcode is printed for every operation except issue; for issue it needs the
            // profile's isStampaNumCard() flag.
            if (!card.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || card.getProfilo().isStampaNumCard()) {
                // The barcode value is "{A" followed by the card number, with human-readable text
                // enabled by the hRI attributes.
                xmlString.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A").append(card.getNumCard()).append("\" />");
                xmlString.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            xmlString.append("<endFiscalReceipt operator=\"1\" />");
            xmlString.append("<endNonFiscal operator=\"1\" />");
            xmlString.append("</printerNonFiscal>" + "</s:Body>" + "</s:Envelope>");

            return this.epsonProtocol.sendCommandToPrinter(xmlString.toString());
        } catch (Exception e) {
            MainLogger.getInstance(this.mContext).writeLog("ERROR - PRINT RIEPILOGO GIFT-PREPAGATE - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            // Failure reply with empty status and code -100, the code most methods below use.
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints a payment-terminal receipt numeroCopie times, one separate request per copy, and
     * ignores each reply. Zero or a negative count sends nothing.
     */
    public void stampaRicevutaPos(int numeroCopie,
                                  String ricevuta) {
        for (int i = 0; i < numeroCopie; i++) {
            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerNonFiscal>")
                    .append("<beginNonFiscal operator=\"1\" />")
                    .append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            // The receipt is split into blocks on three consecutive line feeds and each block into
            // lines, so "A\nB\n\n\nC" prints A, B and C. The blank lines between blocks are
            // consumed by the split and not printed. Each line passes through Utils.centerString
            // with width 46.
            for (String testHeRow : ricevuta.split("\\n\\n\\n")) {
                String [] rowsHead = testHeRow.split("\\n");
                for (String rigaRicevuta : rowsHead)
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(rigaRicevuta, 46)).append("\" />");
            }
            request.append("<endFiscalReceipt operator=\"1\" />")
                    .append("<endNonFiscal operator=\"1\" />")
                    .append("</printerNonFiscal>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");
            // Each copy is a complete non-fiscal document, so the copies come out as separate
            // slips.
            this.epsonProtocol.sendCommandToPrinter(request.toString());
        }
    }

    /**
     * Prints item.getNumeroCopieFattura() copies of a single-receipt invoice. After each copy it
     * prints the integrated terminal receipts for the paid electronic payments when that feature
     * applies. It returns the reply of the last copy sent, or null when the copy count is below 1.
     */
    public EpsonFP81IIReplyPacketData stampaFattura(ItemInvoicePrintable item,
                                                    Venban venban,
                                                    Cassiere cassiere) {
        try {
            EpsonFP81IIReplyPacketData replyData = null;
            // The copy counter, starting at 1, is passed as copiaCliente, so only the first copy
            // gets the customer-copy banner.
            for (int i = 1 ; i <= item.getNumeroCopieFattura() ; i++) {
                String request = getBodyStampaFattura(item, venban, cassiere, i).toString();
                StringBuilder fullRequest = new StringBuilder();
                fullRequest.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                        .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                        .append("<s:Body>")
                        .append(request)
                        .append("</s:Body>")
                        .append("</s:Envelope>");
                // replyData is overwritten by each copy, so an earlier failed copy is not reported
                // if a later one succeeds.
                replyData = this.epsonProtocol.sendCommandToPrinter(fullRequest.toString());
                // Terminal receipts are printed when either the electronic-payments module is on
                // with a POS configuration on the till, or the drawer configuration has bank-POS
                // enabled, and the item carries paid electronic payments.
                if (((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) ||
                        (pc.getDrawerConfiguration() != null && (pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))) &&
                        item.getElectronicPaymentsPaid() != null) {
                    //Stampiamo la ricevuta del POS INTEGRATO
                    for (Map.Entry<String, ElectronicPaymentStructure> entry : item.getElectronicPaymentsPaid().entrySet()) {
                        ElectronicPaymentStructure ePS = entry.getValue();
                        for (ElectronicPaymentItem ePI : ePS.getElectronicPaymentItems()) {
                            // Only paid items with non-empty receipt text are printed.
                            if (ePI.isPayed() && !StringUtils.isEmpty(ePI.getPaymentPosResult().getRicevuta())) {
                                // The copy count is chosen in order: the fixed payment label
                                // checked first, with its own till flag; then the drawer
                                // configuration's receipt count; then the till's general POS
                                // receipt setting. If none applies it stays 0 and
                                // stampaRicevutaPos prints nothing.
                                int copie = 0;
                                if(entry.getKey().equalsIgnoreCase("SATISPAY(ARG)") && pc.isStampaRicevutaSatisPay())
                                    copie = pc.getCopieRicevuteSatisPay();
                                else if(pc.getDrawerConfiguration() != null && (pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()))
                                    copie = ((PagamicoConfiguration) pc.getDrawerConfiguration()).getRicevutePos();
                                else if(pc.isStampaRicevutaPos())
                                    copie = pc.getCopieRicevutaPos();
                                stampaRicevutaPos(copie, ePI.getPaymentPosResult().getRicevuta());
                            }
                        }
                    }
                }
            }
            // The last copy's reply; a later POS receipt failure does not change it.
            return replyData;
        } catch (Exception e) {
            // Exceptions from getBodyStampaFattura surface here and give a reply with code -100.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }

    /**
     * Sends a void request for a previous receipt as a fiscal printRecMessage inside
     * printerFiscalReceipt. The context argument is used only for logging on failure. A missing or
     * malformed date makes SF20Date or the build throw, which returns code -100.
     */
    public EpsonFP81IIReplyPacketData voidFiscalDocument(Context context,
                                                         Venban venban) {
        try {

            StringBuilder request = new StringBuilder();

            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerFiscalReceipt>")
                    .append("<printRecMessage ")
                    .append(" operator=\"1\"")
                    .append(" messageType=\"4\"")
                    .append(" message=\"");
            // Message layout: "VOID", the Z closure number and the receipt number each zero-padded
            // to 4, the date from DateController.SF20Date, then the matricola. Closure 12 and
            // receipt 5 give "VOID 0012 0005 " before the date.
            request.append("VOID ").
                    append(StringUtils.leftPad(String.valueOf(venban.getzClosure()), 4, "0")).append(" ").  //chiusura z
                    append(StringUtils.leftPad(String.valueOf(venban.getNumero()), 4, "0")).append(" ").     //numero scontrino
                    append(DateController.SF20Date(venban.getData())).append(" ").       //data scontrino
                    append(venban.getMatricola());     //matricola fiscale stampante
            request.append("\"")
                    .append(" font=\"1\"")
                    .append(" index=\"1\"")
                    .append(" />")
                    .append("</printerFiscalReceipt>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");

            // The reply is passed back so the caller can check whether the void was accepted.
            return this.epsonProtocol.sendCommandToPrinter(request.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(context).writeLog("ERROR - VOID DOCUMENT EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }


    /**
     * Reprints a receipt as a non-fiscal copy: heading with the original number and date, grouped
     * rows, tips, deposits, the total net of tobacco, each tender, footer ids, an optional ticket
     * number and an optional CODE128 document barcode. Rows use a 34-character description plus a
     * 12-character amount, making 46.
     */
    public EpsonFP81IIReplyPacketData stampaCopiaScontrino(Cassiere cassiere,
                                                           Venban venban) {
        try {
            StringBuilder request = new StringBuilder();
            request.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<s:Body>")
                    .append("<printerNonFiscal>")
                    .append("<beginNonFiscal operator=\"1\" />")
                    .append("<displayText operator=\"1\" data=\"").append("Stampa copia scontrino in corso...").append("\"/>");
            // Tobacco paid on this receipt is left out of the printed total and taken off one
            // tender line below.
            double tabacchiPagati = dbHandler.getTotaleTabacchiPagamento(venban);   //totale tabacchi pagati

            TreeNode rowsVb = dbHandler.getVenbanRowsBy(venban.getId());

            //RECUPERO I PAGAMENTI PRESI E CALCOLI
            double paga;
            boolean tabacchiPagatiPrinted = false;

            // The stored date is parsed with the international pattern and shown in the current
            // pattern; a ParseException ends in the logged -100 reply.
            Date dateD = DateController.getInternationalPattern().parse(venban.getData());
            request.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString(("COPIA SCONTRINO"), 46))
                    .append("\" />");
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(Utils.centerString(("RIF. NUM. ") + venban.getNumero() + (" DEL ") + DateController.getInstance(mContext).getCurrentPattern().format(dateD), 46))
                    .append("\" />");
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // The free text of the receipt, trimmed and upper-cased with the default locale,
            // prints under the heading when present.
            if(!venban.getScontrinoParlante().trim().isEmpty())
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(venban.getScontrinoParlante().trim().toUpperCase(Locale.getDefault())).append("\" />");

            //STAMPO LE ROW
            for (Object treeItem : MobiposController.raggruppaMovimenti(rowsVb, pv.isRaggruppaVarianti(), dbHandler.getLastListinoByVenban(venban.getId())).toTreeList()) {
                TreeNode node = (TreeNode) treeItem;
                VenbanRow row = (VenbanRow) node.getValue();    //prendiamo la VenbanRow
                // PVP rows are skipped before the exclusion lookup.
                if (row.getTipo().equalsIgnoreCase("PVP"))
                    continue;   //non la consideriamo
                //RECUPERO IL PRODOTTO
                long productId = MobiposController.getIdProductByRowOnList(node); //prodotto associato alla row
                // Products excluded with flag 0 are skipped before the type checks, so excluded
                // returns are dropped as well.
                if (dbHandler.getEscludiByProductId(productId, 0))
                    continue;
                // Returned items print under a RESO heading with their stored total.
                if (row.getTipo().equalsIgnoreCase("RE")) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(("RESO"), 46)).append("\" />");
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                }
                else if(row.getTipo().equalsIgnoreCase("SC") || row.getTipo().equalsIgnoreCase("SCF")){
                    // SC and SCF discount rows print description and amount only. SCC is not
                    // listed here, so it falls to the product branch.
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                }else{
                    // For any quantity other than 1 a line such as "3 X 2.50" is printed first,
                    // passed through Utils.centerString with width 48.
                    if (row.getQty() != 1)
                        request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString((row.getQtyToPrint() + " X ") + Utils.decimalFormat(row.getPrezzo()), 48)).append("\" />");
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", row.getDescrizioneProdottoEcr()))
                            .append(String.format("%12s", Utils.decimalFormat(row.getTotale())))
                            .append("\" />");
                    // A discount line follows when price and discounted price differ: the
                    // percentage from getSconto() and the amount quantity times difference,
                    // negated. 2 x (5.00 - 4.50) prints -1.00.
                    if (row.getPrezzo() != row.getPrezzoScontato()) {
                        request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-34s", ("SCONTO ") + Utils.decimalFormat(row.getSconto()) + " %"))
                                .append(String.format("%12s", "-" + Utils.decimalFormat(row.getQty() * (row.getPrezzo() - row.getPrezzoScontato()))))
                                .append("\" />");
                    }
                }
            }
            //STAMPA MANCE E ACCONTI

            for (VenbanExtraPrint vOB : dbHandler.getExtraManceByVenbanId(venban.getId()))
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.mancia))).append(String.format("%12s", Utils.decimalFormat(vOB.getTotale()))).append("\" />");

            for (VenbanExtraPrint vOB : dbHandler.getExtraAccontoByVenbanId(venban.getId()))
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-34s", mContext.getString(R.string.acconto))).append(String.format("%12s", Utils.decimalFormat(vOB.getTotale()))).append("\" />");

            // TOT. EURO is the receipt total minus tobacco paid, in font 2.
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            //--PRINT TOT EURO--
            request.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-34s", "TOT. EURO"))
                    .append(String.format("%12s", Utils.decimalFormat(venban.getTotale() - tabacchiPagati)))
                    .append("\" />");
            //--PRINT PAYMENT AND MERCHANDISE--
            if ((paga = venban.getPaga1()) > 0) {
                // Tobacco is taken off the first tender that exceeds it, once. With 10 of tobacco,
                // CONTANTI of 50 prints as 40 and later tenders print in full. When no tender
                // exceeds the tobacco amount, none is reduced. This first tender needs no flag
                // check because nothing has been reduced yet.
                if (paga > tabacchiPagati && tabacchiPagati != 0) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CONTANTI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CONTANTI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga2()) > 0) {
                // Later tenders are reduced only when no earlier line took the tobacco amount, as
                // the tabacchiPagatiPrinted flag records.
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CARTE"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CARTE"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga3()) > 0) {
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "ASSEGNI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "ASSEGNI"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }
            if ((paga = venban.getPaga4()) > 0) {
                if (paga > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CREDITO"))
                            .append(String.format("%12s", Utils.decimalFormat(paga - tabacchiPagati)))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-34s", "CREDITO"))
                            .append(String.format("%12s", Utils.decimalFormat(paga)))
                            .append("\" />");
            }

            // Custom payment forms follow the same once-only rule; the reduced amount is rounded
            // to 2 places before formatting.
            for (VenbanPayment payment : venban.getPagamentiPersonalizzati()) {
                if (payment.getImportoStampa() > tabacchiPagati && tabacchiPagati != 0 && !tabacchiPagatiPrinted) {
                    request.append("<printNormal operator=\"1\" data=\"")
                            .append(String.format("%-34s", payment.getFormaPagamento()))
                            .append(String.format("%12s", Utils.decimalFormat(Precision.round(Utils.substract(payment.getImportoStampa(), tabacchiPagati), 2, BigDecimal.ROUND_HALF_UP))))
                            .append("\" />");
                    tabacchiPagatiPrinted = true;
                } else
                    request.append("<printNormal operator=\"1\" data=\"")
                            .append(String.format("%-34s", payment.getFormaPagamento()))
                            .append(String.format("%12s", Utils.decimalFormat(payment.getImportoStampa())))
                            .append("\" />");
            }

            request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />")
                   .append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />")
                   .append("<printNormal operator=\"1\" font=\"1\" data=\"")
                   .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                   .append("-")
                   .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                   .append("-")
                   .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                   .append("\" />");

            // The ticket number prints only when it is set and the till enables ticket printing.
            if (venban.getNumeroTicket() != 0 && pc.getStampaNumeroTicket()) {
                request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                request.append("<printNormal operator=\"1\" font=\"2\" data=\"* TICKET NUMERO: ").append(venban.getNumeroTicket()).append(" *\" />");
            }

            //STAMPA CODICE BARRE SOLO SE ABILITATA
            request.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");       //DEVE STAMPARE UNA RIGA BIANCA
            // The barcode is "{A" followed by the store id padded to 3, the till id padded to 4,
            // and the venban id padded to 9. Store 3, till 12 and id 4567 give {A0030012000004567.
            if (pc.getStampaBarcodeDocumentoCommerciale())
                request.append("<printBarCode")
                        .append(" operator=\"1\"")
                        .append(" position=\"80\"")
                        .append(" width=\"2\"")
                        .append(" height=\"66\"")
                        .append(" hRIPosition=\"1\"")
                        .append(" hRIFont=\"B\"")
                        .append(" codeType=\"CODE128\"")
                        .append(" code=\"{A")
                        .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                        .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                        .append(StringUtils.leftPad(String.valueOf(venban.getId()), 9, "0"))
                        .append("\" />");

            request.append("<endNonFiscal operator=\"1\" />")
                    .append("</printerNonFiscal>")
                    .append("</s:Body>")
                    .append("</s:Envelope>");

            // The reply is returned as is; exceptions give code -100.
            return this.epsonProtocol.sendCommandToPrinter(request.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false,"",-100, "", 0);
        }
    }

    /**
     * Stampa della cortesia
     *
     * @param cassiere
     *              Cassiere
     * @param v
     *              Testata movimento
     */
    public EpsonFP81IIReplyPacketData stampaCortesiaScontrino(Cassiere cassiere, Venban v) {
        // Prints a courtesy slip without prices: heading with the original number and date, then
        // "quantity X description" for each billable product, then footer ids, a closing message
        // and the optional document barcode.
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa scontrino cortesia in corso...\"/>");

            // Rows are loaded through the three-argument getVenbanRowsBy, unlike the one-argument
            // form used by the copy and invoice methods.
            TreeNode root = dbHandler.getVenbanRowsBy(v.getId(), 0L, false);

            // The original date is parsed from the international pattern; a ParseException gives
            // the -100 reply.
            Date dateScontrino = DateController.getInternationalPattern().parse(v.getData());
            sb.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("SCONTRINO CORTESIA", 46)).append("\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RIF. NUM. " + v.getNumero() + " DEL " + DateController.getInstance(mContext).getCurrentPattern().format(dateScontrino), 48)).append("\"/>");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Grouping here passes the fixed value 2 as the third argument, where the other
            // methods pass getLastListinoByVenban.
            ArrayList<TreeNode> list = MobiposController.raggruppaMovimenti(root, pv.isRaggruppaVarianti(), 2).toTreeList();

            for (TreeNode node : list) {
                VenbanRow current = (VenbanRow) node.getValue();
                //PREZZO PARAMETRO
                if (current.getTipo().equalsIgnoreCase("PVP"))
                    continue;

                long idArticolo = MobiposController.getIdProductByRowOnList(node);
                //CORPO PRODOTTO
                if (!current.getTipo().equalsIgnoreCase("RE") && current.getPrezzo() > 0 && !dbHandler.getEscludiByProductId(idArticolo, 0)) {
                    // Quantity is cast to int and padded to 3, so 2.5 prints as 2. The description
                    // is padded to 48, so a line can reach 54 characters.
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-3s", (int) current.getQty())).append(" X ").append(String.format("%-48s", (current.getDescrizioneProdottoEcr()))).append("\" />");
                }
            }
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            //PIEDE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            //STAMPA PV PC CASSIERE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            //GRAZIE E ARRIVEDERCI
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("GRAZIE E ARRIVEDERCI", 46)).append("\" />");

            //STAMPA BARCODE
            if (pc.getStampaBarcodeDocumentoCommerciale()) {
                // Same barcode layout as the receipt copy: store 3 digits, till 4 digits, venban
                // id 9 digits after "{A".
                sb.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" code=\"{A")
                        .append(String.format("%3s", ao.getIdPuntoVendita()).replace(' ', '0'))
                        .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                        .append(StringUtils.leftPad(String.valueOf(v.getId()), 9, "0"))
                        .append("\" />");
            }

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");
            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Stampa dei codici per l'eliminacode
     *
     * @param listEca
     *              Elenco di eliminacode
     */
    public EpsonFP81IIReplyPacketData printTallonCode(ArrayList<EliminaCode> listEca) {
        // Prints queue-number tickets for the given codes. The body is printed only when
        // EliminaCodeController.updatePreparazioneCode succeeds; otherwise the request carries
        // just the begin and end markers and the display lines.
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");

            ///Inizio stampa
            if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(listEca)) {
                //Corpo
                sb.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");

                // Header text from the till is printed line by line. A null, empty or literal
                // "null" value is treated as absent, and "EURO" and "TOTALE" are shortened to
                // "EUR" and "TOTAL" before Utils.fixString and centering.
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    String[] top = pc.getHeaderEliminaCode().split("\\n");
                    for (String s1 : top)
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s1.replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }

                // With exactly one code holding one preparation entry, and a single preparation
                // point in the database, only the number is printed. Otherwise each entry prints
                // as its description cut to 35, " : ", and its number.
                if (listEca.size() == 1 && listEca.get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(String.valueOf(listEca.get(0).getPreparazioneCodes().get(0).getNumerazione()), 46)).append("\" />");
                } else {
                    for (EliminaCode e : listEca) {
                        // Inside this loop the variable pc is a PreparazioneCode and shadows the
                        // till field; the field is used again after the loop.
                        for (PreparazioneCode pc : e.getPreparazioneCodes())
                            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(pc.getDescrizione().trim(), 35)).append(" : ").append(pc.getNumerazione()).append("\" />");
                    }
                }

                // The closing text follows the same null, empty and "null" rules and abbreviations
                // as the header, with each line trimmed first.
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    sb.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                    String[] top = pc.getTestoEliminaCode().split("\\n");
                    for (String s1 : top)
                        sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s1.trim().replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }

                sb.append("<printNormal operator=\"1\"  font=\"2\" data=\"\" />");
            }

            //SPINGI 3 RIGHE
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            // The three displayText elements go to the display, not the paper.
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");

            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints a delivery list grouped by rider for the date range in filter. Each order gets a
     * number-and-description line and a payment line with cash, change and total, and each rider
     * gets a totals line. It ends with footer ids.
     */
    public EpsonFP81IIReplyPacketData printAsportoForRider(ArrayList<Asporto> asportoList, Cassiere cassiere, FilterAsporto filter) {
        try {
            StringBuilder sb = new StringBuilder();

            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<s:Body>");
            sb.append("<printerNonFiscal>");
            sb.append("<beginNonFiscal operator=\"1\" />");
            sb.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");

            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, Utils.centerString("Elenco consegna a domicilio per rider", 46)));
            // The same start and end gives a single "DEL" date; otherwise a "DAL ... AL ..."
            // range, with the end date formatted by toCurrentPattern.
            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA())) {
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2,
                        Utils.centerString("DEL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa()), 46)));
            } else {
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2,
                        Utils.centerString("DAL " + DateController.getInstance(mContext).toCurrentPatternData(filter.getConsegnatoDa())
                                + " AL " + DateController.getInstance(mContext).toCurrentPattern(filter.getConsegnatoA()), 46)));
            }
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, ""));

            // Rider descriptions in first-seen order; distinct compares exactly, including letter
            // case.
            ArrayList<String> riderList = asportoList.stream()
                    .map(Asporto::getDescRider)
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));

            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, "NUMERO   DESCRIZIONE"));
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, String.format("%17s", "CONTANTI") + String.format("%14s", "RESTO") + String.format("%15s", "TOTAL")));
            for (String s : riderList) {
                // Orders are matched to a rider ignoring letter case.
                ArrayList<Asporto> riderAsportoList = asportoList.stream().filter(a -> a.getDescRider().equalsIgnoreCase(s)).collect(Collectors.toCollection(ArrayList::new));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 2, s));
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                double totalPagatoCon = 0;
                double totalRestoConseganto = 0;
                double totalTotale = 0;
                for (Asporto a : riderAsportoList) {
                    totalPagatoCon += a.getPagatoCon();
                    totalRestoConseganto += a.getRestoCosegnato();
                    totalTotale += a.getTotale();
                    // Order number after "#", padded to 9, then the printable description.
                    sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, String.format("%-9s", "#" + a.getNumero()) + a.getDescrizionePrint()));
                    // Payment code 3, cash 14, change 14, total 15, making 46. POS payments leave
                    // cash and change blank.
                    sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1,
                            String.format("%-3s", a.getTipoPagamentoPrint())
                                    + String.format("%14s", (a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getPagatoCon())))
                                    + String.format("%14s", (a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getRestoCosegnato())))
                                    + String.format("%15s", Utils.decimalFormat(a.getTotale())))
                    );
                }
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));
                // Per-rider totals add cash, change and total over all that rider's orders, laid
                // out 16 + 14 + 16.
                sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1,
                        String.format("%16s", Utils.decimalFormat(totalPagatoCon))
                                + String.format("%14s", Utils.decimalFormat(totalRestoConseganto))
                                + String.format("%16s", Utils.decimalFormat(totalTotale)))
                );
            }
            sb.append(String.format("<printNormal operator=\"1\" font=\"%d\" data=\"%s\" />", 1, breakLine()));

            //SPINGI 1 RIGA
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //STAMPA PV PC CASSIERE
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0')).append("\" />");

            //SPINGI 1 RIGA
            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            //COMANDO ESECUZIONE
            sb.append("<endNonFiscal operator=\"1\" />");

            sb.append("</printerNonFiscal>");
            sb.append("</s:Body>");
            sb.append("</s:Envelope>");

            return epsonProtocol.sendCommandToPrinter(sb.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT ELENCO DOMICILIO EPSON FP81II - " + e.getMessage() + " " + Arrays.toString(e.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints a pre-bill for a table, counter or take-away order. After the header and order
     * details come the rows, extras, cover and service charges, an optional per-person share, the
     * total, footer lines, queue codes, an optional QR code and the operator ids. It returns a
     * success reply without printing when every product in the rows is excluded.
     */
    public EpsonFP81IIReplyPacketData stampaPreconto(ItemPrecontoStampa precontoStampa) {
        StringBuilder t = new StringBuilder();
        try {
            // Distinct product ids of sale rows are checked with contaisNotEsclusi(ids, 1). If
            // none is printable, a success reply with code 0 is returned and nothing is sent.
            List<Long> listId = precontoStampa.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList());
            //conto se c'è almeno una riga che deve essere stampata
            if (!dbHandler.contaisNotEsclusi(new ArrayList<>(listId), 1))
                return new EpsonFP81IIReplyPacketData(true, "", 0, "", 0);
            t.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            t.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            t.append("<s:Body>");
            t.append("<printerNonFiscal>");
            t.append("<beginNonFiscal operator=\"1\" />");

            t.append("<displayText operator=\"1\" data=\"Stampa preconto in corso...\"/>");
            // Header type 3 supplies two title lines (inte1, inte2) and the pie lines printed
            // after the total.
            Intestazione intestazione = dbHandler.getIntestazione(pc.getId(), 3);
            if (intestazione != null) {
                if (!intestazione.getInte1().trim().isEmpty())
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getInte1().trim(), 46)).append("\" />");
                if (!intestazione.getInte2().trim().isEmpty()) {
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(intestazione.getInte2().trim(), 46)).append("\" />");
                }
            }
            // The location block needs both table and room; without them the pre-bill has no
            // location lines.
            if (precontoStampa.getTavolo() != null && precontoStampa.getSala() != null) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                // Table and room ids both 0 mean the counter, printed with the R.string.banco
                // label.
                if (precontoStampa.getTavolo().getId() == 0 && precontoStampa.getSala().getId() == 0) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.banco)).append("\" />");
                } else if (precontoStampa.getSala().getId() == 0 && precontoStampa.getTavolo() instanceof Asporto) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(getString(R.string.prDatiAsporto)).append(((Asporto) precontoStampa.getTavolo()).getNumero()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.customerUpper)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(mContext.getString(R.string.typeConsegnaUpper)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getTipoDesc(mContext)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.prDataDelivery)).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getDataOraConsegnaCurrent(mContext)).append("\" />");
                    // The phone line needs a customer record with a non-empty phone.
                    Cliente c = dbHandler.getClienteById(((Asporto) precontoStampa.getTavolo()).getIdClienteAsporto());
                    if (c != null && !c.getPhone().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.phone)).append("\" />");
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(c.getPhone()).append("\" />");
                    }
                    if (!((Asporto) precontoStampa.getTavolo()).getIndirizzo().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.adress)).append("\" />");
                        // The address goes through stampaNote, so it is cut into 44-character
                        // lines, each indented by two spaces.
                        t.append(stampaNote(((Asporto) precontoStampa.getTavolo()).getIndirizzo()));
                    }
                    // Rider, payment and change lines only for the DOMICILIO delivery type; the
                    // rider line needs a name and the change line a positive amount.
                    if (((Asporto) precontoStampa.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                        if (!((Asporto) precontoStampa.getTavolo()).getDescRider().isEmpty()) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.rider)).append("\" />");
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getDescRider()).append("\" />");
                        }
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.payment)).append("\" />");
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(((Asporto) precontoStampa.getTavolo()).getTipoPagamentoPrint(mContext)).append("\" />");
                        if (((Asporto) precontoStampa.getTavolo()).getRestoCosegnato() > 0) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append(getString(R.string.restoConsegnato)).append("\" />");
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(Utils.decimalFormat(((Asporto) precontoStampa.getTavolo()).getRestoCosegnato())).append("\" />");
                        }
                    }
                    if (!((Asporto) precontoStampa.getTavolo()).getNote().isEmpty()) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"- ").append("Note").append("\" />");
                        t.append(stampaNote(((Asporto) precontoStampa.getTavolo()).getNote()));
                    }
                } else if (precontoStampa.getTavolo().getId() == -100) {
                    // Table id -100 prints the delivery label followed by the description.
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.prPrintDelivery)).append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                } else {
                    // A regular table prints table and room; the bill line is added only when the
                    // table has more than one bill.
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.table)).append(" : ").append(precontoStampa.getTavolo().getDescrizionePrint()).append("\" />");
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.sala)).append(" : ").append(precontoStampa.getSala().getDescrizione()).append("\" />");
                    if (precontoStampa.getTavolo().getnConto() > 1)
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(getString(R.string.cc)).append(" : ").append(precontoStampa.getTavolo().getDescrizioneConto()).append("\" />");
                }
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            // The ticket number is printed here only when no queue codes come with the pre-bill;
            // with codes, those are printed further down instead.
            if (precontoStampa.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (precontoStampa.getEliminaCodes() == null || precontoStampa.getEliminaCodes().isEmpty())) {
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"TICKET NUMERO : ").append(precontoStampa.getNumeroTicket()).append("\" />");
            }
            if (precontoStampa.havePrintConto()) {
                // The selected bill's description is looked up by number and cut to 30.
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(mContext.getResources().getString(R.string.p_03)).append(Utils.substring(dbHandler.getContoById(precontoStampa.getnConto()).getDescrizione(), 30)).append("\" />");
            }
            t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("Operatore").append(" : ").append(Utils.substring(precontoStampa.getOperatore().getNominativo(), 30)).append("\" />");
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // totale is what prints as TOTAL: non-excluded rows other than C, plus extras and any
            // automatic service. preconto adds every row except PVP, excluded ones included, and
            // feeds the service percentage and the QR code.
            double totale = 0;
            double preconto = 0;
            double coperto = 0, servizio = 0;
            //CICLO E STAMPO LE RIGHE IN COMANDA
            for (TreeNode v : precontoStampa.getVenbanRows().toTreeList()) {
                RigaVenditaAbstract rvs = (RigaVenditaAbstract) v.getValue();
                if (rvs.getTipo().equalsIgnoreCase("PVP")) continue;
                long idProdotto = MobiposController.getIdProductByRowOnList(v);
                //E' ESCLUSO DALLA STAMPA ?
                boolean isExcluded = dbHandler.getEscludiByProductId(idProdotto, 1);
                // C rows never print or count in totale. O rows add to the cover charge and SRV
                // rows to the service charge, to be printed once after the item lines.
                if (!isExcluded && !rvs.getTipo().equalsIgnoreCase("C")) {
                    if (rvs.getTipo().equalsIgnoreCase("O")) {
                        coperto += rvs.getTotale();
                    } else if (rvs.getTipo().equalsIgnoreCase("SRV")) {
                        servizio += rvs.getTotale();
                    } else if (rvs.getTipo().equalsIgnoreCase("RE")) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString("RESO", 46)).append("\" />");
                        // Each row is a 33-character left-aligned description, a space, and a
                        // 12-character right-aligned amount, giving 46 characters. "&" is written
                        // as "&amp;" because the text is placed inside an XML attribute.
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(rvs.getTotale()))).
                                append("\" />");
                    } else if (rvs.getTipo().equalsIgnoreCase("SC") ||
                            rvs.getTipo().equalsIgnoreCase("SCF")) {
                        //ESEGUO UN DISPLAY VUOTO PRIMA DELLA RIGA DI SCONTO
                        t.append("<displayText operator=\"1\" data=\"\"/>");
                        // SC and SCF discounts print with an empty displayText before them and
                        // their stored total, without escaping.
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.substring(rvs.getDescrizioneProdottoEcr(), 33))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(rvs.getTotale()))).
                                append("\" />");
                    } else if (rvs.getTipo().equalsIgnoreCase("MR")) {
                        // MR rows print with a "* " prefix and quantity times price rounded to 2
                        // places, rather than the stored total.
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", "* " + Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rvs.getQty() * rvs.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP)))).
                                append("\" />");
                    } else {
                        // For quantities other than 1 a "quantity x price" line precedes the item
                        // line.
                        if (rvs.getQty() != 1) {
                            //STAMPO LA QTA'
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(rvs.getQtyToPrint()).append(" x ").append(Utils.decimalFormat(rvs.getPrezzo())).append("\" />");
                        }
                        //STAMPO LA RIGA
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                append(String.format("%-33s", Utils.replaceChar(Utils.substring(rvs.getDescrizioneProdottoEcr(), 33), "&", "&amp;"))).
                                append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rvs.getQty() * rvs.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP)))).
                                append("\" />");
                        //STAMPO LO SCONTO SE ESISTE
                        if (rvs.getPrezzo() != rvs.getPrezzoScontato()) {
                            // Discount line: the percentage, and quantity times (price -
                            // discounted price) with a minus sign, rounded to 2 places. 3 x (4.00
                            // - 3.60) prints -1.20.
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                                    append(String.format("%-33s", "SCONTO " + Utils.decimalFormat(rvs.getSconto()) + " %")).
                                    append(" ").append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(Utils.substract(rvs.getPrezzo(), rvs.getPrezzoScontato()) * rvs.getQty(), 2, BigDecimal.ROUND_HALF_UP)))).
                                    append("\" />");
                        }
                    }
                    // totale adds the stored row total, while the printed amount for normal and MR
                    // rows is recomputed from quantity and price.
                    totale += rvs.getTotale();
                }
                // Every row except PVP reaches this line, so excluded and C rows still count in
                // preconto.
                preconto += rvs.getTotale();
            }
            // Tips and deposits are read only for a completed venban, and they add to both totals.
            if (precontoStampa.getVenban() != null && precontoStampa.getVenban().getCompleted()) {
                //ESTRAGGO LE MANCE
                List<VenbanExtraPrint> manceSave = dbHandler.getExtraManceByVenbanId(precontoStampa.getVenban().getId());
                for (VenbanExtraPrint v : manceSave) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-33s", Utils.replaceChar(Utils.substring(mContext.getString(R.string.mancia), 33), "&", "&amp;"))).
                            append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(v.getTotale(), 2, BigDecimal.ROUND_HALF_UP)))).
                            append("\" />");
                    totale += v.getTotale();
                    preconto += v.getTotale();
                }
                //ESTRAGGO L'ACCONTO
                List<VenbanExtraPrint> acontiSave = dbHandler.getExtraAccontoByVenbanId(precontoStampa.getVenban().getId());
                for (VenbanExtraPrint v : acontiSave) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-33s", Utils.substring(mContext.getString(R.string.acconto), 33))).
                            append(" ").append(String.format("%12s", Utils.decimalFormat(v.getTotale()))).
                            append("\" />");
                    totale += v.getTotale();
                    preconto += v.getTotale();
                }
            }
            //STAMPO IL TOTALE DEL COPERTO
            if (coperto != 0) {
                // The cover charge collected from O rows prints as one line when non-zero.
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                        append(String.format("%-33s", "COPERTO ")).
                        append(" ").append(String.format("%12s", Utils.decimalFormat(coperto))).
                        append("\" />");
            }
            //STAMPO IL TOTALE DEL SERVIZIO
            if (servizio == 0 && precontoStampa.getSala() != null && precontoStampa.getSala().isServizioAutomatico()) {
                // With no service rows and automatic service on the room, service is the
                // percentage of preconto rounded to 2 places: 10 % of 45.00 gives 4.50. It is
                // added to totale only.
                servizio = Precision.round(precontoStampa.getSala().getServizioPerc() * preconto / 100, 2, BigDecimal.ROUND_HALF_UP);
                totale += servizio;
            }
            // The service line prints for service collected from rows or computed just above.
            if (servizio != 0) {
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                        append(String.format("%-33s", "SERVIZIO ")).
                        append(" ").append(String.format("%12s", Utils.decimalFormat(servizio))).
                        append("\" />");
            }
            //STAMPO IL TOTALE A PERSONA
            if (pc.getContoRomana() && precontoStampa.getNumeroContiRomana() > 1) {
                // With split-bill enabled and more than one person, the share is totale divided by
                // the count, for example 60.00 / 4 = 15.00; it is formatted but not rounded first.
                double iconto = totale / precontoStampa.getNumeroContiRomana();
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"Tot. a Persona: ").
                        append(Utils.decimalFormat(iconto)).append(" Euro\"/>");
            }
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // TOTAL is label 36 plus amount 10, in font 2.
            t.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(String.format("%-36s", "TOTAL")).append(String.format("%10s", Utils.decimalFormat(totale))).append("\" />");
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            //AGGIUNGO IL PIE SE ESISTE
            if (intestazione != null && intestazione.getPie1() != null) {
                // Footer lines print only when their text is non-empty and their behaviour is 0;
                // the pie2 to pie5 getters are called without a null check.
                if (!intestazione.getPie1().getPie().trim().isEmpty()) {
                    if (intestazione.getPie1().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie1().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie2().getPie().trim().isEmpty()) {
                    if (intestazione.getPie2().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie2().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie3().getPie().trim().isEmpty()) {
                    if (intestazione.getPie3().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie3().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie4().getPie().trim().isEmpty()) {
                    if (intestazione.getPie4().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie4().getPie().trim(), 46)).append("\" />");
                    }
                }
                if (!intestazione.getPie5().getPie().trim().isEmpty()) {
                    if (intestazione.getPie5().getBehaviour() == 0) {
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(intestazione.getPie5().getPie().trim(), 46)).append("\" />");
                    }
                }
            }
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            //STAMPO I CODICI DELL'ELIMINACODE
            if (precontoStampa.getEliminaCodes() != null && !precontoStampa.getEliminaCodes().isEmpty() && EliminaCodeController.getInstace(mContext).updatePreparazioneCode(precontoStampa.getEliminaCodes())) {
                // Reached only when codes exist and updatePreparazioneCode returned true; the
                // update runs as part of the condition, so it is skipped when the list is empty.
                // Layout rules match printTallonCode.
                t.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                    for (String s : pc.getHeaderEliminaCode().split("\\n"))
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s.replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }
                if (precontoStampa.getEliminaCodes().size() == 1 && precontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                    t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(String.valueOf((precontoStampa.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione())), 46)).append("\" />");
                } else {
                    for (EliminaCode c : precontoStampa.getEliminaCodes()) {
                        for (PreparazioneCode p : c.getPreparazioneCodes()) {
                            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(p.getDescrizione().trim(), 35)).append(" : ").append(p.getNumerazione()).append("\" />");
                        }
                    }
                }
                if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                    t.append("<printNormal operator=\"1\" font=\"2\" data=\"\" />");
                    for (String s : pc.getTestoEliminaCode().split("\\n"))
                        t.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(Utils.fixString(s.trim().replace("EURO", "EUR").replace("TOTALE", "TOTAL")), 46)).append("\" />");
                }
                t.append("<printNormal operator=\"1\"  font=\"2\" data=\"\" />");
            }
            //AGGIUNGO IL BARCODE AL PRECONTO
            if ((precontoStampa.getTavolo() == null || (precontoStampa.getTavolo().getIdSala() == 0 && precontoStampa.getTavolo().getId() == 0)) && pc.getFunzionePreconto() == 2) {
                // The QR code is added when there is no table, or the table is the counter (room
                // 0, id 0), and getFunzionePreconto() is 2. Its value comes from
                // generateBarcodeByPreconto with the bill number, the row count and preconto.
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                t.append("<printBarCode operator=\"1\" qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" codeType=\"QRCODE1\" code=\"").append(MobiposController.generateBarcodeByPreconto(precontoStampa.getnConto(), precontoStampa.getVenbanRows().getSize(), preconto)).append("\" />");
                t.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            t.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                    append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").
                    append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").
                    append(String.format("%8s", precontoStampa.getOperatore().getId()).replace(' ', '0')).
                    append("\" />");
            t.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            t.append("<endNonFiscal operator=\"1\" />");
            t.append("</printerNonFiscal>");
            t.append("</s:Body>");
            t.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(t.toString());
        } catch (Exception ex) {
            // Exceptions are logged and fall through to the -100 reply after the catch.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT PRECONTO EPSON FP81II - " + ex.getMessage() + " " + Arrays.toString(ex.getStackTrace()));
        }
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

    /**
     * Delegates to the protocol's rtMode() and returns its text unchanged.
     */
    public String GetRTMode() {
        return epsonProtocol.rtMode();
    }

    /**
     * Delegates to the protocol for the printer's serial number.
     */
    public String GetMatricola() {
        return epsonProtocol.getMatricola();
    }

    /**
     * Sends a Z report with no content of its own. The reply and any exception are ignored, so
     * callers get no sign of failure.
     */
    public void ZReport() {

        try {

            String XMLDATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<s:Body>" +
                    "<printerFiscalReport>" +
                    "<printZReport operator=\"1\" />" +
                    "</printerFiscalReport>" +
                    "</s:Body>" +
                    "</s:Envelope>";

            // getStatus() is called on the reply and its value dropped; a null reply raises an
            // exception that the empty catch hides.
            this.epsonProtocol.sendCommandToPrinter(XMLDATA).getStatus();
        } catch (Exception ignored) {
        }

    }

    /**
     * Delegates to the protocol for the count of files still to send.
     */
    public int GetNumberOfRTFilesToSend() {
        return this.epsonProtocol.getNumberRtFileToSend();
    }

    /**
     * Delegates to the protocol's rounding flag.
     */
    public boolean hasRoundingMethod() {
        return this.epsonProtocol.arrotondamentoAttivo();
    }

    /**
     * Delegates to the protocol's periodoInattivo() and returns its value as is.
     */
    public int NoWorkingPeriod() {
        return this.epsonProtocol.periodoInattivo();
    }

    /**
     * Returns the protocol's getZReport() value plus one, so a printer reporting 41 gives 42.
     */
    public int GetZReport() {
        return (this.epsonProtocol.getZReport() + 1);
    }

    /**
     * Prints a receipt footer as its own non-fiscal document. The first line can be a QR code, a
     * CODE128 barcode or text, chosen by its behaviour value; lines two to five are always text. A
     * null header sends an empty document, and the reply and any exception are only logged.
     */
    public void stampaPiePaginaScontrinoFiscale(Intestazione i) {

        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");

            if (i != null) {
                if (i.getPie1() != null && !StringUtils.isEmpty(i.getPie1().getPie())) {

                    switch (i.getPie1().getBehaviour()) {
                        // Behaviour 1 prints a QR code of the text with every "&" removed,
                        // followed by two blank lines.
                        case 1: // QR CODE
                            xmlData.append("<printBarCode operator=\"1\" "
                                    + "qRCodeAlignment=\"1\" qRCodeSize =\"8\" qRCodeErrorCorrection=\"2\" "
                                    + "codeType=\"QRCODE1\" code=\"")
                                    .append(i.getPie1().getPie().replace("&", ""))
                                    .append("\" />");
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            break;
                        // Behaviour 2 prints a CODE128 barcode of the text after "{A", followed by
                        // one blank line.
                        case 2: // BARCODE 128
                            xmlData.append("<printBarCode operator=\"1\" position=\"80\" width=\"2\" "
                                    + "height=\"66\" hRIPosition=\"1\" hRIFont=\"B\" codeType=\"CODE128\" "
                                    + "code=\"{A")
                                    .append(i.getPie1().getPie())
                                    .append("\" />");
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                            break;
                        default:
                            // Any other behaviour prints the text cut to 46, passed through
                            // Utils.centerString with width 46, in font 2.
                            xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                                    + "data=\"")
                                    .append(Utils.centerString(Utils.substring(i.getPie1().getPie(), 46), 46))
                                    .append("\" />");
                            break;
                    }

                }
                // Lines two to five print as text whatever their behaviour, each only when present
                // and non-empty.
                if (i.getPie2() != null && !StringUtils.isEmpty(i.getPie2().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie2().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie3() != null && !StringUtils.isEmpty(i.getPie3().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie3().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie4() != null && !StringUtils.isEmpty(i.getPie4().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie4().getPie(), 46), 46))
                            .append("\" />");
                }
                if (i.getPie5() != null && !StringUtils.isEmpty(i.getPie5().getPie())) {
                    xmlData.append("<printNormal operator=\"1\" font=\"2\" "
                            + "data=\"")
                            .append(Utils.centerString(Utils.substring(i.getPie5().getPie(), 46), 46))
                            .append("\" />");
                }
            }

            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");

            // getStatus() is read and discarded; only exceptions are logged.
            this.epsonProtocol.sendCommandToPrinter(xmlData.toString()).getStatus();

        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
        }

    }

    /**
     * Returns the body lines for one waste movement, for the two waste methods below: header data,
     * a row per item, and a summary per unit of measure. On any exception it prints the stack
     * trace and returns an empty string, so the surrounding report still prints without this
     * movement.
     */
    private String stampaCorpoMovimentoScarto(Scarto scarto) {
        try {

            StringBuilder sb = new StringBuilder();

            // The reason line prints only when a reason is attached.
            if (scarto.getScartoCausale() != null) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"Causale : ")
                        .append(scarto.getScartoCausale().getDescrizione())
                        .append("\" />");
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto24))
                    .append(" : ")
                    .append(scarto.getId())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto25))
                    .append(" : ")
                    .append(DateController.getInstance(mContext).toCurrentPattern(scarto.getData()))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.casher))
                    .append(" : ")
                    .append(scarto.getNominativoCassiere())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto27))
                    .append(" : ")
                    .append(pv.getDescrizione())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.scarto28))
                    .append(" : ")
                    .append(pc.getDescrizione())
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Column headings laid out 26 + 4 + 7 + 9 to line up with the rows.
            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-26s", mContext.getResources().getString(R.string.scarto29)))
                    .append(String.format("%-4s", mContext.getResources().getString(R.string.scarto30)))
                    .append(String.format("%7s", mContext.getResources().getString(R.string.scarto31)))
                    .append(String.format("%9s", "TOTALE"))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // Per-unit totals, keyed by the unit text exactly as stored.
            Map<String, ItemResocontoUm> um = new HashMap<>();
            for (ScartoRiga sr : scarto.getRigheScarto()) {
                // Row layout: description 26, with a "* " prefix for MR rows, unit 4, quantity
                // rounded to 3 places in 7, total rounded to 2 in 7. The "." in each number is
                // replaced by the device's decimal separator from DigitUtils.
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", Utils.substring((sr.getTipo().equalsIgnoreCase("MR") ? "* " : "") + sr.getDescrizioneProdotto(), 26)))
                        .append(String.format("%-4s", sr.getUom()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(sr.getQty(), 3, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(sr.getTotale(), 2, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append("\" />");
                // Rows with the same unit are summed into a new ItemResocontoUm: two KG rows of
                // 1.5 and 2 give 3.5 KG with their totals added.
                if (um.containsKey(sr.getUom())) {
                    um.put(sr.getUom(), new ItemResocontoUm(um.get(sr.getUom()).getQty() + sr.getQty(), um.get(sr.getUom()).getTotale() + sr.getTotale()));
                } else {
                    um.put(sr.getUom(), new ItemResocontoUm(sr.getQty(), sr.getTotale()));
                }
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-30s", mContext.getResources().getString(R.string.scarto32)))
                    .append(String.format("%7s", mContext.getResources().getString(R.string.scarto31)))
                    .append(String.format("%9s", "TOTALE"))
                    .append("\" />");

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            // One summary line per unit, in HashMap order, laid out 30 + 7 + 7 with the same
            // separator replacement.
            for (Map.Entry<String, ItemResocontoUm> entry : um.entrySet()) {
                sb.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-30s", entry.getKey()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getQty(), 3, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append(Utils.replaceChar(String.format("%7s", Precision.round(entry.getValue().getTotale(), 2, BigDecimal.ROUND_HALF_UP)), ".", DigitUtils.getDecimalSeparator()))
                        .append("\" />");
            }

            sb.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

            sb.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Prints every waste movement in scartiResult for the date range in moviF as one document,
     * with a title, each movement's body from stampaCorpoMovimentoScarto and the footer ids.
     * Failures are logged with their message only and give a -100 reply.
     */
    public EpsonFP81IIReplyPacketData PrintReportScartiInPeriod(ArrayList<Scarto> scartiResult, Cassiere op, FilterItemMovimentiScarto moviF) {

        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");
            xmlData.append("<displayText operator=\"1\" data=\"Stampa movimento di scarto in corso...\"/>");
            // When start and end match, " DEL " and the date are appended after the centered title
            // on the same line; otherwise the title prints alone, followed by a DAL/AL line.
            if (moviF.getDal().equalsIgnoreCase(moviF.getAl())) {
                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                        .append(" DEL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getDal()))
                        .append("\" />");
            } else {
                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                        .append("\" />");

                xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append("DAL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getDal()))
                        .append(" AL ")
                        .append(DateController.getInstance(mContext).toCurrentPatternData(moviF.getAl()))
                        .append("\" />");
            }

            // Movements print in list order; an empty list gives a title and footer only.
            for (Scarto scarto : scartiResult) {
                xmlData.append(stampaCorpoMovimentoScarto(scarto));
            }

            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.filTermCash)).append("\" />");

            // The footer uses pv and pc record ids and the operator id, padded to 4, 4 and 8
            // digits.
            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%4s", pv.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", pc.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", op.getId()).replace(' ', '0'))
                    .append("\" />");

            xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");

            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");
            return this.epsonProtocol.sendCommandToPrinter(xmlData.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }

    }

    /**
     * Prints a single waste movement: title, body from stampaCorpoMovimentoScarto, and footer ids
     * from pv, pc and op.
     */
    public EpsonFP81IIReplyPacketData stampaMovimentoScarto(Scarto scarto, Cassiere op) {
        try {

            StringBuilder xmlData = new StringBuilder();

            xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xmlData.append("<s:Body>");
            xmlData.append("<printerNonFiscal>");
            xmlData.append("<beginNonFiscal operator=\"1\" />");
            xmlData.append("<displayText operator=\"1\" data=\"Stampa movimento di scarto in corso...\"/>");
            xmlData.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString(mContext.getResources().getString(R.string.scarto23), 46))
                    .append("\" />");

            xmlData.append(stampaCorpoMovimentoScarto(scarto));

            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(mContext.getResources().getString(R.string.filTermCash))
                    .append("\" />");
            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            xmlData.append(String.format("%4s", pv.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", pc.getId()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", op.getId()).replace(' ', '0'))
                    .append("\" />");
            xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xmlData.append("<endNonFiscal operator=\"1\" />");
            xmlData.append("</printerNonFiscal>");
            xmlData.append("</s:Body>");
            xmlData.append("</s:Envelope>");
            return this.epsonProtocol.sendCommandToPrinter(xmlData.toString());
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints each terminal closing result as its own document and returns the last reply. It stops
     * at the first null or unsuccessful reply, and an empty list returns the initial success reply
     * with code 0.
     */
    public EpsonFP81IIReplyPacketData PrintChiusuraPos(ArrayList<ChiusuraPOSResult> l) {

        try {

            EpsonFP81IIReplyPacketData rep = new EpsonFP81IIReplyPacketData(true, "", 0, "", 0);

            for (ChiusuraPOSResult res : l) {
                StringBuilder xmlData = new StringBuilder();
                xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                xmlData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                xmlData.append("<s:Body>");
                xmlData.append("<printerNonFiscal>");
                xmlData.append("<beginNonFiscal operator=\"1\" />");
                xmlData.append("<displayText operator=\"1\" data=\"Stampa Chiusura pos...\"/>");
                // An OK result prints its receipt split on triple line feeds and then on single
                // ones, each line passed through Utils.centerString with width 46. Any other
                // result prints one error line.
                if (res.getResultOfTransaction().equalsIgnoreCase("OK")) {
                    String[] b = res.getReceipt().split("\\n\\n\\n");
                    for (String aB : b) {
                        String[] c = aB.split("\\n");
                        for (String aC : c) {
                            xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                    .append(Utils.centerString(aC, 46)).append("\" />");
                        }
                    }
                } else {
                    xmlData.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(Utils.centerString("Errore nella risposta del pos ! ", 46))
                            .append("\" />");
                }

                xmlData.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
                xmlData.append("<endNonFiscal operator=\"1\" />");
                xmlData.append("</printerNonFiscal>");
                xmlData.append("</s:Body>");
                xmlData.append("</s:Envelope>");
                rep = this.epsonProtocol.sendCommandToPrinter(xmlData.toString());

                // A null or failed reply stops the loop, so results after a failure are not
                // printed and that reply is returned.
                if (rep == null)
                    break;

                if (!rep.isSuccess())
                    break;

            }

            return rep;
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + ex.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }

    }

    /**
     * Sends one device or fiscal command chosen by typeCommand and logs the code and status of the
     * reply. An unknown command sends an empty SOAP body. Any exception, including a null reply
     * reaching the log line, gives a -100 reply.
     */
    public EpsonFP81IIReplyPacketData SendMessage(Cassiere log, String typeCommand, String msg1, String msg2) {
        try {

            StringBuilder strData = new StringBuilder();

            strData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            strData.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            strData.append("<s:Body>");

            switch (typeCommand) {
                // ANL sends resetPrinter.
                case "ANL":
                    strData.append("<printerCommand>");
                    strData.append("<resetPrinter operator=\"1\" />");
                    strData.append("</printerCommand>");
                    break;
                case "FND":
                // FND and VRS record cash in, PRL cash out. The form is cash when msg2 equals
                // "contanti" ignoring case and cheque otherwise, and msg1 is placed in the amount
                // attribute exactly as given.
                case "VRS":
                    strData.append("<printerCommand>");
                    strData.append("<printRecCash operator=\"1\" direction=\"in\" form=\"")
                            .append(msg2.equalsIgnoreCase("contanti") ? "cash" : "cheque")
                            .append("\" amount=\"")
                            .append(msg1).append("\" />");
                    strData.append("</printerCommand>");
                    break;
                case "PRL":
                    strData.append("<printerCommand>");
                    strData.append("<printRecCash operator=\"1\" direction=\"out\" form=\"")
                            .append(msg2.equalsIgnoreCase("contanti") ? "cash" : "cheque")
                            .append("\" amount=\"")
                            .append(msg1).append("\" />");
                    strData.append("</printerCommand>");
                    break;
                // APC sends openDrawer.
                case "APC":
                    strData.append("<printerCommand>");
                    strData.append("<openDrawer operator=\"1\" />");
                    strData.append("</printerCommand>");
                    break;
                case "MSG":
                    strData.append("<printerCommand>");

                    // MSG writes msg1 and msg2 right-aligned in 20 characters each, with "&"
                    // escaped; longer text is sent whole.
                    strData.append("<displayText operator=\"1\" data=\"")
                            .append(String.format("%20s", Utils.replaceChar(msg1, "&", "&amp;")))
                            .append(String.format("%20s", Utils.replaceChar(msg2, "&", "&amp;")))
                            .append("\" />");

                    strData.append("</printerCommand>");
                    break;
                case "GDFE":
                    strData.append("<printerCommand>");

                    // GDFE reads msg1 and msg2 as six characters each: characters 0-1 are the day,
                    // 2-3 the month and 4-5 the year for the from and to dates. Shorter strings
                    // throw an index exception and give the -100 reply.
                    char a[] = msg1.toCharArray();
                    char b[] = msg2.toCharArray();

                    strData.append("<printContentByDate operator=\"1\" dataType=\"0\" fromDay=\"")
                            .append(a[0])
                            .append(a[1])
                            .append("\" fromMonth=\"").append(a[2]).append(a[3])
                            .append("\" fromYear=\"").append(a[4]).append(a[5])
                            .append("\" toDay=\"").append(b[0]).append(b[1])
                            .append("\" toMonth=\"").append(b[2]).append(b[3])
                            .append("\" toYear=\"").append(b[4]).append(b[5])
                            .append("\" />");

                    strData.append("</printerCommand>");
                    break;
                case "CF":
                    // CF with msg1 empty or zero sends an X report. Otherwise it sends an XZ
                    // report when daily department or VAT reporting is on for the till, and a Z
                    // report if not.
                    if (Utils.zeroIfNullOrEmptyToInt(msg1) == 0) {
                        strData.append("<printerFiscalReport>");
                        strData.append("<printXReport operator=\"1\" />");
                        strData.append("</printerFiscalReport>");
                    } else {
                        strData.append("<printerFiscalReport>");
                        if (pc.getGiornalieroReparti() || pc.getGiornalieroIva()) {
                            strData.append("<printXZReport operator=\"1\" />");
                        } else {
                            strData.append("<printZReport operator=\"1\" />");
                        }
                        strData.append("</printerFiscalReport>");
                    }
                    // The erased-rows log is sent to the cloud for every CF request, before the
                    // printer command itself is sent, so it happens even if the print then fails.
                    MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), log, ao.getWSEndpoint());
                    break;
            }

            strData.append("</s:Body>");
            strData.append("</s:Envelope>");

            EpsonFP81IIReplyPacketData r = this.epsonProtocol.sendCommandToPrinter(strData.toString());
            MainLogger.getInstance(mContext).writeLog(" COMPLETE -  SEND COMMAND EPSON FP81II - " + r.getCode() + " - " + r.getStatus());
            return r;
        } catch (Exception ex) {
            MainLogger.getInstance(mContext).writeLog("ERROR - SEND COMMAND EPSON FP81II - " + ex.getMessage() + " - " + Arrays.toString(ex.getStackTrace()));
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints a cash-drawer inventory. For each denomination in items, the pieces matching
     * itemsFondo are shown as drawer (CA) and the rest under the item's own type. Subtotals
     * follow, then, for a normal inventory with itemsValigia given, a float section and the amount
     * to deposit. Values are in hundredths: getValue() 200 is 2.00.
     */
    public EpsonFP81IIReplyPacketData stampaInventarioDrawer(Cassiere cassiere, ArrayList<ItemDenominationStampa> items, ArrayList<ItemDenominationStampa> itemsFondo, ArrayList<ItemDenominationStampa> itemsValigia, boolean valigia) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xml.append("<s:Body>");
            xml.append("<printerNonFiscal>");
            xml.append("<beginNonFiscal operator=\"1\" />");
            xml.append("<displayText operator=\"1\" data=\"Stampa Chiusura pos...\"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString("STAMPA " + (!valigia ? "INVENTARIO" : "VALIGIA"), 46))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(Utils.centerString("DATA : " + DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()), 46))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(TextUtils.htmlEncode(Utils.substring("CASSIERE : " + cassiere.getNominativo(), 46)))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"DESCRIZIONE       PZ.            TOTAL    TIPO\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");

            int totalePezzi = 0;
            int pezziCassetto = 0;
            int pezziValigia = 0;
            int pezziOf = 0;
            double totalValigia = 0;
            double totalOf = 0;
            double totalCassetto = 0;
            // Each denomination is matched to the float list by equal value; only the first match
            // counts, and no match means no float pieces.
            for (ItemDenominationStampa tmp : items) {
                // pieces of the same denomination that stay in the drawer
                ItemDenominationStampa tmpInFondo = null;
                for (ItemDenominationStampa tmp2 : itemsFondo) {
                    if (tmp2.getValue() == tmp.getValue()) {
                        tmpInFondo = tmp2;
                        break;
                    }
                }
                int pezziFondo = 0;
                if (tmpInFondo != null) {
                    pezziFondo = tmpInFondo.getPezzi();
                }

                // pezziCassetto collects the float pieces, and pezziItems is what remains of this
                // denomination. 10 pieces with 3 in the float leave 7.
                pezziCassetto += pezziFondo;
                int pezziItems = tmp.getPezzi() - pezziFondo;

                // totalePezzi adds every piece, float included, so it is the full count shown on
                // the TOTAL line.
                totalePezzi += tmp.getPezzi();
                // Line amounts divide value times pieces by 100 and round to 2 places: value 200
                // with 3 float and 7 other pieces gives 6.00 and 14.00.
                double totalGrigio = Precision.round((tmp.getValue() * pezziFondo) / 100.0, 2, 4);
                double totalBlu = Precision.round((tmp.getValue() * pezziItems) / 100.0, 2, 4);
                // Pieces typed OF go to overflow; every other type goes to the suitcase totals.
                if (tmp.getTipo().equals("OF")) {
                    pezziOf += pezziItems;
                    totalOf += pezziItems * (tmp.getValue() / 100.0);
                } else {
                    pezziValigia += pezziItems;
                    totalValigia += pezziItems * (tmp.getValue() / 100.0);
                }

                totalCassetto += ((tmp.getValue() / 100.0) * pezziFondo);

                // The CA line appears only for a normal inventory with float pieces; in suitcase
                // mode float pieces are not listed.
                if (pezziFondo != 0 && !valigia) {
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-18s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", pezziFondo))
                            .append(String.format("%17s", Utils.decimalFormat(totalGrigio)))
                            .append(String.format("%7s", "CA"))
                            .append("\"/>");
                }

                // The remaining pieces print with the item's own type code in the last column.
                if (pezziItems != 0) {
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-20s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", pezziItems))
                            .append(String.format("%17s", Utils.decimalFormat(totalBlu)))
                            .append(String.format("%7s", tmp.getTipo()))
                            .append("\"/>");
                }
            }

            // In suitcase mode the drawer count and amount are zeroed after the loop, so they do
            // not enter the grand total. totalePezzi still includes the float pieces.
            if (valigia) {
                pezziCassetto = 0;
                totalCassetto = 0;
            }

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"LEGENDA \"/>");
            if (!valigia)
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"CA = CASSETTO \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"OF = OVERFLOW \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"VA = VALIGIA \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            xml.append("<printNormal operator=\"1\" font=\"2\" data=\"SUBTOTAL\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
            if (!valigia)
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-20s", "CASSETTO"))
                        .append(String.format("%-3s", pezziCassetto))
                        .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalCassetto, 2, 4))))
                        .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "VALIGIA"))
                    .append(String.format("%-3s", pezziValigia))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalValigia, 2, 4))))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "OVERFLOW"))
                    .append(String.format("%-3s", pezziOf))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalOf, 2, 4))))
                    .append("\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            // TOTAL adds drawer, overflow and suitcase amounts, rounded to 2 places.
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL"))
                    .append(String.format("%-3s", totalePezzi))
                    .append(String.format("%17s", Utils.decimalFormat(Precision.round(totalCassetto + totalOf + totalValigia, 2, 4))))
                    .append("\"/>");

            // The float section needs a non-null itemsValigia and a normal inventory. Its pieces
            // and amounts are summed with the same divide-by-100 rule.
            if (itemsValigia != null && !valigia) {
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"FONDO CASSA\"/>");
                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"DESCRIZIONE         PZ.                    TOTAL\"/>");
                int pezziFondoCassa = 0;
                double totalFondoCassa = 0.0;
                for (ItemDenominationStampa tmp : itemsValigia) {
                    pezziFondoCassa += tmp.getPezzi();
                    totalFondoCassa += tmp.getPezzi() * tmp.getValue() / 100.0;
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-20s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                            .append(String.format("%-3s", tmp.getPezzi()))
                            .append(String.format("%24s", Utils.decimalFormat(tmp.getPezzi() * tmp.getValue() / 100.0)))
                            .append("\"/>");
                }

                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-20s", "TOTAL"))
                        .append(String.format("%-3s", pezziFondoCassa))
                        .append(String.format("%24s", Utils.decimalFormat(Precision.round(totalFondoCassa, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
                // The deposit is the drawer amount minus the float total, shown as 0 when
                // negative: drawer 150.00 and float 100.00 give 50.00, while drawer 80.00 gives
                // 0.00.
                double differenza = Utils.substract(totalCassetto, totalFondoCassa);

                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"SUBTOTAL\"/>");
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", "INVENTARIO EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(totalCassetto + totalValigia + totalOf, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-26s", "FONDO CASSA EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(totalFondoCassa, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");

                xml.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-26s", "VERSAMENTO EURO"))
                        .append(String.format("%20s", Utils.decimalFormat(Precision.round(differenza > 0 ? differenza : 0.0, 2, 4))))
                        .append("\"/>");

                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            }
            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<endNonFiscal operator=\"1\" />");
            xml.append("</printerNonFiscal>");
            xml.append("</s:Body>");
            xml.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints a short cash-handling notice with a title and an amount label chosen by type, plus an
     * optional document reference. Types outside the four listed print neither title nor amount.
     */
    public EpsonFP81IIReplyPacketData stampaOperationDrawer(double balance, int docNumber, TypeOperationStampaDrawer type) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><printerNonFiscal><beginNonFiscal operator=\"1\" /><displayText operator=\"1\" data=\"Stampa Valigia...\"/>");
            switch (type){
                case RIMOZIONEVALIGIA:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Valigia rimossa", 46)).append("\" />");
                    break;
                case ERRHARDWARE:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Errore hardware", 46)).append("\" />");
                    break;
                case RESTO:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Resto non erogato", 46)).append("\" />");
                    break;
                case ARCHIVIAZIONE:
                    xml.append("<printNormal operator=\"1\" font=\"2\" data=\"").
                            append(Utils.centerString("Archiviazione", 46)).append("\" />");
                    break;
            }
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \" />");
            switch (type){
                case RESTO:
                    // The inner string is already 43 characters (21-character label and 22-wide
                    // amount), so the outer %-25s adds no padding.
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo non erogato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
                case ERRHARDWARE:
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo versato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
                // Archive and suitcase removal share the suitcase-amount label.
                case ARCHIVIAZIONE:
                case RIMOZIONEVALIGIA:
                    xml.append("<printNormal operator=\"1\" font=\"1\" data=\"").
                            append(String.format("%-25s", "Importo valigia :" + String.format("%22s", "EUR : " + Utils.decimalFormat(balance)))).
                            append("\" />");
                    break;
            }

            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            // A positive docNumber adds a document reference with today's internal date, sent as
            // displayText rather than printNormal.
            if (docNumber > 0) {
                xml.append("<displayText operator=\"1\" font=\"1\" data=\"").
                        append(Utils.centerString("DOCUMENTO N : " + docNumber + " DEL " + DateController.internTodayDate(), 46))
                        .append("\"/>");
            }
            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/><endNonFiscal operator=\"1\" /></printerNonFiscal></s:Body></s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Prints the pieces needed per denomination, with a total count and amount. Each value is
     * divided by 100 for display, so getValue() 50 with 4 pieces adds 2.00.
     */
    public EpsonFP81IIReplyPacketData stampaDifferenceFondoCassetto(ArrayList<ItemDenominationStampa> itemsFondo) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            xml.append("<s:Body>");
            xml.append("<printerNonFiscal>");
            xml.append("<beginNonFiscal operator=\"1\" />");
            xml.append("<displayText operator=\"1\" data=\"Differenze fondo cassa...\"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"EUR MONETA-BANCONOTE             PZ DA INTEGRARE\" />");
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\" />");
            int pezziFondoCassa = 0;
            double totalFondoCassa = 0.0;
            for (ItemDenominationStampa tmp : itemsFondo) {
                pezziFondoCassa += tmp.getPezzi();
                totalFondoCassa += (tmp.getPezzi() * (tmp.getValue() / 100.0));
                // Row: value in 22, space, pieces right-aligned in 25, making 48.
                xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-22s", Utils.decimalFormat(tmp.getValue() / 100.0)))
                        .append(" ")
                        .append(String.format("%25s", tmp.getPezzi()))
                        .append("\"/>");
            }

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"------------------------------------------------\"/>");

            // Totals lines: label 20 and value right-aligned in 28, making 48.
            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL PEZZI : "))
                    .append(String.format("%28s", pezziFondoCassa))
                    .append("\"/>");

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-20s", "TOTAL EUR : "))
                    .append(String.format("%28s", Utils.decimalFormat(totalFondoCassa)))
                    .append("\"/>");

            xml.append("<printNormal operator=\"1\" font=\"1\" data=\" \"/>");

            xml.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            xml.append("<endNonFiscal operator=\"1\" />");
            xml.append("</printerNonFiscal>");
            xml.append("</s:Body>");
            xml.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(xml.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
            return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
        }
    }

    /**
     * Static: returns printRecMessage lines with take-away details for a receipt built elsewhere,
     * numbering each line from the shared i[0] counter. Section headings are in font 2 and values
     * in font 1 indented two spaces. Phone, address, rider, payment, change and notes appear only
     * when their data is present.
     */
    public static String stampaAsportoTavolo(Context context, final Asporto asporto, final Cliente cliente, int[] i, int messageType) throws Exception {
        StringBuilder print = new StringBuilder();
        // The first two lines are the take-away title, upper-cased, and "NUM #" with the number,
        // both passed through Utils.centerString with width 46.
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        Utils.centerString(context.getString(R.string.takeAway1).toUpperCase(), 46)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        Utils.centerString("NUM #" + asporto.getNumero(), 46)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " +context.getString(R.string.customerUpper)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " +asporto.getDescrizionePrint()
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " + context.getString(R.string.typeConsegnaUpper)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " +asporto.getTipoDesc(context)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "- " +context.getString(R.string.prDataDelivery)
                )
        );
        print.append(
                String.format(
                        "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                        messageType,
                        i[0]++,
                        "  " + asporto.getDataOraConsegnaCurrent(context)
                )
        );
        // The phone lines need a customer and a non-empty phone; a null customer skips them.
        if (cliente != null && !cliente.getPhone().isEmpty()) {
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.phone)
                    )
            );
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "  " + cliente.getPhone()
                    )
            );
        }
        // The address heading is printed when the take-away has an address. The wrapped lines
        // are taken from cliente when given, otherwise from the take-away address.
        if(!asporto.getIndirizzo().isEmpty()){
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.adress)
                    )
            );
            // Address lines are pre-wrapped and each gets its own index.
            Iterable<String> righe = cliente != null ? cliente.getIndirizzoInfoToPrintArray(46)
                    : Splitter.fixedLength(44).split(asporto.getIndirizzo().replace("\r", " ").replace("\n", " "));
            // Every address line takes its own index and is indented two spaces, so a 90-character
            // take-away address split at 44 uses three indices.
            for (String s : righe)
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + s
                        )
                );
        }
        // Rider, payment and change lines only for DOMICILIO; the rider needs a name and the
        // change must be above zero.
        if(asporto.getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()){
            if(!asporto.getDescRider().isEmpty()) {
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "- " + context.getString(R.string.rider)
                        )
                );
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + asporto.getDescRider()
                        )
                );
            }
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.payment)
                    )
            );
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "  " + asporto.getTipoPagamentoPrint(context)
                    )
            );
            if(asporto.getRestoCosegnato() > 0) {
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "- " + context.getString(R.string.restoConsegnato)
                        )
                );
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + Utils.decimalFormat(asporto.getRestoCosegnato())
                        )
                );
            }
        }
        // Notes come from asporto.getNote(44) as lines already split, each indented two spaces.
        if(!asporto.getNote().isEmpty()) {
            print.append(
                    String.format(
                            "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"2\" message=\"%s\"/>",
                            messageType,
                            i[0]++,
                            "- " + context.getString(R.string.note)
                    )
            );
            for (String s : asporto.getNote(44))
                print.append(
                        String.format(
                                "<printRecMessage operator=\"1\" messageType=\"%d\" index=\"%d\" font=\"1\" message=\"%s\"/>",
                                messageType,
                                i[0]++,
                                "  " + s
                        )
                );
        }
        return print.toString();
    }

    /**
     * Static: turns free text into printNormal lines of at most 44 characters, each indented two
     * spaces. Carriage returns become spaces, and pieces that are blank after trimming are
     * dropped. Empty or blank input returns an empty string. A note with line feeds is trimmed,
     * split into paragraphs and then cut; one without them is cut as given.
     */
    public static String stampaNote(String note) throws Exception{
        StringBuilder print = new StringBuilder();
        if (!note.trim().isEmpty()) {
            if (note.trim().contains("\n")) {
                for (String paragraph : note.trim().split("\n")) {
                    for (String line : Splitter.fixedLength(44).split(paragraph.replace("\r", " "))) {
                        if(!line.trim().isEmpty())
                            print.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(line).append("\"  />");
                    }
                }
            } else {
                for (String line : Splitter.fixedLength(44).split(note.replace("\r", " "))) {
                    if(!line.trim().isEmpty())
                        print.append("<printNormal operator=\"1\" font=\"1\" data=\"  ").append(line).append("\"  />");
                }
            }
        }
        return print.toString();
    }

    /**
     * Prints a running summary of a table's bill: title with table and room (and bill number when
     * the table has several), operator or waiter, cover count, then the movements grouped under
     * date headings, the total and the piece count. Exceptions are logged and give a -100 reply.
     */
    public EpsonFP81IIReplyPacketData stampaRescontoTavolo(OperatoreAbstract operator, Tavolo tavolo, Sala sala, int conto) {
        try {
            StringBuilder data = new StringBuilder();
            data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            data.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            data.append("<s:Body>");
            // Movements and covers are read for the table, room and bill number given.
            TreeNode<MovimentoRisto> movimenti = dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), conto, false);
            double total = 0;
            double totalProducts = 0;
            Date lastDate = null;
            data.append("<printerNonFiscal>");
            data.append("<beginNonFiscal operator=\"1\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("RESOCONTO TAVOLO", 46)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString(tavolo.getDescrizionePrint() + " - " + sala.getDescrizione() + (tavolo.getConti().size() > 1 ? " - C : " + conto : ""), 46)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            // A Cassiere operator is labelled as operator; any other OperatoreAbstract as waiter.
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(operator instanceof Cassiere ? "Operatore: " : "Cameriere: ").append(operator.getNominativo()).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Coperti num: ").append(coperti).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("PRODOTTO                        QTA       EURO").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");

            for (RigaVenditaAbstract movimento : movimenti.toValueList()) {
                // A date heading is printed before a P or ME movement whenever its insertion date,
                // parsed without time, differs from the previous one. The first such movement
                // always gets one.
                if (movimento.getTipo().equalsIgnoreCase("P") || movimento.getTipo().equalsIgnoreCase("ME")) {
                    if(lastDate == null || !lastDate.equals(DateController.getInternationalPatternData().parse(movimento.getDataIns()))){
                        lastDate = DateController.getInternationalPatternData().parse(movimento.getDataIns());
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                        data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(DateController.getInstance(mContext).getCurrentPatternData().format(lastDate)).append("\" />");
                    }
                }
                // C and O movements are left out of both the lines and the total.
                if (!(movimento.getTipo().equalsIgnoreCase("C") || movimento.getTipo().equalsIgnoreCase("O"))) {
                    if (movimento.getTipo().equalsIgnoreCase("SC") || movimento.getTipo().equalsIgnoreCase("SCF")) {
                        // SC and SCF discounts print description 33 and amount 12, without a
                        // quantity, and do not add to the piece count.
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-33s", Utils.substring(movimento.getDescrizioneProdottoEcr(), 33))).append(" ").append(String.format("%12s", Utils.decimalFormat(movimento.getTotale()))).append("\" />");
                    } else {
                        // Other movements add their quantity to the piece count and print
                        // description 24, quantity 10 and amount 10, separated by spaces.
                        totalProducts += movimento.getQty();
                        data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-24s", Utils.substring(movimento.getDescrizioneProdottoEcr(), 24))).append(" ").append(String.format("%10s", movimento.getQtyToPrint())).append(" ").append(String.format("%10s", Utils.decimalFormat(movimento.getTotale()))).append("\" />");
                    }
                    total += movimento.getTotale();
                }
            }

            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-32s", "TOTALE")).append(String.format("%14s", Utils.decimalFormat(total + 0))).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("\" />");
            // Whole counts print without decimals, and exactly one piece uses the singular: 3.0
            // prints "3 pezzi" and 1.0 prints "1 pezzo".
            String numPezzi = Utils.threeDecimalFormat(totalProducts) + " pezzi";
            if((totalProducts % 1) == 0)
                numPezzi = (int)totalProducts + " pezzi";
            if((int)totalProducts == 1)
                numPezzi = numPezzi.replace("i", "o");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(numPezzi).append("\" />");
            data.append("<endNonFiscal operator=\"1\" />");
            data.append("</printerNonFiscal>");
            data.append("</s:Body>");
            data.append("</s:Envelope>");
            return epsonProtocol.sendCommandToPrinter(data.toString());
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RAPPORTO FINANZIARIO EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

    /**
     * Prints a notice that a bank-terminal payment failed, with the terminal's message centered
     * line by line, the total and footer ids. It returns 0 when the reply status is 2 and -1 for
     * any other status or an exception.
     */
    public int stampaErrorePos(String message, Cassiere operator, double total) {
        try {
            StringBuilder data = new StringBuilder();
            data.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            data.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            data.append("<s:Body>");
            data.append("<printerNonFiscal>");
            data.append("<beginNonFiscal operator=\"1\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("Pos bancario ", 46)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"2\" data=\"").append(Utils.centerString("Pagamento non eseguito", 46)).append("\" />");
            // The message is split on double line feeds and then on single ones, and each line
            // passes through Utils.centerString with width 46.
            for(String paragraph : message.split("\\n\\n")){
                for(String line : paragraph.split("\\n")){
                    data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.centerString(line, 46)).append("\" />");
                }
            }
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            // TOTAL line: label 20, amount right-aligned in 28.
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-20s", "TOTAL : ")).append(String.format("%28s", Utils.decimalFormat(total))).append("\"/>"); //STAMPA TOTALE
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(mContext.getResources().getString(R.string.filTermCash)).append("\" />");
            data.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", operator.getId()).replace(' ', '0')).append("\" />");
            data.append("<displayText operator=\"1\" font=\"1\" data=\" \"/>");
            data.append("<endNonFiscal operator=\"1\" />");
            data.append("</printerNonFiscal>");
            data.append("</s:Body>");
            data.append("</s:Envelope>");
            // Only the status of the reply is used, so other reply details are lost to the caller.
            int status = epsonProtocol.sendCommandToPrinter(data.toString()).getStatus();
            return status == 2 ? 0 : -1;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("MOVIMENTI SCARTO ACTIVITY - PRINT WASTE MOVEMENT - STAMPANTE EPSON FP81II - ERROR " + e.getMessage());
        }
        return -1;
    }

    /**
     * Sends a complete, ready-made XML document as is; stampaRapportoFinanziario uses it.
     */
    public EpsonFP81IIReplyPacketData sendBody(String body) {
        return epsonProtocol.sendCommandToPrinter(body);
    }


    /**
     * Prints the financial report assembled in completeRF. Sections cover receipts, voids,
     * discounts, returns, restaurant covers and service, takings split by paid and unpaid,
     * invoices, grouped payment totals, cash movements, VAT and takings by rate, sales per
     * cashier, waiter, category, product and variant, tips and grand totals. Most optional
     * sections depend on a till flag or the restaurant module. After sending, it pushes the
     * erased-rows log to the cloud.
     */
    public EpsonFP81IIReplyPacketData stampaRapportoFinanziario(Cassiere cassiere, FilterRapportoFinanziario filter, ItemCompleteRapportoFinanziario completeRF) {
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            body.append("<s:Body>");
            body.append("<printerNonFiscal>");
            body.append("<beginNonFiscal operator=\"1\" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(Utils.centerString("RAPPORTO FINANZIARIO", 46))
                    .append("\" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Report type 0 prints a period with start and end dates; any other type prints
            // today's date, plus the hour range when the filter dates were edited.
            if (filter.getTypeOfRapporto() == 0) {//periodo
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append("Periodo dal").append(" ")
                        .append(filter.getTmpInizio(DateController.getInstance(mContext).getCurrentPatternData()))
                        .append(" ").append("\"")
                        .append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append(" ").append("al").append(" ")
                        .append(filter.getTmpFine(DateController.getInstance(mContext).getCurrentPatternData()))
                        .append(" ").append("\"")
                        .append(" />");
            } else {//giornata
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Rapporto Finanziario al").append(" ");
                body.append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()));
                body.append(" ").append("\"")
                        .append(" />");
                if (filter.dateIsEdit()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                    body.append("Dall ora").append(" : ").append(filter.getOraInizio());
                    body.append(" ").append("all ora").append(" : ").append(filter.getOraFine());
                    body.append(" ").append("\"")
                            .append(" />");
                }
            }

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            // A cashier id of 0 prints "Tutti"; any other id is looked up for its name.
            body.append("Operatore")
                    .append(" : ").append(filter.getIdCassiere()==0? "Tutti" : dbHandler.getCassiereSync(filter.getIdCassiere(), null, false).getNominativo())
                    .append(" ").append("\"")
                    .append(" />");

            // The room line prints only when a room is selected.
            if (filter.getIdSala() != 0) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append("Sala")
                        .append(" : ").append(filter.getNomeSala(mContext, dbHandler))
                        .append(" ").append("\"")
                        .append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append("SCONTRINI").append("\""
            ).append(" />");
            // Summary rows use label 32 and value 14, making 46; counts print as raw numbers and
            // amounts through Utils.decimalFormat.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFScontrini().getTotaleEuroScontrini())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "SCONTRINI"))
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleNumeroScontrini()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.threeDecimalFormat(completeRF.getItemRFScontrini().getTotalePezzi())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"SCONTRINI ANNULLATI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFAnnulli().getTotale())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "SCONTRINI"))
                    .append(String.format("%14s", completeRF.getItemRFAnnulli().getNumero()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.threeDecimalFormat(completeRF.getItemRFAnnulli().getTotalePezzi())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"SCONTI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFScontrini().getTotaleEuroSconti())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleMovimentiSconti()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");

            body.append("<printNormal operator=\"1\" font=\"2\" data=\"RESI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFResi().getTotaleEuro())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFResi().getTotaleMovimenti())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Cover and service sections print only with the restaurant module enabled.
            if (ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"COPERTI\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "TOTALE EURO"))
                        .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFCoperti().getTotaleEuro())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "Num"))
                        .append(String.format("%14s", completeRF.getItemRFCoperti().getTotaleNumero()))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"SERVIZIO\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "TOTALE EURO"))
                        .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFServizio().getTotaleEuro())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append(String.format("%-32s", "Num"))
                        .append(String.format("%14s", completeRF.getItemRFServizio().getTotaleNumero()))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }

            // The three takings lines are rounded to 2 places and laid out 36 + 10 in font 2.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Scontrini Incassati"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleCorrispettiviIncassati(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Scontrini non Riscossi"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleCorrispettiviNonRiscossi(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Fatture Dirette"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureDirette(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append("----------------------------------------------")
                    .append("\"").append(" />");
            // TOTALE VENDUTO adds direct invoices, paid receipts and unpaid receipts: 100 + 800 +
            // 50 gives 950. Invoices from receipts are printed on the next line but not added.
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "TOTALE VENDUTO"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureDirette() + completeRF.getTotaleCorrispettiviIncassati() + completeRF.getTotaleCorrispettiviNonRiscossi(), 2, 4))))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                    .append(String.format("%-36s", "Fatture da Scontrino"))
                    .append(String.format("%10s", Utils.decimalFormat(Precision.round(completeRF.getTotaleFattureScontrino(), 2, 4))))
                    .append("\"").append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Payment forms are printed twice, first those with getCorrispettivoNonPagato() 0
            // under the paid heading, then those with 1 under the unpaid heading.
            if (completeRF.getFormePagamento() != null && !completeRF.getFormePagamento().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-36s", "DETTAGLIO SCONTRINI INCASSATI"))
                        .append(String.format("%10s", Utils.decimalFormat(completeRF.getTotaleCorrispettiviIncassati())))
                        .append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                for (ItemRFFormePagamento itemRFFormaPagamento : completeRF.getFormePagamento()) {
                    if (itemRFFormaPagamento.getCorrispettivoNonPagato() == 0) {
                        // Single-level forms print in font 2. Otherwise the four base forms named
                        // by R.string.p1 to p4 print flush left, and every other form is indented
                        // four spaces with a 28-wide name, still making 46.
                        if (itemRFFormaPagamento.isOneLevelPayment()) {
                            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                                    .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                    .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                    .append("\" />");
                        } else {
                            if (itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                        .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            } else {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"    ")
                                        .append(String.format("%-28s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            }
                        }
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-36s", "DETTAGLIO SCONTRINI NON RISCOSSI"))
                        .append(String.format("%10s", Utils.decimalFormat(completeRF.getTotaleCorrispettiviNonRiscossi())))
                        .append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                for (ItemRFFormePagamento itemRFFormaPagamento : completeRF.getFormePagamento()) {
                    if (itemRFFormaPagamento.getCorrispettivoNonPagato() == 1) {
                        if (itemRFFormaPagamento.isOneLevelPayment()) {
                            body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                                    .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                    .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                    .append("\" />");
                        } else {
                            if (itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p1)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p2)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p3)) ||
                                    itemRFFormaPagamento.getTipoPagamento().equalsIgnoreCase(getString(R.string.p4))) {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                        .append(String.format("%-32s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            } else {
                                body.append("<printNormal operator=\"1\" font=\"1\" data=\"    ")
                                        .append(String.format("%-28s", itemRFFormaPagamento.getTipoPagamento()))
                                        .append(String.format("%14s", Utils.decimalFormat(itemRFFormaPagamento.getValore())))
                                        .append("\" />");
                            }
                        }
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"FATTURE\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "TOTALE EURO"))
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFFatture().getTotaleEuro())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-32s", "Num. Pezzi"))
                    .append(String.format("%14s", completeRF.getItemRFFatture().getNumero()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");

            // Invoice payment forms: name 27, invoice count 5, amount 14, making 46.
            if (completeRF.getFormePagamentoFatture() != null && !completeRF.getFormePagamentoFatture().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("DETTAGLIO FORME PAGAMENTO FATTURE").append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("Pagamento              Fatture          Euro").append("\"").append(" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFFormePagamento ra : completeRF.getFormePagamentoFatture()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-27s", ra.getTipoPagamento())).append(String.format("%5s", ra.getNumScontrini()))
                            .append(String.format("%14s", Utils.decimalFormat(ra.getValore()))).append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            if (completeRF.getRiepilogoIncassi() != null && !completeRF.getRiepilogoIncassi().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
                body.append("\"").append(" />");
                // The heading carries the cash-in-till total; the lines below group the takings by
                // payment family.
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"")
                        .append(String.format("%-34s", "RIEPILOGO INCASSI *"))
                        .append(String.format("%12s", Utils.decimalFormat(completeRF.getTotaleInCassa())))
                        .append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Pagamento                                 Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

                // sums each payment amount under the description of the group it belongs to
                ArrayList<FormaPagamentoGrouped> formePagamentoGrouped = dbHandler.getFormePagamentoGrouped();
                HashMap<String, Float> groupedList = new HashMap<>();
                // Each takings entry is added to every group whose list contains its name ignoring
                // case. An entry in no group keeps its own name. Cash 10 and card 5 in one group
                // named Elettronico, plus voucher 3 in none, print Elettronico 15 and the voucher
                // 3. An entry found in two groups adds to both.
                for (Map.Entry<String, Float> itemRFFormePagamentoEntry : completeRF.getRiepilogoIncassi().entrySet()) {
                    boolean isInThree = false;
                    for (FormaPagamentoGrouped fpg : formePagamentoGrouped) {
                        for (int i = 0; i < fpg.getFormePagamentoGrouped().length(); i++) {
                            if (itemRFFormePagamentoEntry.getKey().equalsIgnoreCase(fpg.getFormePagamentoGrouped().getString(i))) {
                                isInThree = true;
                                if(groupedList.containsKey(fpg.getDescrizione()))
                                    groupedList.put(fpg.getDescrizione(), Float.parseFloat(String.valueOf(groupedList.get(fpg.getDescrizione()))) + Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                                else
                                    groupedList.put(fpg.getDescrizione(),Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                            }
                        }
                    }
                    // An ungrouped entry is put under its own name, replacing any earlier value
                    // stored under exactly that key.
                    if(!isInThree){
                        groupedList.put(itemRFFormePagamentoEntry.getKey(), Float.parseFloat(String.valueOf(itemRFFormePagamentoEntry.getValue())));
                    }
                }
                for (Map.Entry<String, Float> itemRFFormePagamentoEntry : groupedList.entrySet()) {
                    // Group totals are floats, converted through their text form to double and
                    // rounded to 2 places; line order follows HashMap iteration, which is not
                    // defined.
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-32s", itemRFFormePagamentoEntry.getKey()))
                            .append(String.format("%14s", Utils.decimalFormat(Precision.round(Double.parseDouble(String.valueOf(itemRFFormePagamentoEntry.getValue())), 2, 4))))
                            .append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
            if (completeRF.getMovimentiCassa() != null && !completeRF.getMovimentiCassa().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"MOVIMENTI CASSA\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione                               Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                double totMovCassa = 0;
                for (MovimentiCassa movimento : completeRF.getMovimentiCassa()) {
                    // Zero-value movements are skipped and not added to the total.
                    if (movimento.getValore() != 0) {
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-36s", movimento.getOperazione()))
                                .append(String.format("%10s", Utils.decimalFormat(movimento.getValore())))
                                .append("\"").append(" />");
                        totMovCassa = totMovCassa + movimento.getValore();
                    }
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                // The movement total follows "TOTALE " right-aligned in 39, making 46.
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                        .append("TOTALE ")
                        .append(String.format("%39s", Utils.decimalFormat(totMovCassa)))
                        .append("\"").append(" />");
            }

            // report aliquote
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // The VAT section needs the data and the till's flag. Each rate prints a name line, a
            // heading line and a net, tax and total line in 16-character columns, and the grand
            // totals are rounded to 2 places.
            if (completeRF.getAliquoteIva() != null && pc.getStampaReportAliquoteIvaRF()) {
                if (!completeRF.getAliquoteIva().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER ALIQUOTE\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    double totaleIn = 0;
                    double totaleIv = 0;
                    double total = 0;
                    for (ItemRFAliquoteIva ali : completeRF.getAliquoteIva()) {
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-46s", ali.getDescrizioneAliquota()))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", "IMPONIBILE"))
                                .append(String.format("%-16s", "IMPOSTA"))
                                .append(String.format("%-16s", "TOTALE"))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleImponibile())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleIva())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotale())))
                                .append(" ").append("\"")
                                .append(" />");
                        totaleIv = totaleIv + ali.getTotaleIva();
                        totaleIn = totaleIn + ali.getTotaleImponibile();
                        total = total + ali.getTotale();
                    }

                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIn, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIv, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(total, 2, 4))))
                            .append(" ").append("\"")
                            .append(" />");
                }
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // The takings-by-rate section has the same layout, iterating a map keyed by Double;
            // order follows the map.
            if (completeRF.getCorrispettivi() != null && pc.getStampaReportCorrispettiviRF()) {
                if (!completeRF.getCorrispettivi().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"CORRISPETTIVI\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    double totaleIn = 0;
                    double totaleIv = 0;
                    double total = 0;
                    for (Map.Entry<Double, ItemRFAliquoteIva> aliquote : completeRF.getCorrispettivi().entrySet()) {
                        ItemRFAliquoteIva ali = aliquote.getValue();
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-46s", ali.getDescrizioneAliquota()))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", "IMPONIBILE"))
                                .append(String.format("%-16s", "IMPOSTA"))
                                .append(String.format("%-16s", "TOTALE"))
                                .append("\" />");
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleImponibile())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotaleIva())))
                                .append(String.format("%-16s", Utils.decimalFormat(ali.getTotale())))
                                .append(" ").append("\"")
                                .append(" />");
                        total = total + ali.getTotale();
                        totaleIn = totaleIn + ali.getTotaleImponibile();
                        totaleIv = totaleIv + ali.getTotaleIva();
                    }
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIn, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(totaleIv, 2, 4))))
                            .append(String.format("%-16s", Utils.decimalFormat(Precision.round(total, 2, 4))))
                            .append(" ").append("\"")
                            .append(" />");
                }
            }
            // report cassieri
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            // Cashiers with zero sales are skipped; rows are name 23, receipts 9, amount 14.
            if (completeRF.getVenditaCassieri() != null && pc.getStampaReportCassiereRF()) {
                if (!completeRF.getVenditaCassieri().isEmpty()) {
                    body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER CASSIERE\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione            Scontrini          Euro\" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                    for (ItemRFVenditaCassiere venditaCassiere : completeRF.getVenditaCassieri()) {
                        if( venditaCassiere.getValoreEuro()!=0)
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                    .append(String.format("%-23s", venditaCassiere.getNominativo()))
                                    .append(String.format("%9s", venditaCassiere.getNumeroScontrini()))
                                    .append(String.format("%14s", Utils.decimalFormat(venditaCassiere.getValoreEuro())))
                                    .append("\"").append(" />");
                    }
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                }
            }
            // report camerieri
            if (!completeRF.getVenditaCamerieri().isEmpty() && pc.getStampaReportCamerieriRF() && ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER CAMERIERI\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione             Coperti           Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaCameriere cameriere : completeRF.getVenditaCamerieri()) {
                    if( cameriere.getValoreEuro()!=0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                                .append(String.format("%-25s", cameriere.getNominativo()))
                                .append(String.format("%6s", cameriere.getPzCoperto()))
                                .append(String.format("%15s", Utils.decimalFormat(cameriere.getValoreEuro())))
                                .append("\"").append(" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            // Categories print whole piece counts as integers and fractional ones with three
            // decimals, each main category followed by its subcategories indented 4. The layout 23
            // + 9 + 14 (or 4 + 19 + 9 + 14) makes 46, and grand totals add main categories only.
            if (pc.getStampaReportCategorieMerceologicheRF() && completeRF.getItemRFCategorie() != null && !completeRF.getItemRFCategorie().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"\" />");
                double qcatTot = 0;
                double tcatTot = 0;
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"").append("CATEGORIE").append("\"").append(" />");
                for (ItemListExpadable<ItemRFCategorie, ItemRFCategorie> cat : completeRF.getItemRFCategorie()) {
                    if ((cat.getMainItem().getPezzi() % 1) == 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s%9s%14s", cat.getMainItem().getDescrizione(23), (int) cat.getMainItem().getPezzi(), Utils.decimalFormat(cat.getMainItem().getTotale()))).append("\"").append(" />");
                    else
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s%9s%14s", cat.getMainItem().getDescrizione(23), Utils.threeDecimalFormat(cat.getMainItem().getPezzi()), Utils.decimalFormat(cat.getMainItem().getTotale()))).append("\"").append(" />");

                    for (ItemRFCategorie sottoCat : cat.getListOfItem()) {
                        if ((sottoCat.getPezzi() % 1) == 0)
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s%-19s%9s%14s", "", sottoCat.getDescrizioneSottoCat(19), (int) sottoCat.getPezzi(), Utils.decimalFormat(sottoCat.getTotale()))).append("\"").append(" />");
                        else
                            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%4s%-19s%9s%14s", "", sottoCat.getDescrizioneSottoCat(19), Utils.threeDecimalFormat(sottoCat.getPezzi()), Utils.decimalFormat(sottoCat.getTotale()))).append("\"").append(" />");
                    }
                    qcatTot = qcatTot + cat.getMainItem().getPezzi();
                    tcatTot = tcatTot + cat.getMainItem().getTotale();
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                if ((qcatTot % 1) == 0)
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", "TOTALI: ")).append(String.format("%9s", (int) qcatTot)).append(String.format("%14s", Utils.decimalFormat(tcatTot))).append("\" />");
                else
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", "TOTALI: ")).append(String.format("%9s", Utils.threeDecimalFormat(qcatTot))).append(String.format("%14s", Utils.decimalFormat(tcatTot))).append("\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            // report prodotti
            if (pc.getStampaReportProdottiRF() && completeRF.getItemsRFProdotti() != null && !completeRF.getItemsRFProdotti().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDUTO PER PRODOTTO\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Codice                     Pezzi          Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFProdotti itemRFProdotto : completeRF.getItemsRFProdotti()) {
                    if ((itemRFProdotto.getPezzi() % 1) == 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-25s", itemRFProdotto.getCodice())).append(String.format("%7s", (int) itemRFProdotto.getPezzi())).append(String.format("%14s", Utils.decimalFormat(itemRFProdotto.getTotale()))).append("\"").append(" />");
                    else
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", itemRFProdotto.getCodice())).append(String.format("%9s", Utils.threeDecimalFormat(itemRFProdotto.getPezzi()))).append(String.format("%14s", Utils.decimalFormat(itemRFProdotto.getTotale()))).append("\"").append(" />");
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(Utils.substring(Utils.fixStringSf20(itemRFProdotto.getDescrizione()), 46)).append("\"").append(" />");
                }

                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }

            // report varianti
            if (!completeRF.getVenditaExtra().isEmpty() && ao.isModuloRistorazione()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"VENDITA PER VARIANTE\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione                  Qta        Valore\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaExtra extra : completeRF.getVenditaExtra()) {
                    body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                            .append(String.format("%-25s", extra.getDescrizione()))
                            .append(String.format("%7s", extra.getPezziVenduti()))
                            .append(String.format("%14s", Utils.decimalFormat(extra.getValoreEuro())))
                            .append("\" />");
                }
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            // report mance
            if (completeRF.getVenditaMance() != null && !completeRF.getVenditaMance().isEmpty()) {
                body.append("<printNormal operator=\"1\" font=\"2\" data=\"MANCE\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"Descrizione               Pezzi          Euro\" />");
                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
                for (ItemRFVenditaMance mance : completeRF.getVenditaMance()) {
                    if (mance.getTotale() != 0)
                        body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append(String.format("%-23s", mance.getDescrizione())).append(String.format("%9s", mance.getBattute())).append(String.format("%14s", Utils.decimalFormat(mance.getTotale()))).append("\"").append(" />");
                }

                body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            }
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            body.append("<printNormal operator=\"1\" font=\"2\" data=\"TOTALI\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");
            // The receipts grand total is formatted with %14s directly, while the other totals go
            // through Utils.decimalFormat.
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Scontrini"))
                    .append(" : ")
                    .append(String.format("%14s", completeRF.getItemRFScontrini().getTotaleEuroScontrini()))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Movimenti cassa"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getTotaleMovimentiCassa())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "Fatture"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getItemRFFatture().getTotaleEuro())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"").append("----------------------------------------------").append("\"").append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%-29s", "TOTALE IN CASSA"))
                    .append(" : ")
                    .append(String.format("%14s", Utils.decimalFormat(completeRF.getTotaleInCassa())))
                    .append("\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"* il riepilogo incassi raggruppa le forme di\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"pagamento degli scontrini e delle fatture\" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=");
            body.append("\"\"")
                    .append(" />");

            body.append("<printNormal operator=\"1\" font=\"1\" data=\"Stampato il ")
                    .append(DateController.getInstance(mContext).toCurrentPattern(DateController.internToday()))
                    .append("\"").append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"");
            body.append("\"")
                    .append(" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"PV-PC-CASSIERE\" />");
            body.append("<printNormal operator=\"1\" font=\"1\" data=\"")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0'))
                    .append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append("\" />");
            body.append("<endNonFiscal operator=\"1\" />");
            body.append("</printerNonFiscal>");
            body.append("</s:Body>");
            body.append("</s:Envelope>");

            // The erased-rows log is sent after printing whatever the reply says, and the reply is
            // then returned.
            EpsonFP81IIReplyPacketData pd = sendBody(body.toString());
            MobiposController.SendToCloudEreasedRowsLoggingFile(mContext, ao.getClId(), ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), cassiere, ao.getWSEndpoint());
            return pd;
        } catch (Exception e) {
            // Exceptions are logged and fall through to the -100 reply, and the cloud log step is
            // skipped.
            MainLogger.getInstance(mContext).writeLog("ERROR - PRINT RAPPORTO FINANZIARIO EPSON FP81II - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
        }
        return new EpsonFP81IIReplyPacketData(false, "", -100, "", 0);
    }

    /**
     * A rule of 48 dashes, used by the delivery list to match the 48-character separators
     * elsewhere.
     */
    private static String breakLine() {
        return "------------------------------------------------";
    }

    /**
     * Shortcut for a string resource through the stored context, used by the pre-bill and
     * financial report.
     */
    private String getString(int res) {
        return mContext.getResources().getString(res);
    }
}
