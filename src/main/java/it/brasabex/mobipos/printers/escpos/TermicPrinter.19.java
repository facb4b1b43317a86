package it.brasabex.mobipos.printers.escpos;

import android.content.Context;
import it.brasabex.library.printerlibrary.WritePrinterParams;
import it.brasabex.library.printerlibrary.axon.AxonMicrelecProtocolException;
import it.brasabex.library.printerlibrary.escpos.IWriteTermic;
import it.brasabex.library.printerlibrary.escpos.TermicReplyPacketData;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.CardOperazioneType;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.Intestazione;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.utilslibrary.Utils;

import java.io.IOException;
import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;

public class TermicPrinter {

    private final Context mContext;

    private final IWriteTermic writeTermic;

    private final static WritePrinterParams NO_PARAMS_CENTER = new WritePrinterParams(WritePrinterParams.Alignment.CENTER);

    private final int spaceEnd;

    /**
     * Returns 0 on success, -3 when the printer can't be reached or an IOException occurs, and -2
     * with the message for any other exception. When manageConnection is false, the caller owns
     * the connection and it is left open.
     */
    public TermicReplyPacketData stampaTallonsPayedCard(final PayedCardBasic payedCard, boolean manageConnection) throws AxonMicrelecProtocolException, IOException, InterruptedException, ParseException {
        try {
            if (manageConnection) {
                if (!writeTermic.connection()) {
                    return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
                }
            }

            this.writeTermic.newLine(2);
            // There is no default branch, so other operation types print no title and no amount.
            switch (payedCard.getTypeOperazione()) {
                case RICARICA:
                    this.writeTermic.writeText(mContext.getString(R.string.ricarica,
                            payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata)).toUpperCase(), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case EMISSIONE:
                    this.writeTermic.writeText(getString(R.string.rilascio) + " " + (payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata).toUpperCase()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
                case PAGAMENTO:
                    this.writeTermic.writeText(getString(R.string.prRiepilogo) + " " + (payedCard instanceof GiftCard ? "GIFT CARD" : getString(R.string.prepagata).toUpperCase()), new WritePrinterParams(true, WritePrinterParams.Alignment.CENTER));
                    break;
            }
            this.writeTermic.writeDividerLine();

            this.writeTermic.newLine();
            this.writeTermic.writeText(mContext.getString(R.string.nominativo).toUpperCase() + " : ");
            this.writeTermic.writeText(payedCard.getNome() + " " + payedCard.getCognome());
            this.writeTermic.newLine();

            if (payedCard.haveScadenza()) {
                this.writeTermic.writeText(String.format("%-17s", getString(R.string.validitaFino)));
                this.writeTermic.writeText(payedCard.getDataScadenzaStr(mContext).replace("/", "-"));
                this.writeTermic.newLine();
            }

            switch (payedCard.getTypeOperazione()) {
                case RICARICA:
                case EMISSIONE:
                    // The label is padded to 16 characters and the amount is right-aligned in 16.
                    // A longer label is not cut, so it pushes the amount further along the line.
                    this.writeTermic.writeText(String.format("%-16s", getString(R.string.importo).toUpperCase() + " : ") + String.format("%16s", Utils.decimalFormat(payedCard.getSaldo())));
                    break;
                case PAGAMENTO:
                    // For a payment the remaining balance is shown, e.g. saldo 50.00 minus
                    // saldoInConto 12.50 prints 37.50.
                    this.writeTermic.writeText(String.format("%-16s", getString(R.string.saldoResiduo) + " : ") + String.format("%16s", Utils.decimalFormat(Utils.substract(payedCard.getSaldo(), payedCard.getSaldoInConto()))));
                    break;
            }


            this.writeTermic.newLine(1);
            // The card-number barcode is always printed except for EMISSIONE, where the card
            // profile has to allow it.
            if (!payedCard.getTypeOperazione().equals(CardOperazioneType.EMISSIONE) || payedCard.getProfilo().isStampaNumCard()) {
                this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                // 0x49 is the same value as the 73 passed for footer barcodes in stampaPiePagina.
                this.writeTermic.stampaBarcode(payedCard.getNumCard(), 0x49);
                this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);

                this.writeTermic.newLine(1);
            }

            // spaceEnd blank lines are fed before the cut so the last printed line clears the
            // cutter.
            this.writeTermic.newLine(this.spaceEnd);
            this.writeTermic.cutPaper();

            return new TermicReplyPacketData(0, "");
        } catch (IOException e) {
            return new TermicReplyPacketData(-3, mContext.getString(R.string.p_08));
        } catch (Exception e) {
            return new TermicReplyPacketData(-2, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
        } finally {
            // This also runs after the early return for a failed connect, so disableConnection is
            // called even when connection() returned false.
            if (manageConnection) {
                writeTermic.disableConnection();
            }
        }
    }

    public void stampaSituazioniPunti(CloudOrdini cloudOrdini, Venban venbanOptional, Fidelity fidelity) throws Exception {
        int puntiUsati;
        writeTermic.writeDividerLine();
        this.writeTermic.writeText(getString(R.string.fid1));
        this.writeTermic.writeText("FIDELITY CARD: " + fidelity.getNumCard(), new WritePrinterParams(true, true));
        int puntiAttuali = fidelity.getPuntiDisponibli();
        if (venbanOptional != null) {
            puntiUsati = venbanOptional.getVenbanFidelity().getPuntiUsati();
            // Balance after this sale is available points plus points earned minus points spent,
            // e.g. 100 + 10 - 30 = 80.
            puntiAttuali += venbanOptional.getVenbanFidelity().getPuntiPresi() - venbanOptional.getVenbanFidelity().getPuntiUsati();
            // Points from a linked cloud order count only in the printed "used" figure and never
            // change puntiAttuali.
            if (venbanOptional.getIdOrdineEstore() != 0 && cloudOrdini != null) {
                puntiUsati += cloudOrdini.getPuntiUsati();
            }
            writeTermic.writeText(getString(R.string.fid2) + " : " + puntiUsati);
            writeTermic.writeText(getString(R.string.fid3) + " : " + venbanOptional.getVenbanFidelity().getPuntiPresi());
            // This prints the card's points before the sale, as a starting figure for the two
            // lines above.
            writeTermic.writeText(getString(R.string.fid5) + " : " + fidelity.getPuntiDisponibli());
        }
        writeTermic.writeText(getString(R.string.fid4) + " : " + puntiAttuali);
        writeTermic.writeDividerLine();
        writeTermic.newLine();
    }

    private void stampaPiePagina(Intestazione i) throws Exception {
        this.stampaPiePagina(i, NO_PARAMS_CENTER);
    }

    private void stampaPiePagina(Intestazione i, WritePrinterParams parameters) throws Exception {
        // A null header prints nothing at all, not even the trailing newline.
        if (i == null) {
            return;
        }

        if (i.getPie1() != null && !StringUtils.isEmpty(i.getPie1().getPie())) {
            switch (i.getPie1().getBehaviour()) {
                case 1:
                    // Alignment is set back to START afterwards so the following lines are not
                    // centred.
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.stampaQr(i.getPie1().getPie());
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    break;
                case 2:
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.CENTER);
                    this.writeTermic.stampaBarcode(i.getPie1().getPie(), 73);
                    this.writeTermic.setAllignament(WritePrinterParams.Alignment.START);
                    break;
                default:
                    // With null parameters, only a QR or barcode footer is printed and every text
                    // footer line is skipped.
                    if (parameters != null) {
                        this.writeTermic.writeText(i.getPie1().getPie(), parameters);
                    }
                    break;
            }
        }

        if (parameters != null) {
            if (i.getPie2() != null && !StringUtils.isEmpty(i.getPie2().getPie())) {
                this.writeTermic.writeText(i.getPie2().getPie(), parameters);
            }
            if (i.getPie3() != null && !StringUtils.isEmpty(i.getPie3().getPie())) {
                this.writeTermic.writeText(i.getPie3().getPie(), parameters);
            }
            if (i.getPie4() != null && !StringUtils.isEmpty(i.getPie4().getPie())) {
                this.writeTermic.writeText(i.getPie4().getPie(), parameters);
            }
            if (i.getPie5() != null && !StringUtils.isEmpty(i.getPie5().getPie())) {
                this.writeTermic.writeText(i.getPie5().getPie(), parameters);
            }
        }
        this.writeTermic.newLine();
    }
}
