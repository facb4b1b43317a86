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

/**
 * Builds the XML command documents for an RCH printer at one IP and sends them through
 * RCHProtocol. Every printed text line is padded or cut so that it fits a 48-column receipt.
 */
public class RCHPrinter {

    private static RCHPrinter RchPrinterInstance;
    private final DBHandler dbHandler;
    private final Context mContext;
    private final String ip;
    private final RCHProtocol rchProtocol;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;

    protected RCHPrinter(String ip, Context context) {
        this.ip = ip;
        dbHandler = DBHandler.getInstance(context);
        mContext = context;

        ao = MobiPOSApplication.getAo(mContext);

        pv = MobiPOSApplication.getPv(mContext);
        pc = MobiPOSApplication.getPc(mContext);

        rchProtocol = new RCHProtocol(ip, MainLogger.getInstance(mContext));
    }

    /**
     * A single shared instance is kept. It is rebuilt only when the requested IP differs, ignoring
     * case. A call with the same IP reuses the earlier instance and the Context it was built with.
     */
    public static RCHPrinter getInstance(String ip, Context context) {
        if (RchPrinterInstance == null || !ip.equalsIgnoreCase(RchPrinterInstance.getIp())) {
            RchPrinterInstance = new RCHPrinter(ip, context);
        }
        return RchPrinterInstance;
    }

    /**
     * Same rule as getInstance(String, Context), with the IP taken from the printer model.
     */
    public static RCHPrinter getInstance(Context mContext, ModelPrinter printer) {
        if (RchPrinterInstance == null || !printer.getIp().equalsIgnoreCase(RchPrinterInstance.getIp())) {
            RchPrinterInstance = new RCHPrinter(printer.getIp(), mContext);
        }
        return RchPrinterInstance;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Sends both display lines in one Service document. The D1 and D2 commands target the first
     * and second display line.
     */
    public RCHReplyPackedData writeOnDisplay(ItemMonitorFiscale itemMonitorFiscale) {
        String xmlOut = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Service>" +
                "<cmd>=D1/(" + itemMonitorFiscale.getLineOne() + ")</cmd>" +
                "<cmd>=D2/(" + itemMonitorFiscale.getLineTwo() + ")</cmd>" +
                "</Service>";
        return rchProtocol.sendCommandToPrinter(xmlOut);
    }

    /**
     * Prints the cash count. Any exception while the document is built or sent returns a reply
     * with -2 in its fourth field instead of throwing.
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

            // The title is centered in 48 columns, the full print width used by every line below.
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

            // Each row uses a 35-column left-aligned label and a 12-column right-aligned amount,
            // 47 columns in all. Denominations with zero pieces are skipped.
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

            // A missing "descrizione" or "valore" key throws a JSONException. That ends up in the
            // catch block, so nothing is printed.
            double totalAltro = 0;
            for (int i = 0; i < tagliAltro.length(); i++) {
                JSONObject taglioAltro = tagliAltro.getJSONObject(i);
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", taglioAltro.getString("descrizione")))
                        .append(String.format("%12s", Utils.decimalFormat(taglioAltro.getDouble("valore"))))
                        .append(")</cmd>");
                totalAltro += taglioAltro.getDouble("valore");
            }
            // The separator appears only when at least one of the three movement lines below will
            // be printed.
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

            // Withdrawals are passed in as a positive amount and printed negated. For example, 50
            // is shown as -50.
            if (totPrelievi > 0)
                xmlOutBuild.append("<cmd>=\"/(")
                        .append(String.format("%-35s", "PRELIEVI"))
                        .append(String.format("%12s", Utils.decimalFormat(-totPrelievi)))
                        .append(")</cmd>");


            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            // The total counts cash, cards, cheques, credit and the other tenders only. Float,
            // deposits and withdrawals are listed above but not added.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%-35s", "TOTAL IN CASSA"))
                    .append(String.format("%12s", Utils.decimalFormat(totContanti + totCarte + totAssegni + totCredito + totalAltro)))
                    .append(")</cmd>");

            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            xmlOutBuild.append("<cmd>=\"/( )</cmd>");//a capo

            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%47s", "FIRMA"))
                    .append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Each ID is left-padded with zeros, for example 7 becomes "0007". IDs longer than the
            // width are printed in full, not cut.
            xmlOutBuild.append("<cmd>=\"/(")
                    .append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-")
                    .append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-")
                    .append(String.format("%8s", cassiere.getId()).replace(' ', '0'))
                    .append(")</cmd>");
            // The same command both opens and closes the document.
            xmlOutBuild.append("<cmd>=o</cmd>");
            xmlOutBuild.append("</Service>");

            return rchProtocol.sendCommandToPrinter(xmlOutBuild.toString());
        } catch (Exception e) {
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Prints a stock movement. On any exception the error is logged and a reply with -2 in its
     * fourth field is returned.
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
            if (!movimentoMagazzino.getDataDocumento().isEmpty())
                xmlOutBuild.append("<cmd>=\"/(Movimento del : ").
                        append(DateController.getInstance(mContext).toCurrentPatternData(movimentoMagazzino.getDataDocumento())).
                        append(")</cmd>");
            // Series and number are printed only together: the series must be non-empty and the
            // number positive.
            if (!movimentoMagazzino.getSerieDocumento().isEmpty() && movimentoMagazzino.getNumeroDocumento() > 0) {
                xmlOutBuild.append("<cmd>=\"/(Serie/Numero : ").append(movimentoMagazzino.getSerieDocumento())
                        .append("/").append(movimentoMagazzino.getNumeroDocumento()).append(")</cmd>");
            }
            // The type indexes the resource string array directly. Type 0 is never printed, and a
            // type beyond the array length throws and ends up in the catch block.
            if (movimentoMagazzino.getTipoDocumento() > 0) {
                xmlOutBuild.append("<cmd>=\"/(Tipo documento : ").append(mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino)[movimentoMagazzino.getTipoDocumento()])
                        .append(")</cmd>");
            }

            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea

            if (movimentoMagazzino.getNote() != null && !movimentoMagazzino.getNote().isEmpty()) {
                xmlOutBuild.append("<cmd>=\"/(").append(Utils.centerString("Note documento", 48)).append(")</cmd>");
                // Notes are trimmed and split on line feeds. A carriage return left in a line
                // becomes a space.
                String[] splittato = movimentoMagazzino.getNote().trim().split("\n");
                for (String riga : splittato) {
                    String rigaTollerata = riga.replace("\r", " ");
                    // Each line is then cut into 48-column chunks. For example, a 100-character
                    // line prints as 48, 48 and 4 characters.
                    Iterable<String> splittedRiga = Splitter.fixedLength(48).split(rigaTollerata);
                    for (String rigaIt : splittedRiga)
                        xmlOutBuild.append("<cmd>=\"/(").append(rigaIt).append(")</cmd>");
                }
                xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            }

            // Each value is cut so that label plus value fill 48 columns. For example, "Operatore
            // : " is 12 characters plus 36 for the value.
            xmlOutBuild.append("<cmd>=\"/(Operatore : ").append(Utils.substring(movimentoMagazzino.getEuser(), 36)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(Causale : ").append(Utils.substring(movimentoMagazzino.getCausaleMagazzino().getDescrizione(), 38)).append(")</cmd>");

            xmlOutBuild.append("<cmd>=\"/(Punto Vendita : ").append(Utils.substring(pv.getDescrizione(), 32)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(Punto Cassa : ").append(Utils.substring(pc.getDescrizione(), 34)).append(")</cmd>");
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea


            // The header must match the row widths below, since rows are formatted to exact column
            // widths.
            if (movimentoMagazzino.isHaveProductMoney()) {
                xmlOutBuild.append("<cmd>=\"/(Codice          Descrizione                   UM)*2</cmd>");
                xmlOutBuild.append("<cmd>=\"/(       Qta        Prz.Unitario            Total )*2</cmd>");
            } else {
                xmlOutBuild.append("<cmd>=\"/(Codice      Descrizione              UM      Qta)*2</cmd>");
            }
            xmlOutBuild.append("<cmd>=\"/(------------------------------------------------)</cmd>");//linea
            for (ProdottoMovimentoMagazzino prodomm : movimentoMagazzino.getProdotti()) {
                if (movimentoMagazzino.isHaveProductMoney()) {
                    // First row: code 15, space, description 26, space, unit 5, for 48 in all.
                    xmlOutBuild.append("<cmd>=\"/(")
                            .append(String.format("%-15s", Utils.substring(prodomm.getCodice(), 15)))
                            .append(" ").append(String.format("%-26s", Utils.substring(prodomm.getDescrizione(), 26))
                            )
                            .append(" ").append(String.format("%5s", Utils.substring(prodomm.getUom(), 5)))
                            .append(")</cmd>");

                    // Second row: quantity 10, space, unit price 19, space, total 17, for 48 in
                    // all.
                    xmlOutBuild.append("<cmd>=\"/(")
                            .append(String.format("%10s", Utils.threeDecimalFormat(prodomm.getQta())))
                            .append(" ").append(String.format("%19s", Utils.decimalFormat(prodomm.getPrezzo())))
                            .append(" ").append(String.format("%17s", Utils.decimalFormat(prodomm.getTotale())))
                            .append(")</cmd>");
                } else {
                    // Single row: code 11, space, description 23, space, unit 3, space, quantity
                    // 8, for 48 in all.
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
            // Unlike the cash count, the store and till IDs here come from the store and till
            // models, not from the activation object.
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
            MainLogger.getInstance(mContext).writeLog("ERROR - STAMPA MOVIMENTO MAGAZZINO  RCH - " + e.getMessage() + " - " + Arrays.toString(e.getStackTrace()));
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }
}
