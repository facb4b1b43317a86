/*
 * Concrete weight-or-amount dialog that, on confirm, turns the two displays into a quantity and a
 * total price and closes. The caller reads them through getQtyTot and getPrezzoTot after
 * dismissal; both stay zero if the operator never confirms a nonzero entry.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.PriceListino;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.PromozioneProdotto;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.math.BigDecimal;

public class ProductPesoImportDialog extends ProductPesoImportAbstractDialog {
    public ProductPesoImportDialog(final Context pContext, Prodotto p, PuntoCassa pc,  PriceListino price, PromozioneProdotto promoProdotto, FidelitySaleObject currentFidelitySaleObject) {
        // Amount mode is chosen when the product's scale code type is 2.
        super(pContext, p, pc, price, promoProdotto, currentFidelitySaleObject, p.getTipoCodiciBilancia()==2);
    }

    private double qtyTot, prezzoTot;
    @Override
    public void completeOperation() {
        try {
            String display = txtDigitDisplay.getText().toString();

            // A zero or empty entry shows an info message and keeps the dialog open.
            if (Utils.zeroIfNullOrEmpty(display) == 0) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.insertImporto);
            } else {
                // In amount mode the weight comes from the total display, rounded to 5 decimals,
                // and the price comes from the digit display. In weight mode the weight is the
                // digit display, rounded to 3 decimals, and the price is the total. Prices are
                // always rounded to 2 decimals.
                if (aImporto) {
                    qtyTot = Precision.round(Utils.zeroIfNullOrEmpty(txtTotaleDisplay.getText().toString()), 5, BigDecimal.ROUND_HALF_UP);
                    prezzoTot = Precision.round(Utils.zeroIfNullOrEmpty(txtDigitDisplay.getText().toString()), 2, BigDecimal.ROUND_HALF_UP);
                } else {
                    qtyTot = Precision.round(Double.parseDouble(Utils.replaceComma(display)), 3, BigDecimal.ROUND_HALF_UP);
                    prezzoTot = Precision.round(Utils.zeroIfNullOrEmpty(txtTotaleDisplay.getText().toString()), 2, BigDecimal.ROUND_HALF_UP);
                }

                dismiss();
            }
        } catch (Exception e){
            // A parse failure shows an error message and leaves the dialog open.
            this.showDialogWrongFunction();
        }
    }

    @Override
    public void onLoad() {

    }

    public double getQtyTot() {
        return qtyTot;
    }

    public double getPrezzoTot() {
        return prezzoTot;
    }

}
