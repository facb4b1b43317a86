package it.brasabex.mobipos.printers.axon;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecReplyPacketData;
import it.brasabex.library.printerlibrary.axon.IAxonMicrelecProtocol;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.ItemResocontoUm;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.filters.FilterAsporto;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiScarto;
import it.brasabex.mobipos.models.magazzino.MovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.magazzino.Scarto;
import it.brasabex.mobipos.models.magazzino.ScartoRiga;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/*
 * Prints receipts, footers and reports on the Axon SF20 printer.
 */
public class SF20Printer {
    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();
    private static final WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);
    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);
    private final ModelPrinter modelPrinter;
    private final IAxonMicrelecProtocol instance;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final Context mContext;
    private final SimpleDateFormat parseFormat;
    private final SimpleDateFormat parseFormatHour;
    private final SimpleDateFormat format;
    private final SimpleDateFormat formatHour;

    /**
     * Each copy is its own startQueuing/stopQueing cycle, and nCopie of zero or less prints
     * nothing. Unlike the report methods, this one neither calls instanceAxon nor disconnects. It
     * uses the connection as it stands.
     */
    public void stampaRicevutaPos(int nCopie, String ricevutaPos) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        for (int i = 0; i < nCopie; i++) {
            instance.startQueuing();

            // Blocks are split on three newlines and then on single newlines. The separators
            // between blocks are dropped, but a single blank line inside a block is still printed.
            // Each line is centered.
            String[] text = ricevutaPos.split("\\n\\n\\n");

            for (String s : text) {
                String[] lines = s.split("\\n");
                for (String line : lines) {
                    // The printer commands in this class use "/" as a field separator, so slashes
                    // in receipt text are turned into dashes before printing.
                    line = Utils.fixStringSf20(line.replace("/", "-"));
                    instance.printNonFiscalLine(line, NO_PARAMS_CENTER);
                }
            }

            // Every print job in this class sends this command just before the queue is closed.
            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();
        }
    }

    public void stampaPiePaginaScontrinoFiscale(Intestazione intestazione) throws AxonMicrelecProtocolException, IOException, InterruptedException {
        if (intestazione.getPie1() != null && !StringUtils.isEmpty(intestazione.getPie1().getPie())) {
            switch (intestazione.getPie1().getBehaviour()) {
                case 1:
                    // The length field is computed on the text after "/" becomes "~". The swap
                    // keeps the length, so "A/B" is sent as "A~B" with length 3.
                    instance.writeCommand("[/40/0/0/99/" + intestazione.getPie1().getPie().replace("/", "~").length() + "/" + intestazione.getPie1().getPie().replace("/", "~") + "/");
                    instance.printNonFiscalEmptyLine();
                    break;
                case 2:
                    instance.writeCommand("[/60/2/2/73/" + intestazione.getPie1().getPie().length() + "/" + intestazione.getPie1().getPie() + "/");
                    instance.printNonFiscalEmptyLine();
                    break;
                default:
                    instance.printNonFiscalLine(intestazione.getPie1().getPie().trim(), NO_PARAMS_CENTER);
                    break;
            }
        }

        if (intestazione.getPie2() != null && !StringUtils.isEmpty(intestazione.getPie2().getPie()))
            instance.printNonFiscalLine(intestazione.getPie2().getPie().trim(), NO_PARAMS_CENTER);

        if (intestazione.getPie3() != null && !StringUtils.isEmpty(intestazione.getPie3().getPie()))
            instance.printNonFiscalLine(intestazione.getPie3().getPie().trim(), NO_PARAMS_CENTER);

        if (intestazione.getPie4() != null && !StringUtils.isEmpty(intestazione.getPie4().getPie()))
            instance.printNonFiscalLine(intestazione.getPie4().getPie(), NO_PARAMS_CENTER);

        if (intestazione.getPie5() != null && !StringUtils.isEmpty(intestazione.getPie5().getPie()))
            instance.printNonFiscalLine(intestazione.getPie5().getPie(), NO_PARAMS_CENTER);
    }

    public AxonMicrelecReplyPacketData PrintReportScartiInPeriod(ArrayList<Scarto> movimenti, Cassiere cassiere, FilterItemMovimentiScarto filter) {
        AxonMicrelecReplyPacketData result;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            stampaIntestazione(3, true);

            // The dates are compared as raw strings. When from and to match, a single-day title is
            // printed instead of a range.
            if (filter.getDal().equalsIgnoreCase(filter.getAl()))
                instance.printNonFiscalLine("MOVIMENTI DI SCARTO DEL " + format.format(parseFormat.parse(filter.getDal())), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            else {
                instance.printNonFiscalLine("MOVIMENTI DI SCARTO", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
                instance.printNonFiscalMultiLine("DAL " + format.format(parseFormat.parse(filter.getDal())) + " AL " + format.format(parseFormat.parse(filter.getAl())), new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));
            }

            instance.printNonFiscalEmptyLine();

            // This is called before the rows are queued and is given the number of entries, so a
            // longer report gets its retry settings adjusted first.
            instance.increaseRetryParametersIfBusy(movimenti.size());

            for (Scarto m : movimenti) {
                stampaCorpoMovimentoScarto(m);
            }

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            result = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return result;
    }

    public AxonMicrelecReplyPacketData printAsportoForRider(ArrayList<Asporto> movimenti, Cassiere cassiere, FilterAsporto filter) {
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            instance.printNonFiscalMultiLine("Elenco consegna a domicilio per rider", new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

            if (filter.getConsegnatoDa().equalsIgnoreCase(filter.getConsegnatoA()))
                instance.printNonFiscalLine(" DEL " + format.format(parseFormat.parse(filter.getConsegnatoDa())), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
            else
                instance.printNonFiscalLine("DAL " + format.format(parseFormat.parse(filter.getConsegnatoDa())) + " AL " + format.format(parseFormat.parse(filter.getConsegnatoA())), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalEmptyLine();

            instance.increaseRetryParametersIfBusy(movimenti.size());

            // Each rider name appears once, in the order of its first appearance, and one group is
            // printed per name.
            ArrayList<String> riders = movimenti
                    .stream()
                    .map(Asporto::getDescRider)
                    .distinct()
                    .collect(Collectors.toCollection(ArrayList::new));

            instance.printNonFiscalBreakLine();

            // This local String shadows the SimpleDateFormat field of the same name, so the date
            // formatter cannot be reached by that name from here to the end of the method. Column
            // widths add up to 48 characters on 80mm (3+14+15+16) and 32 otherwise (3+9+10+10).
            String format;
            if (modelPrinter.is80mm()) format = "%-3s%14s%15s%16s";
            else
                format = "%-3s%9s%10s%10s";

            instance.printNonFiscalLine("NUMERO    DESCRIZIONE", BOLD_PARAMS);
            instance.printNonFiscalLine(String.format(format, "", "CONTANTI", "RESTO", "TOTAL"), BOLD_PARAMS);

            for (String rider : riders) {
                ArrayList<Asporto> filtered = movimenti
                        .stream()
                        .filter(obj -> obj.getDescRider().equalsIgnoreCase(rider))
                        .collect(Collectors.toCollection(ArrayList::new));

                instance.printNonFiscalBreakLine();
                instance.printNonFiscalLine("RIDER : " + rider, BOLD_PARAMS);
                instance.printNonFiscalBreakLine();

                // The totals restart for every rider. They add every order, including POS orders
                // whose cash and change columns print blank on their own rows.
                double totalePagatoCon = 0, totaleResto = 0, totale = 0;

                for (Asporto a : filtered) {
                    totalePagatoCon += a.getPagatoCon();
                    totaleResto += a.getRestoCosegnato();
                    totale += a.getTotale();
                    instance.printNonFiscalLine(String.format("#%-8s %s", a.getNumero(), a.getDescrizionePrint()), NO_PARAMS);
                    instance.printNonFiscalLine(String.format(format, a.getTipoPagamentoPrint(),
                            a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getPagatoCon()),
                            a.getTipoPagamento().equals(Asporto.TipoPagamento.POS) ? "" : Utils.decimalFormat(a.getRestoCosegnato()),
                            Utils.decimalFormat(a.getTotale())), NO_PARAMS);
                }

                instance.printNonFiscalBreakLine();

                // The first column is left empty so the rider's totals line up under the amount
                // columns above.
                instance.printNonFiscalLine(String.format(format, "", Utils.decimalFormat(totalePagatoCon), Utils.decimalFormat(totaleResto), Utils.decimalFormat(totale)), NO_PARAMS);
            }

            instance.printNonFiscalBreakLine();

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            return new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            return e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            return new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
    }

    private void stampaCorpoMovimentoScarto(Scarto scarto) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        if (scarto.getScartoCausale() != null)
            instance.printNonFiscalLine("Causale : " + scarto.getScartoCausale().getDescrizione(), NO_PARAMS);

        if (scarto.getId() != 0)
            instance.printNonFiscalLine("Numero Movimento : " + scarto.getId(), NO_PARAMS);

        // An unparsable movement date throws ParseException up to the caller's generic handler.
        instance.printNonFiscalLine("Data Movimento : " + formatHour.format(parseFormatHour.parse(scarto.getData())), NO_PARAMS);
        instance.printNonFiscalLine("Cassiere : " + scarto.getNominativoCassiere(), NO_PARAMS);
        instance.printNonFiscalLine("Punto Vendita : " + pv.getDescrizione(), NO_PARAMS);
        instance.printNonFiscalLine("Punto Cassa : " + pc.getDescrizione(), NO_PARAMS);

        instance.printNonFiscalEmptyLine();

        instance.printNonFiscalBreakLine();

        // The columns are 28+4+7+9 = 48 characters on 80mm and 16+3+6+7 = 32 otherwise. The
        // padding below matches the first column's width.
        String formatString;
        if (modelPrinter.is80mm())
            formatString = "%-28s%-4s%7s%9s";
        else
            formatString = "%-16s%-3s%6s%7s";

        int padding = (modelPrinter.is80mm() ? 28 : 16);

        instance.printNonFiscalLine(String.format(formatString, "PRODOTTO", "UM", "Q.TA'", "TOTAL"), NO_PARAMS);
        instance.printNonFiscalBreakLine();

        // This holds one summary line per unit of measure, keyed by the exact UoM string.
        // Quantities and totals are added up unrounded and only rounded when printed. A HashMap
        // prints the units in no particular order.
        Map<String, ItemResocontoUm> resocontoUmMap = new HashMap<>();

        for (ScartoRiga p : scarto.getRigheScarto()) {
            instance.printNonFiscalLine(String.format(formatString, p.getDescrizioneProdotto(padding), p.getUom(), Utils.threeDecimalFormat(Precision.round(p.getQty(), 3, 4)), Utils.decimalFormat(p.getTotale())), NO_PARAMS);

            if (resocontoUmMap.containsKey(p.getUom())) {
                double quantita = resocontoUmMap.get(p.getUom()).getQty() + p.getQty();
                double totale = resocontoUmMap.get(p.getUom()).getTotale() + p.getTotale();
                resocontoUmMap.put(p.getUom(), new ItemResocontoUm(quantita, totale));
            } else
                resocontoUmMap.put(p.getUom(), new ItemResocontoUm(p.getQty(), p.getTotale()));
        }

        instance.printNonFiscalEmptyLine();
        instance.printNonFiscalBreakLine();

        // The summary columns are 24+10+14 = 48 characters on 80mm and 16+8+8 = 32 otherwise.
        if (modelPrinter.is80mm())
            formatString = "%-24s%10s%14s";
        else
            formatString = "%-16s%8s%8s";

        instance.printNonFiscalLine(String.format(formatString, "UNITA' MISURA", "Q.TA'", "TOTAL"), NO_PARAMS);
        instance.printNonFiscalBreakLine();

        for (Map.Entry<String, ItemResocontoUm> r : resocontoUmMap.entrySet())
            instance.printNonFiscalLine(String.format(formatString, r.getKey(), Utils.threeDecimalFormat(
                    Precision.round(r.getValue().getQty(), 3, 4)), Utils.decimalFormat(
                    Precision.round(r.getValue().getTotale(), 2, 4))), NO_PARAMS);

        instance.printNonFiscalBreakLine();
    }

    public AxonMicrelecReplyPacketData printMovimentoMagazzino(MovimentoMagazzino magazzino, Cassiere cassiere) {
        AxonMicrelecReplyPacketData result;

        try {
            instanceAxon();
            instance.checkPrinterStatus();
            instance.startQueuing();
            instance.printNonFiscalLine("Movimento Magazzino", new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER));
            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();
            instance.printNonFiscalLine("Movimento registrato : " + format.format(parseFormat.parse(magazzino.getDataRegistrazione())), NO_PARAMS);

            // An empty document date or series skips its line. Series and number print only
            // together, and only when the number is positive.
            if (!magazzino.getDataDocumento().isEmpty())
                instance.printNonFiscalLine("Movimento del  : " + format.format(parseFormat.parse(magazzino.getDataDocumento())), NO_PARAMS);

            if (!magazzino.getSerieDocumento().isEmpty() && magazzino.getNumeroDocumento() > 0)
                instance.printNonFiscalLine("Serie-Numero : " + magazzino.getSerieDocumento() + "-" + magazzino.getNumeroDocumento(), NO_PARAMS);

            if (magazzino.getTipoDocumento() > 0) {
                // The document type is used directly as an index into the resource array, and 0
                // means none. An index past the end of the array throws and ends up as -55003.
                String[] tipi = mContext.getResources().getStringArray(R.array.tipoDocumentoMagazzino);
                instance.printNonFiscalLine("Tipo documento : " + tipi[magazzino.getTipoDocumento()], NO_PARAMS);
            }

            instance.printNonFiscalBreakLine();

            if (magazzino.getNote() != null && !magazzino.getNote().isEmpty()) {
                instance.printNonFiscalLine("Note documento", new WritePrinterParams(WritePrinterParams.Alignment.CENTER));
                instance.printNonFiscalMultiLine(magazzino.getNote(), new WritePrinterParams());
            }

            instance.printNonFiscalLine("Operatore : " + magazzino.getEuser(), NO_PARAMS);
            instance.printNonFiscalLine("Causale : " + magazzino.getCausaleMagazzino().getDescrizione(), NO_PARAMS);
            instance.printNonFiscalLine("Punto Vendita : " + pv.getDescrizione(), NO_PARAMS);
            instance.printNonFiscalLine("Punto Cassa : " + pc.getDescrizione(), NO_PARAMS);

            instance.printNonFiscalBreakLine();

            String headerFormat, contentFormat;
            int codicePaddingLenght, descrizionePadding, umPadding;
            // With prices, each product takes two lines: code, description and UoM (16+26+5 = 47
            // or 12+16+4 = 32), then quantity, unit price and total (10+19+17 = 46 or 8+12+12 =
            // 32).
            if (magazzino.isHaveProductMoney()) {
                if (modelPrinter.is80mm())
                    headerFormat = "%-16s%-26s%5s";
                else
                    headerFormat = "%-12s%-16s%4s";

                if (modelPrinter.is80mm())
                    contentFormat = "%10s%19s%17s";
                else
                    contentFormat = "%8s%12s%12s";

                codicePaddingLenght = (modelPrinter.is80mm() ? 16 : 12);
                descrizionePadding = (modelPrinter.is80mm() ? 26 : 16);
                umPadding = (modelPrinter.is80mm() ? 5 : 4);
                instance.printNonFiscalLine(String.format(headerFormat, "Codice", "Descrizione", "UM"), BOLD_PARAMS);
                instance.printNonFiscalLine(String.format(contentFormat, "Qta", "Prz.Unitario", "Total"), BOLD_PARAMS);
            } else {
                // Without prices, each product takes one line (12+24+4+8 = 48 or 8+14+3+7 = 32).
                // The same pattern serves as both header and row.
                if (modelPrinter.is80mm()) headerFormat = contentFormat = "%-12s%-24s%-4s%8s";
                else headerFormat = contentFormat = "%-8s%14s%3s%7s";

                instance.printNonFiscalLine(String.format(headerFormat, "Codice", "Descrizione", "UM", "Qta"), BOLD_PARAMS);
                // On 80mm the code and description are cut to 11 and 23 characters, one short of
                // their 12 and 24 columns, which leaves a space between them.
                codicePaddingLenght = (modelPrinter.is80mm() ? 11 : 8);
                descrizionePadding = (modelPrinter.is80mm() ? 23 : 14);
                umPadding = (modelPrinter.is80mm() ? 4 : 3);
            }

            instance.printNonFiscalBreakLine();

            for (ProdottoMovimentoMagazzino item : magazzino.getProdotti()) {
                if (magazzino.isHaveProductMoney()) {
                    instance.printNonFiscalLine(String.format(headerFormat, item.getCodice(codicePaddingLenght), item.getDescrizione(descrizionePadding), item.getUom(umPadding)), BOLD_PARAMS);
                    instance.printNonFiscalLine(String.format(contentFormat, Utils.threeDecimalFormat(item.getQta()), Utils.decimalFormat(item.getPrezzo()), Utils.decimalFormat(item.getTotale())), BOLD_PARAMS);
                } else
                    instance.printNonFiscalLine(String.format(headerFormat, item.getCodice(codicePaddingLenght), item.getDescrizione(descrizionePadding), item.getUom(umPadding), Utils.threeDecimalFormat(item.getQta())), BOLD_PARAMS);
            }

            instance.printNonFiscalEmptyLine();
            instance.printNonFiscalBreakLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();
            instance.writeCommand("m/");
            instance.stopQueing();
            instance.getStatusQueing();
            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException ape) {
            result = ape.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }

        return result;
    }

    public AxonMicrelecReplyPacketData PrintReportScarto(Scarto scarto, Cassiere cassiere) {
        AxonMicrelecReplyPacketData result;
        try {
            instanceAxon();
            instance.checkPrinterStatus();

            instance.startQueuing();

            stampaIntestazione(3, false);

            instance.printNonFiscalLine("MOVIMENTO DI SCARTO", new WritePrinterParams(false, true, WritePrinterParams.Alignment.CENTER));

            instance.printNonFiscalEmptyLine();

            stampaCorpoMovimentoScarto(scarto);

            instance.printNonFiscalEmptyLine();

            stampaFilialeTermCassiere(pv.getId(), pc.getId(), cassiere.getId());

            instance.printNonFiscalEmptyLine();

            instance.writeCommand("m/");

            instance.stopQueing();
            instance.getStatusQueing();

            result = new AxonMicrelecReplyPacketData(0, "");
        } catch (AxonMicrelecProtocolException e) {
            result = e.getAxonMicrelecReplyPacketData();
        } catch (Exception e) {
            result = new AxonMicrelecReplyPacketData(-55003, null);
        } finally {
            instance.disconnect();
        }
        return result;
    }

}
