package it.brasabex.mobipos.dialogs.choice;

import android.content.Context;
import android.os.Bundle;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;

/**
 * Which financial report to open: over a period (0) or of the day (1), as the report screen reads
 * its "type"; getSelected is -1 when the dialog was closed.
 */
public class RFChoiceDialog extends BasicDialog {

    private int selected = -1;

    public RFChoiceDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_rf_choice);
    }

    @Override
    protected void bindView() {
        findViewById(R.id.btRfPeriodo).setOnClickListener(v -> select(0));
        findViewById(R.id.btRfGiornaliero).setOnClickListener(v -> select(1));
        findViewById(R.id.btRfClose).setOnClickListener(v -> dismiss());
    }

    private void select(int type) {
        selected = type;
        dismiss();
    }

    public int getSelected() {
        return selected;
    }
}
