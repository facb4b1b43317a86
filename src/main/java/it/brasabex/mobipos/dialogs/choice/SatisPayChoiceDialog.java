package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ChoiceModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * How to take a Satispay payment: from the list of the customers in the shop (0) or by QR code (1);
 * getSelected is -1 when the dialog was closed.
 */
public class SatisPayChoiceDialog extends ChoiceBasicDialog {
    public SatisPayChoiceDialog(Context context) {
        super(context, R.string.satisPay, new ArrayList<>(Arrays.asList(
                new ChoiceModel(R.string.satispayLista, 0, R.drawable.ic_satispay),
                new ChoiceModel(R.string.satispayQrCode, 1, R.drawable.ic_satispay))));
    }
}
