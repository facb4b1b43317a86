/*
 * Shows the shifts (Turno) recorded for one table, room and bill number, and lets the user print
 * one of them. The constructor keeps the table, room, cash point, sales point, bill number and
 * cashier, and fetches the database handler and activation object. onCreate sets up the list and
 * posts a TurniLoader, which queries the database on a background thread into the shared turni
 * field and then fills the list on the UI thread. Tapping a row asks for confirmation, and
 * confirming runs launchStampaTurno, which starts a StampaTurnoWorker and reports its result code.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.AdapterBasicString;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OPComandaType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.ItemStampaTurno;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.Turno;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.risto.StampaTurnoWorker;

import java.util.ArrayList;

public class TurniDialog extends BasicDialog {
    private RecyclerView listView;
    /**
     * Null until TurniLoader.doInBackground assigns it; read afterwards by onPostExecute and by
     * the row click listener, both on the UI thread.
     */
    private ArrayList<Turno> turni;
    private ImageButton btnClose;
    private final Tavolo thisTavolo;
    private final Sala thisSala;
    private final int nConto;
    /**
     * Besides being passed to the print worker, supplies the label for the shift whose id is 0,
     * both in the list rows and in the confirmation text.
     */
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final Cassiere cassiere;
    private final DBHandler dbHandler;
    private final ActivationObject ao;

    public TurniDialog(Context mContext, Tavolo tavolo, Sala sala, PuntoCassa pc, PuntoVendita pv, int nConto, Cassiere cassiere) {
        super(mContext);
        this.thisTavolo = tavolo;
        this.thisSala = sala;
        this.nConto = nConto;
        this.pc = pc;
        this.pv = pv;
        this.cassiere = cassiere;
        dbHandler = DBHandler.getInstance(mContext);
        ao = MobiPOSApplication.getAo(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_turni);

        // Only the cancel button uses this listener, so any other id does nothing.
        View.OnClickListener onClickListener = v -> {
            if (v.getId() == R.id.turniAnnulla)
                dismiss();
        };

        listView.setLayoutManager(new LinearLayoutManager(getMContext(), LinearLayoutManager.VERTICAL, false));
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getMContext(), DividerItemDecoration.VERTICAL);
        listView.addItemDecoration(itemDecorator);

        btnClose.setOnClickListener(onClickListener);
        // Posting to the list's message queue starts the load after the current UI work, not
        // inside onCreate itself.
        listView.post(() -> new TurniLoader(getMContext()).execute());
    }

    @Override
    protected void bindView() {
        btnClose = findViewById(R.id.turniAnnulla);
        listView = findViewById(R.id.listViewTurni);
    }

    /**
     * Shows a progress dialog, loads the shifts off the UI thread, then builds the list or shows a
     * message on the UI thread.
     */
    private class TurniLoader extends AsyncTask<Void, Boolean, Boolean> {
        private final Context mContext;
        private CustomProgressDialog pd;

        public TurniLoader(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // The result replaces the dialog's turni field; a null result counts as failure,
                // and any exception is caught and returned as false so onPostExecute shows the
                // loading error.
                turni = dbHandler.getTurniByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), nConto, true);
                return turni != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The progress dialog is closed first, whatever the outcome.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            if (!success) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorLoadingTurni);
                return;
            }

            // With no shifts the info message's button closes the whole dialog, so an empty list
            // is never left on screen.
            if (turni.isEmpty()) {
                MessageController.generateMessage(mContext, DialogType.INFO, R.string.noTurniToPrint, v -> TurniDialog.this.dismiss());
                return;
            }

            View.OnClickListener onClickListener = v -> {
                // The clicked view's tag is cast to int and used as an index into turni, so the
                // adapter must tag each row with its position.
                Turno turno = turni.get((int) v.getTag());
                ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                confirmDialog.setTitle(R.string.f12);
                // A shift with id 0 has no description of its own, so the cash point's
                // immediate-shift description is shown instead, with the same rule as the row
                // labels below.
                confirmDialog.setSubtitle(mContext.getString(R.string.f12) + " :\n " + (turno.getId() == 0 ? pc.getDescrizioneTurnoImmediato() : turno.getDescrizione()) + " ?");
                confirmDialog.setPositiveButton(R.string.print, v1 -> launchStampaTurno(turno));
                confirmDialog.setNegativeButton(R.string.cancel, null);
                confirmDialog.show();
            };

            listView.setAdapter(new AdapterBasicString<>(mContext, turni, (t) -> {
                if (t.getId() == 0)
                    return pc.getDescrizioneTurnoImmediato();
                else
                    return t.getDescrizione();
            }, onClickListener));
        }
    }

    /**
     * Builds the print request from the dialog's table, room, cash point, sales point, activation
     * object and cashier plus the chosen shift, and reacts to the worker's callback by error code.
     */
    private void launchStampaTurno(Turno turno) {
        new StampaTurnoWorker(getMContext(), new ItemStampaTurno(pc, pv, ao, thisTavolo, thisSala, cassiere, turno, false, comandaResponse -> {
            // -4: no print template found, 0: printed successfully
            if (comandaResponse.getErrorCode() != -4) {
                // Code 0 shows the success message; any code other than 0 and -4 opens
                // ComandaErrorDialog with the full response.
                if (comandaResponse.getErrorCode() == 0) {
                    MessageController.generateMessage(getMContext(), true, DialogType.SUCCESS, OPComandaType.PRINTTURNO.getSuccessMessage(getMContext()));
                } else {
                    new ComandaErrorDialog(getMContext(), comandaResponse, OPComandaType.PRINTTURNO).show();
                }
            } else {
                // Code -4 shows the not-found message, through a SUCCESS-type message rather than
                // the error dialog.
                MessageController.generateMessage(getMContext(), true, DialogType.SUCCESS, OPComandaType.PRINTTURNO.getNotFoundMessage(getMContext()));
            }
        })).execute();
    }
}
