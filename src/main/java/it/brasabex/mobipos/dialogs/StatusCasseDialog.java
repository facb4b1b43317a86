/*
 * Lists every till of the current shop with a status text and holds the room-sharing switch for
 * this till. bindView does all the work: it reads the tills filtered by the shop id, labels each
 * one through statoDi, then sets the switch from the saved setting. Toggling the switch saves the
 * new value in the shared preferences named after the package and runs UpdateStatoCondSaleWorker,
 * which shows any non-empty message as a warning.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.workers.risto.gestsale.UpdateStatoCondSaleWorker;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.filters.FiltroPuntoCassa;
import it.brasabex.mobipos.utils.Parameters;

/**
 * The tills of the shop with what each answered to the last shared-rooms request (when given),
 * and the switch that turns room sharing on or off on this till.
 */
public class StatusCasseDialog extends BasicDialog {

    private final PuntoCassa puntoCassa;
    /**
     * Per-till answers; null when the short constructor was used, and then every other till shows
     * "-".
     */
    private final HashMap<PuntoCassa, StatoComunicazioneSale> status;

    public StatusCasseDialog(Context context, PuntoCassa puntoCassa) {
        this(context, puntoCassa, null);
    }

    public StatusCasseDialog(Context context, PuntoCassa puntoCassa, HashMap<PuntoCassa, StatoComunicazioneSale> status) {
        super(context);
        this.puntoCassa = puntoCassa;
        this.status = status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_status_casse);
    }

    @Override
    protected void bindView() {
        LinearLayout llStatusCasse = findViewById(R.id.llStatusCasse);
        for (PuntoCassa cassa : DBHandler.getInstance(getMContext()).getPuntiCassa(new FiltroPuntoCassa(MobiPOSApplication.getPv(getMContext()).getId(), 0, ""))) {
            TextView row = new TextView(getMContext());
            row.setText(getString(R.string.statusCassaRow, cassa.getDescrizione(), statoDi(cassa)));
            llStatusCasse.addView(row);
        }
        Switch swCondividiSale = findViewById(R.id.swCondividiSale);
        // The initial state is set before the listener is attached, so opening the dialog neither
        // saves the setting nor starts the worker.
        swCondividiSale.setChecked(MobiPOSApplication.getActiveSale(getMContext()));
        swCondividiSale.setOnCheckedChangeListener((button, checked) -> {
            getMContext().getSharedPreferences(getMContext().getPackageName(), Context.MODE_PRIVATE).edit()
                    .putBoolean(Parameters.ACTIVE_CONDIVIDI_SALE, checked).apply();
            // the other tills learn that this one joins or leaves the sharing
            new UpdateStatoCondSaleWorker(getMContext(), puntoCassa, puntoCassa, checked, (code, message) -> {
                if (!message.isEmpty())
                    MessageController.generateMessage(getMContext(), DialogType.WARNING, message);
            }).execute();
        });
        findViewById(R.id.btStatusCasseClose).setOnClickListener(v -> dismiss());
    }

    private String statoDi(PuntoCassa cassa) {
        // This till is labelled as itself, whatever the map holds.
        if (cassa.getId() == puntoCassa.getId())
            return getString(R.string.statusCassaQuesta);
        if (status != null)
            for (PuntoCassa key : status.keySet())
                if (key.getId() == cassa.getId()) {
                    StatoComunicazioneSale stato = status.get(key);
                    // Code 200 gives the ok text, code 0 the not-reachable text, and any other
                    // code the message that came back for that till.
                    return stato.getStatusCode() == 200 ? getString(R.string.statusCassaOk)
                            : stato.getStatusCode() == 0 ? getString(R.string.notReachableComSale) : stato.getMessage();
                }
        // Used when there is no map or no entry for the till.
        return "-";
    }
}
