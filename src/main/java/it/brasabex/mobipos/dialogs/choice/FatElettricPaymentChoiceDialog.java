/*
 * Builds the electronic-invoice payment choice dialog from two fixed ChoiceModel options, the bank
 * POS card option with value 0 and the satisPay option with value 1, leaving display and selection
 * to ChoiceBasicDialog.
 */
package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ChoiceModel;

import java.util.ArrayList;
import java.util.Arrays;

public class FatElettricPaymentChoiceDialog extends ChoiceBasicDialog {
    public FatElettricPaymentChoiceDialog(Context context) {
        super(context, R.string.pagamentoFatturaElettronico, new ArrayList<>(Arrays.asList(
                new ChoiceModel(R.string.posbancario, 0, R.drawable.ic_credit_card),
                new ChoiceModel(R.string.satisPay, 1, R.drawable.ic_satispay))));
    }
}
