/*
 * Lists the preparation queues read from the database as rows, each with a description and three
 * buttons built by button(). The show button stores the queue id as a preference and closes the
 * dialog. The call-again and reset buttons pass their controller call to run(), which works on a
 * new thread and posts any failure back to the UI thread. The loop fills llCode, so bindView must
 * have bound it before the rows are built.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.EliminaCodeController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.utilslibrary.Utils;

/**
 * Settings of the queue display (elimina code): which queue the toolbar shows, and for each queue
 * a call-again of its number and a reset.
 */
public class GestioneCodeDialog extends BasicDialog {

    private final DBHandler dbHandler;
    private LinearLayout llCode;

    public GestioneCodeDialog(Context mContext) {
        super(mContext);
        this.dbHandler = DBHandler.getInstance(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_gestione_code);
        findViewById(R.id.btnChiudiCode).setOnClickListener(v -> dismiss());
        // A null list leaves the dialog with only its close button; an empty list does the same
        // through the loop.
        ArrayList<PreparazioneCode> codes = dbHandler.getPreparazioneCode();
        if (codes == null)
            return;
        for (PreparazioneCode code : codes) {
            LinearLayout row = new LinearLayout(getMContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView descrizione = new TextView(getMContext());
            descrizione.setText(code.getDescrizione());
            descrizione.setTextSize(18);
            // A width of 0 with weight 1 lets the description take all the room the three
            // wrap-sized buttons leave, so long names wrap instead of pushing the buttons off the
            // row.
            descrizione.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(descrizione);
            row.addView(button(R.string.mostraCoda, () -> {
                // Saves the chosen queue's id under this key in the app preferences; the dialog
                // closes at once, while the other two buttons leave it open.
                Utils.SavePreference("id_preparazione_code", code.getId(), getMContext());
                dismiss();
            }));
            // Call-again and reset go through run() so the controller call never blocks the UI
            // thread; each queue's lambda captures its own code object.
            row.addView(button(R.string.richiamaCoda, () -> run(() -> EliminaCodeController.getInstace(getMContext()).recallPreprazioneCode(code))));
            row.addView(button(R.string.azzeraCoda, () -> run(() -> EliminaCodeController.getInstace(getMContext()).clearPreprazioneCode(code))));
            llCode.addView(row);
        }
    }

    /**
     * Creates an unstyled button with a string resource as its label and runs the action on click.
     */
    private Button button(int text, Runnable action) {
        Button button = new Button(getMContext());
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * The queue display is called off the UI thread; a refusal is reported.
     */
    private void run(java.util.function.BooleanSupplier request) {
        // Each click starts its own thread, so rapid taps send several requests that may run at
        // the same time.
        new Thread(() -> {
            boolean ok = request.getAsBoolean();
            // The result is posted to llCode so the error dialog is built on the UI thread; a true
            // result shows nothing.
            llCode.post(() -> {
                if (!ok)
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorEliminaCode);
            });
        }).start();
    }

    @Override
    protected void bindView() {
        // Runs before the row loop in onCreate needs llCode.
        llCode = findViewById(R.id.llCode);
    }
}
