package it.brasabex.mobipos.printers.rch;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentItem;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds XML Service documents made of 48-character cmd lines and sends them to the printer
 * through RCHProtocol.
 */
public class RCHPrinter {

    private final Context mContext;
    private final PuntoVendita pv;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final RCHProtocol rchProtocol;
    private final DBHandler dbHandler;

    /**
     * Stampa il resoconto del tavolo selezionato
     */
    public RCHReplyPackedData stampaRescontoTavolo(OperatoreAbstract op, Tavolo tavolo, Sala sala, int conto) {
        // The whole document is built in memory and sent once, so a failure while building means
        // nothing is printed.
        try {
            StringBuilder msg = new StringBuilder();
            TreeNode<MovimentoRisto> movimento = dbHandler.getMovimentBy(tavolo.getId(), tavolo.getIdSala(), conto);
            int coperti = dbHandler.getCopertiFromTavoloAndSala(tavolo.getId(), tavolo.getIdSala(), conto, false);

            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(Utils.centerString("RESOCONTO TAVOLO", 48)).append(")*2</cmd>");
            // The account number is appended only when the table has more than one account.
            msg.append("<cmd>=\"/(").append(Utils.centerString(tavolo.getDescrizionePrint() + " - " + sala.getDescrizione() + (tavolo.getConti().size() > 1 ? "  - C : " + conto : ""), 48)).append(")*2</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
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
                    // A date header is printed only when the parsed date differs from the last one
                    // printed. Rows from different days must arrive ordered by date, or the same
                    // day's header is printed again.
                    if (dayPrinted == null || !dayPrinted.equals(DateController.getInternationalPatternData().parse(rigaVendita.getDataIns()))) {
                        dayPrinted = DateController.getInternationalPatternData().parse(rigaVendita.getDataIns());
                        msg.append("<cmd>=\"/( )</cmd>").append("<cmd>=\"/(").append(DateController.getInstance(mContext).getCurrentPatternData().format(dayPrinted)).append(")*2</cmd>");
                    }
                }
                // Rows of type C and O are skipped before any counting, so they add nothing to the
                // quantity or the total.
                if (rigaVendita.getTipo().equalsIgnoreCase("C") || rigaVendita.getTipo().equalsIgnoreCase("O")) {
                    continue;
                }
                // Rows of type SC and SCF print only an amount, 35 + 1 + 12 = 48 characters. They
                // add to the total but not to the piece count.
                if (rigaVendita.getTipo().equalsIgnoreCase("SC") || rigaVendita.getTipo().equalsIgnoreCase("SCF")) {
                    msg.append("<cmd>=\"/(").append(String.format("%-35s", Utils.substring(rigaVendita.getDescrizioneProdottoEcr(), 35)) + " " + String.format("%12s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                } else {
                    qty += rigaVendita.getQty();
                    // Product columns are 26 + 1 + 10 + 1 + 10 = 48 characters, the same width
                    // that centerString uses for every line.
                    msg.append("<cmd>=\"/(").append(String.format("%-26s", Utils.substring(rigaVendita.getDescrizioneProdottoEcr(), 26)) + " " + String.format("%10s", rigaVendita.getQtyToPrint()) + " " + String.format("%10s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                }
                total += rigaVendita.getTotale();
            }
            msg.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // "TOTALE " is 7 characters, so padding the amount to 41 fills the 48-character line.
            msg.append("<cmd>=\"/(").append("TOTALE " + String.format("%41s", Utils.decimalFormat((0 + total)))).append(")</cmd>");
            String qtyString = Utils.threeDecimalFormat(qty) + " pezzi";
            // A whole quantity prints without decimals, so 3.0 gives "3 pezzi" rather than the
            // three-decimal form.
            if (qty % 1.0 == 0) {
                qtyString = (int) qty + " pezzi";
            }
            // The cast truncates, so a quantity of exactly 1 becomes "1 pezzo" by replacing the
            // only "i" in the text.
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
            // On any exception a locally built reply is returned without contacting the printer.
            return new RCHReplyPackedData(0, 0, 0, 1, 0);
        }
    }

    public RCHReplyPackedData PrintReportScartiInPeriod(ArrayList<Scarto> sendedScarti, Cassiere cassiere, FilterItemMovimentiScarto filter) {
        try {
            StringBuilder msg = new StringBuilder();

            //Stampa l'header del movimento di scarto
            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            // Dates in the filter are compared as text, ignoring case. Equal dates print a
            // single-day title, and different dates print a range title.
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
                msg.append(stampaCorpoScarto(scarto));
            }
            msg.append("<cmd>=\"/( )</cmd>");
            //Stampa il footer del movimento
            msg.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Each id is left-padded with zeros and never truncated: point of sale 3, till 15 and
            // cashier 42 give "0003-0015-00000042".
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
     * Builds the body for one waste movement without the Service wrapper. On any exception it
     * returns an empty string, and the caller still prints its header and footer.
     */
    private String stampaCorpoScarto(Scarto scarto){
        try{
            StringBuilder str = new StringBuilder();
            HashMap<String, ItemResocontoUm> susi = new HashMap<>();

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
            str.append("<cmd>=\"/(").append(String.format("%-28s", "PRODOTTO") + String.format("%-4s", "UM") + String.format("%7s", "Q.TA'") + String.format("%7s", "TOTAL")).append(")</cmd>");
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
            return "";
        }
    }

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
            // The footer is built the same way as in the period report, so the two printouts
            // match.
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

    public void ZReport() {
        try {
            // The four commands are sent as separate documents in this fixed order, and their
            // replies are discarded. An exception stops the remaining commands.
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C1</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C3</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C10</cmd>" + "</Service>");
            rchProtocol.sendCommandToPrinter("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<Service>" + "<cmd>=C1</cmd>" + "</Service>");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printRicevutaPos(HashMap<String, ElectronicPaymentStructure> ep){
        for(Map.Entry<String, ElectronicPaymentStructure> m : ep.entrySet()){
            for(ElectronicPaymentItem i : m.getValue().getElectronicPaymentItems()){
                // Only paid items that carry a non-empty receipt text are printed.
                if(i.isPayed() && !i.getPaymentPosResult().getRicevuta().isEmpty()){
                    int ripetizioni = 0;
                    // Copy count priority: the Satispay key with its flag enabled, then a Pagamico
                    // drawer set as a bank POS, then the generic POS receipt flag. Otherwise the
                    // count stays zero and nothing prints.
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
                        // The receipt is split first on triple newlines and then on single
                        // newlines. Each line is centred to 48 characters, and the triple-newline
                        // separators themselves are not printed.
                        String[] normal = i.getPaymentPosResult().getRicevuta().split("\\n\\n\\n");
                        for (String normal1 : normal) {
                            String combo1[] = normal1.split("\\n");
                            for (String aCombo1 : combo1) {
                                b.append("<cmd>=\"/(").append(Utils.centerString(aCombo1, 48)).append(")</cmd>");
                            }
                        }
                        b.append("<cmd>=o</cmd>");
                        b.append("</Service>");
                        // Every copy is sent as its own document and the reply is ignored. This
                        // method catches nothing, so exceptions reach the caller.
                        rchProtocol.sendCommandToPrinter(b.toString());
                    }
                }
            }
        }
    }

    /**
     * Sends the given document unchanged. The caller must supply the full XML Service wrapper.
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
        try {
            StringBuilder msg = new StringBuilder();
            msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            msg.append("<Service>");
            msg.append("<cmd>=o</cmd>");
            msg.append("<cmd>=\"/( )</cmd>");
            msg.append("<cmd>=\"/(").append(Utils.centerString(getString(R.string.fid1), 48)).append(")*2</cmd>");
            msg.append("<cmd>=\"/( ").append(
                    Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
            // The first figure is derived as available plus used points.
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
            // The fourth reply value here is -2, where the table summary uses 1.
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

    /**
     * Restituisce i comandi di stampa della situazione dei punti della carta fidelity
     *
     * @param fidelity Carta fidelity del cliente
     */
    public static String stampaSituazionePunti(Venban ven, CloudOrdini ordini, Fidelity fidelity) {
        StringBuilder builder = new StringBuilder();
        int puntiDisponibili = (fidelity.getPuntiDisponibli());
        builder.append("<cmd>=\"/( )</cmd>");
        builder.append("<cmd>=\"/(Situazione Punti)</cmd>");
        builder.append("<cmd>=\"/(FIDELITY CARD : ").append(fidelity.getNumCard()).append(")</cmd>");
        if (ven != null) {
            int puntiUsatiInCassa = ven.getVenbanFidelity().getPuntiUsati();
            // Available points become the stored balance plus the points earned minus the points
            // used in this sale. For example, 100 + 10 − 30 = 80.
            puntiDisponibili += (ven.getVenbanFidelity().getPuntiPresi() - ven.getVenbanFidelity().getPuntiUsati());
            // Points used by the orders only increase the printed "used" figure. They do not
            // change the available balance.
            if (ordini != null) puntiUsatiInCassa += ordini.getPuntiUsati();
            builder.append("<cmd>=\"/(Punti Utilizzati: ").append(puntiUsatiInCassa).append(")</cmd>");
            builder.append("<cmd>=\"/(Punti Guadagnati: ").append(ven.getVenbanFidelity().getPuntiPresi()).append(")</cmd>");
            builder.append("<cmd>=\"/(Punti Saldo Precedente: ").append(fidelity.getPuntiDisponibli()).append(")</cmd>");
        }

        builder.append("<cmd>=\"/(Punti Disponibili: ").append(puntiDisponibili).append(")</cmd>");
        builder.append("<cmd>=\"/( )</cmd>");
        return builder.toString();
    }
}
