package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ChoiceModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which cash register to work on: this till's (0) or the self-order one of the digital receipt (1);
 * getSelected is -1 when the dialog was closed.
 */
public class CashRegisterChoiceDialog extends ChoiceBasicDialog {
    public CashRegisterChoiceDialog(Context context) {
        super(context, R.string.scegliRegistratoreCassa, new ArrayList<>(Arrays.asList(
                new ChoiceModel(R.string.ecrPuntoCassa, 0, R.drawable.ic_fiscal_receipt),
                new ChoiceModel(R.string.ecrSelfOrder, 1, R.drawable.ic_fiscal_receipt))));
    }
}
