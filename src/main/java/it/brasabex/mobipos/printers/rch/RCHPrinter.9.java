package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.evalue.TypeOperationStampaDrawer;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.configurazione.drawer.ItemDenominationStampa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;

/**
 * Builds RCH printer jobs as XML "Service" documents, one "cmd" per printed line, padded to a
 * 48-character line.
 */
public class RCHPrinter {
    private final RCHProtocol rchProtocol;
    private final Context mContext;
    private final ActivationObject ao;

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
                // Values are divided by 100 before summing, so a value of 200 with 3 pieces adds
                // 6.0 to the total.
                totaleEur += (double) denomination.getPezzi() * (denomination.getValue() / 100.0);
                // The 22 + 1 + 25 widths add up to the 48-character line. Widths are minimums, so
                // a longer value runs past the line.
                xml.append("<cmd>=\"/(").append(String.format("%-22s", Utils.decimalFormat(denomination.getValue() / 100.0))).append(" ").append(String.format("%25s", denomination.getPezzi())).append(")</cmd>");
            }
            xml.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-20s", "TOTAL PEZZI : ")).append(String.format("%28s", totalPezzi_)).append(")</cmd>");
            xml.append("<cmd>=\"/(").append(String.format("%-20s", "TOTAL EUR : ")).append(String.format("%28s", Utils.decimalFormat(totaleEur))).append(")</cmd>");
            xml.append("<cmd>=\"/( )</cmd>");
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

    public RCHReplyPackedData stampaErrorePos (String infoPos, Cassiere cassiere, double importo) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("Pos bancario ", 48)).append(")*2</cmd>");
            xml.append("<cmd>=\"/(").append(Utils.centerString("Pagamento non eseguito", 48)).append(")*2</cmd>");
            // Splitting on blank lines and then on single newlines drops the blank separators, so
            // "a\n\nb" prints as two centred lines with no gap.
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
            // Ids are left-padded with zeros and never cut, so 12, 3 and 45 print as
            // "0012-0003-00000045".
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
            // Each entry is matched to the first entry in denominationValigia with the same value.
            // Entries found only in denominationValigia are never printed or counted.
            for (ItemDenominationStampa denominationCassetto_ : denominationCassetto) {
                ItemDenominationStampa denominationValigia_ = null;
                for (ItemDenominationStampa tmp : denominationValigia) {
                    if (tmp.getValue() == denominationCassetto_.getValue()) {
                        denominationValigia_ = tmp;
                        break;
                    }
                }

                // The CA piece count comes from the matched entry and the rest of this entry's
                // pieces go under its own tipo. For example, value 500 with 10 pieces and a match
                // of 4 gives a CA row of 4 pieces (20.0) and a second row of 6 pieces (30.0).
                int pezziCassetto = (denominationValigia_ != null ? denominationValigia_.getPezzi() : 0);
                countPezziCassetto += pezziCassetto;
                // If the matched entry has more pieces than this one, the remainder is negative
                // and is still printed and summed.
                int pezziValigia = denominationCassetto_.getPezzi() - pezziCassetto;
                totalPezzi += denominationCassetto_.getPezzi();

                double totCassetto_ = Precision.round(denominationCassetto_.getValue() * (double) pezziCassetto / 100.0, 2, 4);
                double totValigia_ = Precision.round(denominationCassetto_.getValue() * (double) pezziValigia / 100.0, 2, 4);

                // Only tipo "OF" counts toward OVERFLOW, and every other tipo goes to VALIGIA. A
                // null tipo throws here and the whole print returns the error reply.
                if (denominationCassetto_.getTipo().equals("OF")) {
                    countPezziOver += pezziValigia;
                    totOver += denominationCassetto_.getValue() / 100.0 * (double) pezziValigia;
                } else {
                    totValigia += denominationCassetto_.getValue() / 100.0 * (double) pezziValigia;
                    countPezziValigia += pezziValigia;
                }

                // This sums unrounded amounts, while the row above prints the rounded
                // totCassetto_.
                totCassetto += (double) pezziCassetto * (denominationCassetto_.getValue() / 100.0);

                // In valigia mode the CA rows are hidden, but their pieces and amounts are still
                // added up in the loop.
                if (pezziCassetto != 0) {
                    if (!isValigia)
                        xml.append("<cmd>=\"/(").append(String.format("%-14s", Utils.decimalFormat(((double) denominationCassetto_.getValue() / 100.0)))).append(String.format("%9s", pezziCassetto)).append(String.format("%17s", Utils.decimalFormat(totCassetto_))).append(String.format("%8s", "CA")).append(")</cmd>");
                }

                if (pezziValigia != 0) {
                    xml.append("<cmd>=\"/(").append(String.format("%-14s", Utils.decimalFormat(((double) denominationCassetto_.getValue() / 100.0)))).append(String.format("%9s", pezziValigia)).append(String.format("%17s", Utils.decimalFormat(totValigia_))).append(String.format("%8s", denominationCassetto_.getTipo())).append(")</cmd>");
                }
            }

            // Drawer totals are cleared only after the loop. This keeps them out of TOTAL and
            // makes the difference below never positive in valigia mode.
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
            // A null fondoCassa skips the whole section. An empty list still prints the header
            // with zero totals.
            if (fondoCassa != null) {
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                xml.append("<cmd>=\"/(FONDO CASSA)*2</cmd>");
                xml.append("<cmd>=\"/(DESCRIZIONE             PZ.               TOTAL)*2</cmd>");
                double totFondoCassa = 0.0;
                int totPezzi = 0;
                for (ItemDenominationStampa denominationCassa : fondoCassa) {
                    totPezzi += denominationCassa.getPezzi();
                    totFondoCassa += denominationCassa.getPezzi() * denominationCassa.getValue() / 100.0;
                    // Fondo cassa rows use 17 + 10 + 20 = 47 columns, a different layout from the
                    // inventory rows above.
                    xml.append("<cmd>=\"/(").append(String.format("%-17s", Utils.decimalFormat((double) denominationCassa.getValue() / 100.0))).append(String.format("%10s", denominationCassa.getPezzi())).append(String.format("%20s", Utils.decimalFormat(denominationCassa.getPezzi() * denominationCassa.getValue() / 100.0))).append(")</cmd>");
                }
                xml.append("<cmd>=\"/(").append(String.format("%-17s", "TOTAL")).append(String.format("%10s", totPezzi)).append(String.format("%20s", Utils.decimalFormat(Precision.round(totFondoCassa, 2, 4)))).append(")*2</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                // With a drawer of 250.0 and a fondo cassa of 200.0, the VERSAMENTO line shows
                // 50.0. With a drawer of 150.0 the negative result is clamped to 0 below.
                double differenza = Utils.substract(totCassetto, totFondoCassa);
                xml.append("<cmd>=\"/(SUBTOTAL)</cmd>");
                xml.append("<cmd>=\"/(").append(Utils.centerString("------------------------------------------------", 48)).append(")</cmd>");
                // INVENTARIO includes valigia and overflow, but the deposit difference uses only
                // the drawer total.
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

    public RCHReplyPackedData stampaOperationDrawer(double importo, int nDocumento, TypeOperationStampaDrawer type) {
        try {
            StringBuilder xml = new StringBuilder();
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xml.append("<Service>");
            xml.append("<cmd>=o</cmd>");
            // There is no default branch, so any other type prints no title here and no amount
            // line below.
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
                    // The inner string is already 21 + 22 = 43 characters, so the outer %-25s adds
                    // no padding. The amount ends right-aligned in the last 22 columns.
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo non erogato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
                case RIMOZIONEVALIGIA:
                // Archiving and suitcase removal print the same amount label.
                case ARCHIVIAZIONE:
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo valigia :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
                case ERRHARDWARE:
                    xml.append("<cmd>=\"/(").append(String.format("%-25s", "Importo versato :" + String.format("%22s", "EUR : " + Utils.decimalFormat(importo)))).append(")</cmd>");
                    break;
            }
            xml.append("<cmd>=\"/( )</cmd>");
            // The document line is printed only for positive numbers, so 0 or a negative number
            // means there is no document to cite.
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
     * Sends a void command built from the return document's date, Z-closure number and document
     * number, in that fixed order. Any exception, such as a null reso, returns false rather than
     * being thrown.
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
}
