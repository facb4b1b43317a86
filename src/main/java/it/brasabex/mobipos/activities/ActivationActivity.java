/*
 * Activation screen that offers two ways to start GetFirstDataWorker: an installer code entered in
 * CodiceInstallazioneDialog, or a username and password typed into the screen's fields. One click
 * listener serves both buttons and switches on the view id. The orientation and layout both follow
 * the same MobiposController.needToRotateWyCash() check.
 */
package it.brasabex.mobipos.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.admin.CodiceInstallazioneDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.workers.GetFirstDataWorker;
import it.brasabex.utilslibrary.Utils;

public class ActivationActivity extends Activity {
    private EditText edUsername;
    private EditText edPassword;
    private final View.OnClickListener clickListenerEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int id = view.getId();
            switch (id) {
                case R.id.installerCode:
                    CodiceInstallazioneDialog codiceInstallazioneDialog = new CodiceInstallazioneDialog(ActivationActivity.this);
                    // Acts only when the dialog was closed through its apply action; other
                    // dismissals do nothing.
                    codiceInstallazioneDialog.setOnDismissListener(dialog -> {
                        if (codiceInstallazioneDialog.isCloseFromApply()) {
                            final String codiceInstallazione = codiceInstallazioneDialog.getCodiceInstallazione();

                            // Only this path checks connectivity before starting the worker; the
                            // sign-in path does not.
                            if (!Utils.checkConnectivity(ActivationActivity.this)) {
                                MessageController.generateMessage(ActivationActivity.this, DialogType.INFO, R.string.warning, R.string.connectivity_check);
                                return;
                            }

                            // Uses the same constructor as sign-in, with the code in the first
                            // argument and null in the second.
                            new GetFirstDataWorker(ActivationActivity.this, codiceInstallazione,null).execute();
                        }
                    });
                    codiceInstallazioneDialog.show();
                    break;
                case R.id.signin:
                    // The check is not trimmed, so a field holding only spaces passes.
                    if (edUsername.getText().toString().isEmpty() ||
                            edPassword.getText().toString().isEmpty()) {
                        MessageController.generateMessage(ActivationActivity.this, DialogType.INFO, R.string.warning, R.string.required_fields);
                        break;
                    }

                    new GetFirstDataWorker(ActivationActivity.this, edUsername.getText().toString(), edPassword.getText().toString()).execute();
                    break;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same check decides the layout below, so a reverse-landscape screen always gets the
        // l500 layout.
        if (MobiposController.needToRotateWyCash())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(MobiposController.needToRotateWyCash() ? R.layout.l500_activation_layout : R.layout.activation_layout);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        edUsername = findViewById(R.id.username);
        edPassword = findViewById(R.id.password);

        Button button = findViewById(R.id.installerCode);
        button.setOnClickListener(clickListenerEvent);

        button = findViewById(R.id.signin);
        button.setOnClickListener(clickListenerEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the keyboard stays hidden when the user returns to the screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
