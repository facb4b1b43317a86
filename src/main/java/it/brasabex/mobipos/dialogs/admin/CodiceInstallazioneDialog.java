/*
 * Asks for an installation code and hands it back to the caller through getters after the dialog
 * closes. Apply closes the dialog only when the trimmed input has at least 8 characters, setting
 * closeFromApply and storing the text, while close sets closeFromApply to false. Callers should
 * check isCloseFromApply before reading getCodiceInstallazione, which stays null unless apply
 * succeeded.
 */
package it.brasabex.mobipos.dialogs.admin;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;

public class CodiceInstallazioneDialog extends BasicDialog {
    private EditText editCodiceInstallazione;

    private ImageButton apply, close;

    private String codiceInstallazione;

    private boolean closeFromApply;

    public CodiceInstallazioneDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_codice_installazione);

        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.apply:
                    // The length is checked on the trimmed text: for example "  1234567 " trims to
                    // 7 characters and is rejected with a message, leaving the dialog open, while
                    // "abc12345" passes.
                    if (editCodiceInstallazione.getText().toString().trim().isEmpty() || editCodiceInstallazione.getText().toString().trim().length() < 8) {
                        MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.errorInstallationValid);
                        return;
                    }
                    closeFromApply = true;
                    // The stored code is the untrimmed text, so leading or trailing spaces are
                    // kept.
                    codiceInstallazione = editCodiceInstallazione.getText().toString();
                    break;
                case R.id.close:
                    closeFromApply = false;
                    break;
            }
            // Reached by both buttons once the checks pass, so the closing branch is always
            // recorded before dismissing.
            this.dismiss();
        };

        close.setOnClickListener(onClickListener);
        apply.setOnClickListener(onClickListener);

        // After 200 ms the field is cleared and given focus, so anything typed before then is
        // discarded.
        this.editCodiceInstallazione.postDelayed(this::barcodeRequestFocus, 200);

    }

    private void barcodeRequestFocus() {
        editCodiceInstallazione.setText("");
        editCodiceInstallazione.requestFocus();
    }

    public String getCodiceInstallazione() {
        return codiceInstallazione;
    }

    public boolean isCloseFromApply() {
        return closeFromApply;
    }

    @Override
    public void bindView() {
        close = findViewById(R.id.close);
        apply = findViewById(R.id.apply);
        editCodiceInstallazione = findViewById(R.id.codiceInstallazione);
    }
}
