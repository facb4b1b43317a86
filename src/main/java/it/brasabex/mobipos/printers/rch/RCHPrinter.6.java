package it.brasabex.mobipos.printers.rch;

import android.content.Context;
import it.brasabex.library.printerlibrary.rch.RCHProtocol;
import it.brasabex.library.printerlibrary.rch.RCHReplyPackedData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Collectors;

public class RCHPrinter {
    private final Context mContext;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final ActivationObject ao;
    private final RCHProtocol rchProtocol;

    /**
     * Funzione per la stampa del preconto
     *
     * @param stampa stampa da stampare
     * @return esito operazione
     */
    public RCHReplyPackedData stampaPreconto(ItemPrecontoStampa stampa) {
        try {
            // Collects the distinct product ids of sale rows only. When this check fails, nothing
            // is sent to the printer and an all-zero reply is returned, so callers can tell it
            // apart from the failure reply in the catch block.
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

            if (stampa.getTavolo() != null && stampa.getSala() != null) {
                cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
                // Branch order matters. Table 0 with room 0 is the counter, and a takeaway in room
                // 0 is tested before the -100 id check.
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
                    // The phone number is printed only when the takeaway customer exists and has a
                    // non-empty phone.
                    Cliente c = dbHandler.getClienteById((((Asporto) stampa.getTavolo()).getIdClienteAsporto()));
                    if (c != null && !c.getPhone().isEmpty()) {
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.phone)).append(")</cmd>");
                        cmd.append("<cmd>=\"/(  ").append(c.getPhone()).append(")</cmd>");
                    }
                    if (!((Asporto) stampa.getTavolo()).getIndirizzo().isEmpty()) {
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.adress)).append(")</cmd>");
                        stampaNote(((Asporto) stampa.getTavolo()).getIndirizzo());
                    }
                    // The rider, payment and change lines apply only to the DOMICILIO type.
                    if (((Asporto) stampa.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                        if (!((Asporto) stampa.getTavolo()).getDescRider().isEmpty()) {
                            cmd.append("<cmd>=\"/(- ").append(getString(R.string.rider)).append(")</cmd>");
                            cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getDescRider()).append(")</cmd>");
                        }
                        cmd.append("<cmd>=\"/(- ").append(getString(R.string.payment)).append(")</cmd>");
                        cmd.append("<cmd>=\"/(  ").append(((Asporto) stampa.getTavolo()).getTipoPagamentoPrint(mContext)).append(")</cmd>");
                        // Change is printed only when it is greater than zero.
                        if (((Asporto) stampa.getTavolo()).getRestoCosegnato() > 0) {
                            cmd.append("<cmd>=\"/(- ").append(getString(R.string.restoConsegnato)).append(")</cmd>");
                            cmd.append("<cmd>=\"/(  ").append(Utils.decimalFormat(((Asporto) stampa.getTavolo()).getRestoCosegnato())).append(")</cmd>");
                        }
                    }
                    if (!((Asporto) stampa.getTavolo()).getNote().isEmpty()) {
                        cmd.append("<cmd>=\"/(- Note)</cmd>");
                        stampaNote(((Asporto) stampa.getTavolo()).getNote());
                    }
                } else if (stampa.getTavolo().getId() == -100) {
                    cmd.append("<cmd>=\"/(").append(getString(R.string.prPrintDelivery)).append(stampa.getTavolo().getDescrizionePrint()).append(")</cmd>");
                } else {
                    cmd.append("<cmd>=\"/(").append(getString(R.string.table)).append(" : ").append(stampa.getTavolo().getDescrizionePrint()).append(")</cmd>");
                    cmd.append("<cmd>=\"/(").append(getString(R.string.sala)).append(" : ").append(stampa.getSala().getDescrizione()).append(")</cmd>");
                    // The account description is printed only when the table has more than one
                    // account.
                    if (stampa.getTavolo().getnConto() > 1)
                        cmd.append("<cmd>=\"/(").append(getString(R.string.cc)).append(" : ").append(stampa.getTavolo().getDescrizioneConto()).append(")</cmd>");
                }
                cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            }
            // The ticket number is printed only when there are no queue codes, since those get
            // their own section further down.
            if (stampa.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (stampa.getEliminaCodes() == null || stampa.getEliminaCodes().isEmpty())) {
                cmd.append("<cmd>=\"/( )</cmd>");
                cmd.append("<cmd>=\"/(TICKET NUMERO : ").append(stampa.getNumeroTicket()).append(")</cmd>");
                cmd.append("<cmd>=\"/( )</cmd>");
            }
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
                        if (rigaVendita.getTipo().equalsIgnoreCase("O")) {
                            // The running cover count is cast to int after every row, so
                            // fractional quantities are truncated as they accumulate. Cover rows
                            // print no line of their own; their sum appears once as COPERTO after
                            // the items.
                            coperti = (int) (coperti + rigaVendita.getQty());
                            totaleCoperti += rigaVendita.getTotale();
                        } else if (rigaVendita.getTipo().equalsIgnoreCase("SRV")) {
                            totaleServizio += rigaVendita.getTotale();
                        } else if (rigaVendita.getTipo().equalsIgnoreCase("SC") || rigaVendita.getTipo().equalsIgnoreCase("SCC") || rigaVendita.getTipo().equalsIgnoreCase("SCF")) {
                            // The widths 35 + 1 space + 12 give 48 characters, the same width as
                            // the dashed separators and the centred header lines. Keep every
                            // column pair summing to 48.
                            cmd.append("<cmd>=\"/(").append(String.format("%-35s", rigaVendita.getDescrizioneProdottoEcr())).append(" ").append(String.format("%12s", Utils.decimalFormat(rigaVendita.getTotale()))).append(")</cmd>");
                        } else {
                            if (rigaVendita.getQty() != 1)
                                cmd.append("<cmd>=\"/(").append(rigaVendita.getQtyToPrint()).append(" x ").append(Utils.decimalFormat(rigaVendita.getPrezzo())).append(")</cmd>");
                            // The product line shows the gross amount qty × price rounded to 2
                            // decimals. The discount line below shows qty × (price − discounted
                            // price). For example, qty 2, price 5.00 and discounted 4.50 print
                            // 10.00 and then -1.00.
                            cmd.append("<cmd>=\"/(").append(String.format("%-35s", rigaVendita.getDescrizioneProdottoEcr())).append(" ").append(String.format("%12s", Utils.decimalFormat(Precision.round(rigaVendita.getQty() * rigaVendita.getPrezzo(), 2, 4)))).append(")</cmd>");
                            if (rigaVendita.getPrezzo() != rigaVendita.getPrezzoScontato())
                                cmd.append("<cmd>=\"/(").append(String.format("%-35s", "SCONTO " + Utils.decimalFormat(rigaVendita.getSconto()) + " %")).append(" ").append(String.format("%12s", "-" + Utils.decimalFormat(Precision.round(rigaVendita.getQty() * Utils.substract(rigaVendita.getPrezzo(), rigaVendita.getPrezzoScontato()), 2, 4)))).append(")</cmd>");
                        }
                        total += rigaVendita.getTotale();
                    }
                    // Rows skipped by the exclusion check still count here. So totale (the service
                    // base) can exceed total (the printed TOTAL). PVP and C rows never count
                    // toward either.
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
            if (totaleServizio == 0 && stampa.getSala() != null && stampa.getSala().isServizioAutomatico()) {
                // Automatic service is a percentage of totale, which by now holds excluded rows
                // and venban extras as well as printed rows. For example, totale 50.00 at 10 %
                // gives 5.00. It is added to the printed total only, and only when no SRV row has
                // already set a service amount.
                totaleServizio = Precision.round((totale * stampa.getSala().getServizioPerc()) / 100.0, 2, 4);
                total += totaleServizio;
            }
            if (totaleServizio != 0)
                cmd.append("<cmd>=\"/(").append(String.format("%-35s", "SERVIZIO ")).append(" ").append(String.format("%12s", Utils.decimalFormat(totaleServizio))).append(")</cmd>");
            if (pc.getContoRomana() && stampa.getNumeroContiRomana() > 1)
                cmd.append("<cmd>=\"/(Tot. a Persona:").append(Utils.decimalFormat(total / stampa.getNumeroContiRomana())).append(" Euro)</cmd>");
            cmd.append("<cmd>=\"/(------------------------------------------------)</cmd>");
            // TOTAL uses a 38 + 10 split, still 48 characters wide, and ends in *2 like the header
            // lines.
            cmd.append("<cmd>=\"/(").append(String.format("%-38s", "TOTAL")).append(String.format("%10s", Utils.decimalFormat(total))).append(")*2</cmd>");
            cmd.append("<cmd>=\"/()</cmd>");
            if (coperti != 0) {
                cmd.append("<cmd>=\"/(Num. Coperti: ").append(coperti).append(")</cmd>");
            }
            cmd.append("<cmd>=\"/()</cmd>");

            //PIE
            if (intestazione != null) {
                // A footer line is printed only when it is present, not blank, and has behaviour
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
                // The whole queue-ticket section is printed only when updatePreparazioneCode
                // returns true. Otherwise the receipt goes out without it.
                if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(stampa.getEliminaCodes())) {
                    cmd.append("<cmd>=\"/( )</cmd>");
                    //HEADER
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        for (String row : pc.getHeaderEliminaCode().split("\\n")) {
                            cmd.append("<cmd>=\"").append(Utils.centerString(row, 48)).append(")</cmd>");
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
                            cmd.append("<cmd>=\"").append(Utils.centerString(row, 48)).append(")</cmd>");
                        }
                    }
                    cmd.append("<cmd>=\"/( )</cmd>");
                }
            }
            cmd.append("<cmd>=\"/(PV-PC-CASSIERE)</cmd>");
            // Ids are left-padded with zeros to 4, 4 and 8 characters, so 12 becomes "0012".
            // Longer ids are not cut.
            cmd.append("<cmd>=\"/(").append(String.format("%4s", ao.getIdPuntoVendita()).replace(' ', '0')).append("-").append(String.format("%4s", ao.getIdPuntoCassa()).replace(' ', '0')).append("-").append(String.format("%8s", stampa.getOperatore().getId()).replace(' ', '0')).append(")</cmd>");

            // The command list opens and closes with the same =o command. Any new line must go
            // between the two.
            cmd.append("<cmd>=o</cmd>");
            cmd.append("</Service>");

            return rchProtocol.sendCommandToPrinter(cmd.toString());
        } catch (Exception e) {
            e.printStackTrace();
            MainLogger.getInstance(mContext).writeLog("STAMPA PRECONTO RCH EXCEPTION " + e.getMessage());
            return new RCHReplyPackedData(0, 0, 0, -2, 0);
        }
    }

}
