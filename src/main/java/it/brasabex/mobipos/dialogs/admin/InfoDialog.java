/*
 * Shows the app name with a fixed version number, and a different fixed version text when the
 * activation object's client id is 183; its only action is closing.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.ActivationObject;

public class InfoDialog extends BasicDialog {

    private final ActivationObject ao;

    public InfoDialog(Context context, ActivationObject ao) {
        super(context);
        this.ao = ao;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_info);
        TextView txtInfoVersion = findViewById(R.id.txtInfoVersion);
        txtInfoVersion.setText(getString(R.string.app_name) + " 2.0.3.1");

        // A null activation object keeps the default app-name text.
        if (ao != null && ao.getClId() == 183) {
            txtInfoVersion.setText("LIBRA-POS-V 1.1.4-2.0.3.1");
        }
    }

    @Override
    public void bindView() {
        findViewById(R.id.close_info_dialog).setOnClickListener(v -> {
            dismiss();
        });
    }
}
