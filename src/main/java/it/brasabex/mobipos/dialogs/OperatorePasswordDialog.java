/*
 * Shows a password field and looks the password up in the local database through DBHandler. A
 * match is stored in cassiere and closes the dialog. Anything else shows an error, clears the
 * field and keeps the dialog open. annullabile decides both whether back or an outside tap may
 * close the dialog and whether the cancel button is shown. Only a cancellable dialog can therefore
 * end with getCassiere null.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Asks an operator's password (PIN), as the login screen does, to hand the till to that operator.
 * When it may be closed without a password (annullabile), getCassiere stays null; otherwise it
 * stays open until a known password is typed.
 */
public class OperatorePasswordDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private final boolean annullabile;
    private Cassiere cassiere;
    private EditText txtPassword;

    public OperatorePasswordDialog(Context mContext, boolean annullabile) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
        this.annullabile = annullabile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_operatore_password);
        // When not cancellable, back and outside taps are ignored, and the hidden cancel button
        // leaves a match as the only way out.
        setCancelable(annullabile);
        View annulla = findViewById(R.id.btnAnnullaPassword);
        annulla.setVisibility(annullabile ? View.VISIBLE : View.GONE);
        annulla.setOnClickListener(v -> dismiss());
        // Any editor action from the keyboard logs in; returning true consumes it.
        txtPassword.setOnEditorActionListener((v, actionId, event) -> {
            login();
            return true;
        });
        findViewById(R.id.btnConfermaPassword).setOnClickListener(v -> login());
    }

    private void login() {
        String password = txtPassword.getText().toString().trim();
        // The field is emptied before the lookup, so a wrong password must be retyped in full.
        txtPassword.setText("");
        // An empty password skips the database and counts as wrong; otherwise the lookup is
        // synchronous on the UI thread.
        Cassiere trovato = password.isEmpty() ? null : dbHandler.getCassiereSync(0, password, false);
        if (trovato == null) {
            // The dialog stays open and cassiere keeps its old value, null on first use.
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.passwordErrata);
            return;
        }
        cassiere = trovato;
        dismiss();
    }

    @Override
    protected void bindView() {
        txtPassword = findViewById(R.id.txtPasswordOperatore);
    }

    public Cassiere getCassiere() {
        return cassiere;
    }
}
