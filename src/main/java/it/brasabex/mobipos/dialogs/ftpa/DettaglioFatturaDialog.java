/*
 * Shows one sale's invoice through the summary-invoice detail, by handing it a copy built from the
 * given invoice's fields.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.content.Context;

import it.brasabex.mobipos.models.ftpa.Fattura;

/**
 * The detail of an invoice made from one sale: shown as a summary invoice of that single sale.
 */
public class DettaglioFatturaDialog extends DettaglioFatturaRiepilogativaDialog {

    /**
     * A new Fattura is built rather than passing on the given one. The argument after the amount
     * becomes the sale id in square brackets (sale 57 gives "[57]"). The proforma and
     * split-payment flags become 1 or 0.
     */
    public DettaglioFatturaDialog(Context context, Fattura fattura) {
        super(context, new Fattura(fattura.getId(), fattura.getNumeroScontrino(), fattura.getIdPuntoVendita(), fattura.getIdPuntoCassa(),
                fattura.getIdCassiere(), fattura.getNumeroFattura(), fattura.getIdCliente(), fattura.getSerieFattura(), fattura.getDataFattura(),
                fattura.getJustSync(), fattura.getIdVenban(), fattura.getImporto(), "[" + fattura.getIdVenban() + "]", fattura.getRfPrinted(),
                fattura.getIdPagamentoFTPA(), fattura.getFatturaDiretta(), fattura.getOraFattura(), fattura.getProforma() ? 1 : 0,
                fattura.isSplitPayment() ? 1 : 0, fattura.getFtPaData(), fattura.getNote(), fattura.isNotaCredito()));
    }
}
