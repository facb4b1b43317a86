package it.brasabex.mobipos.printers.escpos;

import android.content.Context;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.CategoriaMerceologica;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TermicPrinter {

    private static final WritePrinterParams NO_PARAMS = new WritePrinterParams();

    private static final WritePrinterParams BOLD_PARAMS = new WritePrinterParams(true);

    private static final WritePrinterParams B_H_CENTER_PARAMS = new WritePrinterParams(true, true, WritePrinterParams.Alignment.CENTER);

    private final Context mContext;

    private final int dimensioneChar;

    private final IWriteTermic writeTermic;
    private final DBHandler dbHandler;

    private final SimpleDateFormat formatData;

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
