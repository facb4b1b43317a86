package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SF20Printer {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);

    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final ModelPrinter modelPrinter;
    private final ActivationObject ao;
    private final Context mContext;

    private final IAxonMicrelecProtocol instance;

    /**
     * Method to print preconto.
     *
     * @param item the ItemPrecontoStampa object
     * @return the AxonMicrelecReplyPacketData object
     */
    public AxonMicrelecReplyPacketData stampaPreconto(ItemPrecontoStampa item) {
        /* create a data packet for action response */
        final AxonMicrelecReplyPacketData data;
        try {
            /* Check that at least one sold product is not excluded */
            final List<Long> idProdottos = item.getVenbanRows().toValueList().stream().filter(RigaVenditaAbstract::isRowVendita).mapToLong(RigaVenditaAbstract::getIdProdotto).distinct().boxed().collect(Collectors.toList());
            // Only sale rows count here, one id per product. If every one of them is excluded, the
            // method returns -550021 before any printer command. The finally block still calls
            // disconnect on this path.
            if (!dbHandler.contaisNotEsclusi(new ArrayList<>(idProdottos), 1)) {
                return new AxonMicrelecReplyPacketData(-550021, "");
            }
            instanceAxon();
            // A status error here throws before queuing starts, and its reply is returned by the
            // first catch.
            instance.checkPrinterStatus();
            /* Start queuing the packets */
            instance.startQueuing();
            /* print header */
            stampaIntestazione(3, true);
            /* definition Table */
            if (item.getTavolo() != null && item.getSala() != null) {
                instance.printNonFiscalBreakLine();
                // Table and room ids both 0 mean a counter sale.
                if (item.getTavolo().getId() == 0 && item.getSala().getId() == 0) {
                    /* If no table and no room, print BANCO */
                    instance.printNonFiscalLine(mContext.getString(R.string.banco), NO_PARAMS);
                } else {
                    // The takeaway block needs room id 0 and an Asporto table. Any other
                    // combination prints table and room.
                    if (item.getSala().getId() == 0 && item.getTavolo() instanceof Asporto) {
                        /* If takeaway, print the delivery data */
                        instance.printNonFiscalLine("  " + mContext.getString(R.string.prDatiAsporto) + ((Asporto) item.getTavolo()).getNumero(), BOLD_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.customerUpper), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + item.getTavolo().getDescrizionePrint(), NO_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.typeConsegnaUpper), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getTipoDesc(mContext), NO_PARAMS);
                        instance.printNonFiscalLine("- " + mContext.getString(R.string.prDataDelivery), BOLD_PARAMS);
                        instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getDataOraConsegnaCurrent(mContext).replace("/", "-"), NO_PARAMS);
                        final Cliente cliente = dbHandler.getClienteById(((Asporto) item.getTavolo()).getIdClienteAsporto());
                        // The phone is printed only if the customer exists and has a non-empty
                        // number.
                        if (cliente != null && !cliente.getPhone().isEmpty()) {
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.phone), BOLD_PARAMS);
                            instance.printNonFiscalLine("  " + cliente.getPhone(), NO_PARAMS);
                        }
                        if (!((Asporto) item.getTavolo()).getIndirizzo().isEmpty()) {
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.adress), BOLD_PARAMS);
                            instance.printNonFiscalMultiLine(((Asporto) item.getTavolo()).getIndirizzo(), NO_PARAMS);
                        }
                        // Comparing ordinals gives the same result as comparing the enum constants
                        // themselves.
                        if (((Asporto) item.getTavolo()).getTipo().ordinal() == Asporto.Tipo.DOMICILIO.ordinal()) {
                            if (!((Asporto) item.getTavolo()).getDescRider().isEmpty()) {
                                instance.printNonFiscalLine("- " + mContext.getString(R.string.rider), BOLD_PARAMS);
                                instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getDescRider(), NO_PARAMS);
                            }
                            instance.printNonFiscalLine("- " + mContext.getString(R.string.payment), BOLD_PARAMS);
                            instance.printNonFiscalLine("  " + ((Asporto) item.getTavolo()).getTipoPagamentoPrint(mContext), NO_PARAMS);
                            if (((Asporto) item.getTavolo()).getRestoCosegnato() > 0) {
                                instance.printNonFiscalLine("- " + mContext.getString(R.string.restoConsegnato), BOLD_PARAMS);
                                instance.printNonFiscalLine("  " + Utils.decimalFormat(((Asporto) item.getTavolo()).getRestoCosegnato()), NO_PARAMS);
                            }
                        }
                        if (!((Asporto) item.getTavolo()).getNote().isEmpty()) {
                            instance.printNonFiscalLine("- Note", BOLD_PARAMS);
                            instance.printNonFiscalMultiLine(((Asporto) item.getTavolo()).getNote(), BOLD_PARAMS);
                        }
                    } else {
                        /* print table, room and, with more than one account, the account */
                        instance.printNonFiscalLine(mContext.getString(R.string.table) + " : " + item.getTavolo().getDescrizionePrint(), NO_PARAMS);

                        instance.printNonFiscalLine(mContext.getString(R.string.sala) + " : " + item.getSala().getDescrizione(), NO_PARAMS);

                        // The account line is added only when the table has more than one account.
                        if (item.getTavolo().getnConto() > 1) {
                            instance.printNonFiscalLine(mContext.getString(R.string.cc) + " : " + item.getDescConto(), NO_PARAMS);
                        }
                    }
                }
                instance.printNonFiscalBreakLine();
            }
            // The ticket number is printed only when there are no queue codes, because the queue
            // numbers are printed further down instead.
            if (item.getNumeroTicket() != 0 && pc.getStampaNumeroTicket() && (item.getEliminaCodes() == null || item.getEliminaCodes().isEmpty())) {
                instance.printNonFiscalEmptyLine();
                instance.printNonFiscalLine("TICKET NUMERO : " + item.getNumeroTicket(), D_HEIGHT_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            if (item.havePrintConto()) {
                instance.printNonFiscalLine(mContext.getResources().getString(R.string.p_03) + Utils.substring(dbHandler.getContoById(item.getnConto()).getDescrizione(), 30), D_HEIGHT_PARAMS);
            }
            instance.printNonFiscalLine("Operatore : " + item.getOperatore().getNominativo(), D_HEIGHT_PARAMS);
            instance.printNonFiscalBreakLine();
            /* Declare variables for sums */
            double tot = 0;
            double coperto = 0;
            double servizio = 0;
            int nCoperti = 0;
            // This sum includes every row except PVP, whether printed or not.
            double totRighe = 0;
            /* Iterate the rows, printing only the ones not excluded */
            for (TreeNode node : item.getVenbanRows().toTreeList()) {
                final RigaVenditaAbstract riga = (RigaVenditaAbstract) node.getValue();
                // PVP rows are skipped entirely and count in neither tot nor totRighe.
                if (riga.getTipo().equalsIgnoreCase("PVP")) {
                    continue;
                }
                final long idProdotto = MobiposController.getIdProductByRowOnList(node);
                if (!riga.getTipo().equalsIgnoreCase("C") && !dbHandler.getEscludiByProductId(idProdotto, 1)) {
                    if (riga.getTipo().equalsIgnoreCase("O")) {
                        nCoperti += riga.getQty();
                        coperto += riga.getTotale();
                    } else if (riga.getTipo().equalsIgnoreCase("SRV")) {
                        servizio += riga.getTotale();
                    } else if (riga.getTipo().equalsIgnoreCase("SC") || riga.getTipo().equalsIgnoreCase("SCF") || riga.getTipo().equalsIgnoreCase("SCC")) {
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                    } else if (riga.getTipo().equalsIgnoreCase("MR")) {
                        // The "* " prefix takes two characters, so the description limit is 16
                        // less than the row width instead of 14.
                        instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "* " + riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(16)), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                    } else {
                        /* row products */
                        final Prodotto prodotto = dbHandler.getProductById(idProdotto, pv.getCountryId(), riga.getIdListino());
                        if (prodotto != null && prodotto.getaPeso()) {
                            instance.printNonFiscalLine(riga.getDescrizioneProdottoEcr(), NO_PARAMS);
                            instance.printNonFiscalLine((riga.getTara() > 0 ? "Tara " + Utils.threeDecimalFormat(riga.getTara()) + " kg " : "") + "Netto " + Utils.threeDecimalFormat(riga.getQty()) + " kg", NO_PARAMS);
                            // Weighed rows with a discount print the list price times the weight,
                            // and the SCONTO line below subtracts the difference. At 0.5 kg, 10.00
                            // list and 8.00 discounted, this prints 5.00 and then -1.00.
                            if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()), Utils.decimalFormat(Precision.round(riga.getPrezzo() * riga.getQty(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            } else {
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getQtyToPrint() + " kg x " + Utils.decimalFormat(riga.getPrezzo()), Utils.decimalFormat(riga.getTotale())), NO_PARAMS);
                            }
                        } else {
                            // This is an exact double comparison, so a quantity such as 0.999
                            // takes the two-line branch.
                            if (riga.getQty() == 1.00) {
                                /* if quantity equal 1 print only description + price */
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(riga.getPrezzo())), NO_PARAMS);
                            } else {
                                /* print quantity and price then print description + price * quantity on next row */
                                instance.printNonFiscalLine(riga.getQtyToPrint() + " x " + Utils.decimalFormat(riga.getPrezzo()), NO_PARAMS);
                                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), riga.getDescrizioneProdottoEcr(modelPrinter.getMaxRowSizeLess(14)), Utils.decimalFormat(Precision.round(riga.getQty() * riga.getPrezzo(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                            }
                        }
                        // The discount line applies to both weighed and unit rows whenever the
                        // list and discounted prices differ. It shows (prezzo - prezzoScontato) *
                        // qty, rounded half-up to 2 decimals.
                        if (riga.getPrezzo() != riga.getPrezzoScontato()) {
                            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "SCONTO " + Utils.decimalFormat(riga.getSconto()) + " %", "-" + Utils.decimalFormat(Precision.round((Utils.substract(riga.getPrezzo(), riga.getPrezzoScontato()) * riga.getQty()), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                        }
                    }
                    /* total of the printed rows */
                    tot += riga.getTotale();
                }
                /* total of all rows */
                totRighe += riga.getTotale();
            }
            // Tips and deposits are printed only once the sale is completed. Each is added to both
            // tot and totRighe.
            if (item.getVenban() != null && item.getVenban().getCompleted()) {
                final List<VenbanExtraPrint> manceR = dbHandler.getExtraManceByVenbanId(item.getVenban().getId());
                for (VenbanExtraPrint m : manceR) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.mancia), Utils.decimalFormat(Precision.round(m.getTotale(), 2, BigDecimal.ROUND_HALF_UP))), NO_PARAMS);
                    totRighe += m.getTotale();
                    tot += m.getTotale();
                }
                final List<VenbanExtraPrint> accontoR = dbHandler.getExtraAccontoByVenbanId(item.getVenban().getId());
                for (VenbanExtraPrint a : accontoR) {
                    instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), mContext.getString(R.string.acconto), Utils.decimalFormat(a.getTotale())), NO_PARAMS);
                    totRighe += a.getTotale();
                    tot += a.getTotale();
                }
            }
            /* print scontrino coperto */
            if (coperto != 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "COPERTO", Utils.decimalFormat(coperto)), NO_PARAMS);
            }
            // Automatic service applies only when no SRV row was summed. It is a percentage of
            // totRighe, which includes excluded rows, tips and deposits: 10% of 45.00 gives 4.50.
            if (servizio == 0 && item.getSala() != null && item.getSala().isServizioAutomatico()){
                servizio = Precision.round((item.getSala().getServizioPerc() * totRighe) / 100, 2, BigDecimal.ROUND_HALF_UP);
                tot += servizio;
            }
            if (servizio != 0) {
                instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "COPERTO", Utils.decimalFormat(servizio)), NO_PARAMS);
            }
            instance.printNonFiscalBreakLine();
            /* print Totale */
            instance.printNonFiscalLine(String.format(modelPrinter.formatRow2Param(14), "TOTAL", Utils.decimalFormat(tot)), D_HEIGHT_PARAMS);
            instance.printNonFiscalEmptyLine();
            if (nCoperti != 0) {
                instance.printNonFiscalLine("Num. Coperti: " + nCoperti, NO_PARAMS);
                instance.printNonFiscalEmptyLine();
            }
            if (pc.getContoRomana() && item.getNumeroContiRomana() > 1) {
                // The per-person share is tot divided by the number of people: 60.00 over 3 prints
                // 20.00.
                instance.printNonFiscalLine("Tot. a Persona:" + Utils.decimalFormat(tot / ((double) item.getNumeroContiRomana())) + " Euro", NO_PARAMS);
            }
            stampaPiePaginaIntestazionePreconto();
            instance.printNonFiscalEmptyLine();
            //Stampa numero per elimina code
            if (item.getEliminaCodes() != null && !item.getEliminaCodes().isEmpty()) {
                // The whole queue-number section is skipped when updatePreparazioneCode returns
                // false.
                if (EliminaCodeController.getInstace(mContext).updatePreparazioneCode(item.getEliminaCodes())) {
                    instance.printNonFiscalEmptyLine();
                    // The literal text "null", in any case, is treated the same as an empty
                    // header.
                    if (pc.getHeaderEliminaCode() != null && !pc.getHeaderEliminaCode().isEmpty() && !pc.getHeaderEliminaCode().equalsIgnoreCase("null")) {
                        // The split is a regex on newline characters. Each resulting piece becomes
                        // one centred, double-height line.
                        String[] lines = pc.getHeaderEliminaCode().split("\\n");
                        for (String line : lines) {
                            instance.printNonFiscalLine(Utils.fixStringSf20(line), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                        }
                    }
                    // A bare number is printed only for exactly one code with one preparation
                    // entry and a single preparation point. Otherwise every entry is listed with
                    // its description.
                    if (item.getEliminaCodes().size() == 1 && item.getEliminaCodes().get(0).getPreparazioneCodes().size() == 1 && dbHandler.haveOnlyOnePuntoPreparazione()) {
                        instance.printNonFiscalLine(String.valueOf(item.getEliminaCodes().get(0).getPreparazioneCodes().get(0).getNumerazione()), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                    } else {
                        for (EliminaCode eliminaCode : item.getEliminaCodes()) {
                            for (PreparazioneCode preparazioneCode : eliminaCode.getPreparazioneCodes()) {
                                instance.printNonFiscalLine(preparazioneCode.getDescrizione(modelPrinter.getMaxRowSizeLess(12)) + " : " + preparazioneCode.getNumerazione(), NO_PARAMS);
                            }
                        }
                    }
                    if (pc.getTestoEliminaCode() != null && !pc.getTestoEliminaCode().isEmpty() && !pc.getTestoEliminaCode().equalsIgnoreCase("null")) {
                        instance.printNonFiscalEmptyLine();
                        final String[] linesFoot = pc.getTestoEliminaCode().split("\\n");
                        for (String lineFoot : linesFoot) {
                            instance.printNonFiscalLine(Utils.fixStringSf20(lineFoot), NO_PARAMS_CENTER);
                        }
                    }
                    instance.printNonFiscalEmptyLine();
                }
            }
            // The barcode is printed only for counter sales (no table, or a table whose room id
            // and id are both 0) when funzionePreconto is 2. It is built from totRighe and the
            // full row count, not from the printed total.
            if ((item.getTavolo() == null || (item.getTavolo().getIdSala() == 0 && item.getTavolo().getId() == 0)) && pc.getFunzionePreconto() == 2) {
                final String corrispettivi = MobiposController.generateBarcodeByPreconto(item.getnConto(), item.getVenbanRows().getSize(), totRighe);
                // The length field must match the barcode string's length, so both come from the
                // same corrispettivi value.
                instance.writeCommand("[/40/0/0/99/" + corrispettivi.length() + "/" + corrispettivi + "/");
                instance.printNonFiscalEmptyLine();
            }
            stampaFilialeTermCassiere(ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), item.getOperatore().getId());
            instance.writeCommand("m/");
            /* Stop Queue */
            instance.stopQueing();
            /* Read queue status */
            instance.getStatusQueing();
            data = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException apce) {
            // Protocol errors return the printer's own reply packet. Any other exception maps to
            // -55003 with a null message.
            return apce.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            // This runs on every exit, including the early return and both catches.
            instance.disconnect();
        }
        return data;
    }

    /**
     * Method to check if the printer is G100.
     *
     * @return true if it is or false otherwise
     */
    public boolean checkIsG100() {
        // This runs outside the try, so a failure here propagates to the caller.
        instanceAxon();
        try {
            try {
                instance.checkPrinterStatus();
            } catch (AxonMicrelecProtocolException e) {
                // Only statuses 20, 21 and 94 trigger the "+/" command and a second check. Any
                // other status is ignored and the flag is still read.
                if (e.getAxonMicrelecReplyPacketData().getStatus() == 20 || e.getAxonMicrelecReplyPacketData().getStatus() == 21 || e.getAxonMicrelecReplyPacketData().getStatus() == 94) {
                    instance.writeCommand("+/");
                    instance.checkPrinterStatus();
                }
            }
            return instance.getIsG100();
        } catch (Exception e) {
            e.printStackTrace();
            instance.disconnect();
        }
        return false;
    }
}
