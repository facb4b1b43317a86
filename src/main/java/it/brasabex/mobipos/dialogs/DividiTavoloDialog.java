/*
 * Prefills the bill count with the larger of the table's current count and 2. On confirm it parses
 * the count and rejects values below 1 with an error message. Otherwise it stores the count for
 * the table through DBHandler, logs the split under the cashier and dismisses. One listener serves
 * both buttons, and the close button dismisses without any change.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

/**
 * Splits a free table into separate bills: asks how many (one puts it back together); the rooms
 * map then asks which bill to open.
 */
public class DividiTavoloDialog extends BasicDialog {
    private final Cassiere cassiere;
    private final Tavolo tavolo;
    private TextView txtTitle;
    private EditText edtNumConti;
    private Button btConferma;
    private ImageButton btClose;

    public DividiTavoloDialog(Context context, Cassiere cassiere, Tavolo tavolo) {
        super(context);
        this.cassiere = cassiere;
        this.tavolo = tavolo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_dividi_tavolo);
        txtTitle.setText(getString(R.string.divideTavolo) + " " + tavolo.getDescrizione());
        // For example, a table with 1 bill shows 2, and one already split into 4 shows 4.
        edtNumConti.setText(String.valueOf(Math.max(tavolo.getnConto(), 2)));

        View.OnClickListener listener = v -> {
            // The shared listener picks its action from the clicked view's id.
            switch (v.getId()) {
                case R.id.btConferma:
                    int numConti;
                    // Empty or non-numeric input becomes 0, so it takes the same error path as
                    // values below 1.
                    try {
                        numConti = Integer.parseInt(edtNumConti.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        numConti = 0;
                    }
                    if (numConti < 1) {
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.insertNumContiValid);
                        // break leaves the dialog open for a new entry.
                        break;
                    }
                    // The count is stored before the log line is written, and the dialog closes
                    // only after both.
                    DBHandler.getInstance(getMContext()).updateNumContiTavolo(tavolo.getId(), numConti);
                    MainLogger.getInstance(getMContext()).writeLog(cassiere, "TAVOLO " + tavolo.getDescrizione() + " DIVISO IN " + numConti + " CONTI");
                    dismiss();
                    break;
                case R.id.btClose:
                    dismiss();
                    break;
            }
        };
        btConferma.setOnClickListener(listener);
        btClose.setOnClickListener(listener);
    }

    @Override
    protected void bindView() {
        txtTitle = findViewById(R.id.txtTitle);
        edtNumConti = findViewById(R.id.edtNumConti);
        btConferma = findViewById(R.id.btConferma);
        btClose = findViewById(R.id.btClose);
    }
}
