/*
 * Resets the invoice counter of one invoice series belonging to the current point of sale. The
 * point of sale's receipt-invoice series and direct-invoice series are offered in a spinner, and
 * blank ones are skipped. Choosing a series pre-fills the stored counter for it. The apply button
 * checks the field, asks for confirmation, logs the action and then asks the database handler to
 * reset the counter for the current year. The close button dismisses the dialog.
 */
package it.brasabex.mobipos.dialogs.ftpa;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.util.ArrayList;

public class ResetContatoreFatturaDialog extends BasicDialog {

    /**
     * Kept to pass to ArrayAdapter and to build the message and confirm dialogs opened from the
     * click listeners.
     */
    private final Context mContext;
    /**
     * The point of sale, read once in the constructor; its two series fields are the only source
     * of spinner entries.
     */
    private final PuntoCassa pc;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;

    private EditText editContatore;
    private SpinnerView spinnerSerie;
    private ImageButton apply, close;

    /**
     * The point of sale and the database handler are both resolved from the context once here and
     * reused for every lookup and reset.
     */
    public ResetContatoreFatturaDialog(Context context, Cassiere cassiere) {
        super(context);
        this.mContext = context;
        this.cassiere = cassiere;
        this.pc = MobiPOSApplication.getPc(context);
        this.dbHandler = DBHandler.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_reset_contatori_fattura);

        // Blankness is tested on the trimmed value but the untrimmed value is added. Example: a
        // series of only spaces is skipped. When both series are set, the receipt-invoice series
        // is added first, so it is the initial selection.
        ArrayList<String> series = new ArrayList<>();
        if(!this.pc.getSerieFatturaScontrino().trim().isEmpty())
            series.add(this.pc.getSerieFatturaScontrino());

        if(!this.pc.getSerieFatturaDiretta().trim().isEmpty())
            series.add(this.pc.getSerieFatturaDiretta());

        this.spinnerSerie.setAdapter(new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, series));

        // Prefill with the stored counter of the series selected at start, or 1 when no series is
        // offered or that series has no counter yet.
        Contatore cnt = this.spinnerSerie.getSelectedItem() != null
                ? dbHandler.getContatoreFattura(this.spinnerSerie.getSelectedItem().toString())
                : null;
        this.editContatore.setText(String.valueOf(cnt != null ? cnt.getNumeroFattura() : 1));
        // With no series there is no counter to reset.
        this.apply.setEnabled(!series.isEmpty());

        this.spinnerSerie.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The field is set to "1" first and overwritten only if a counter exists. Example:
                // a series with a stored counter of 57 shows 57, and one never used shows 1.
                Contatore cnt = dbHandler.getContatoreFattura(spinnerSerie.getSelectedItem().toString());
                editContatore.setText("1");
                if(cnt != null)
                    editContatore.setText(String.valueOf(cnt.getNumeroFattura()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        final View.OnClickListener clickListenerEvent = v -> {
            switch (v.getId()) {
                case R.id.apply:

                    // Only emptiness is checked here, so any non-blank text reaches the
                    // confirmation step.
                    if (editContatore.getText().toString().trim().isEmpty()) {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.insertContatoreValid);
                        return;
                    }

                    ConfirmDialog dialog = new ConfirmDialog(mContext);
                    dialog.setTitle(R.string.resetContantore);
                    dialog.setSubtitle(R.string.secureResetContantore);
                    dialog.setPositiveButton(R.string.yesnext, view -> {
                        // The log line is written before the reset runs, so it is recorded whether
                        // or not the reset succeeds.
                        MainLogger.getInstance(mContext).writeLog(cassiere, "REIMPOSTATO CONTATORE FATTURA "+editContatore.getText().toString().trim()+" SERIE "+spinnerSerie.getSelectedItem().toString());
                        // The counter is reset for the current year, passed as a string. The typed
                        // text is parsed with Long.parseLong, so non-numeric text throws inside
                        // this button handler.
                        boolean resetted = dbHandler.resetContatoreFattura(Long.parseLong(editContatore.getText().toString().trim()), String.valueOf(DateController.currentYear()), spinnerSerie.getSelectedItem().toString());
                        if (resetted)
                            MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.resetContantoreSuccess);
                        else
                            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    });
                    // A null handler makes the cancel button only close the confirmation.
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();
                    break;
                case R.id.close:
                    dismiss();
                    break;
                default:
                    break;
            }
        };

        apply.setOnClickListener(clickListenerEvent);
        close.setOnClickListener(clickListenerEvent);
    }

    /**
     * Binds the views that onCreate uses straight after super.onCreate returns.
     */
    protected void bindView() {
        spinnerSerie = findViewById(R.id.serie);
        editContatore = findViewById(R.id.contatore);
        apply = findViewById(R.id.apply);
        close = findViewById(R.id.close);
    }
}
