package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemPrecontoStampa;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cameriere;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Prints the pre-bill on a thermal printer through IWriteTermic, with its layout and text styles
 * taken from stpComanda.
 */
public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private static final WritePrinterParams D_HEIGHT_PARAMS = new WritePrinterParams(false, true);
    private final Context mContext;
    private final PuntoVendita pv;
    private final DBHandler dbHandler;
    private final ActivationObject ao;
    private final PuntoCassa pc;
    private final int dimensioneChar;
    private final IWriteTermic writeTermic;
    private final StpComanda stpComanda;
    private final int spaceEnd;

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

}
