/*
 * Moves the counter bill numbered NumeroConto onto a table the user picks from a two-level grid.
 * When the dialog opens it clicks its own rooms button, so SaleWorker fills the grid with the
 * rooms of the current point of sale. Tapping a room runs TavoliWorker, which replaces the rooms
 * with that room's tables. Tapping a table asks which of its bills to use when it has more than
 * one, then asks for confirmation and starts RemoteTableClickWorker. That worker syncs the table
 * with the other cash points when rooms are shared and then stores the move in the local database.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.SaleController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.ButtonConti;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.StatoComunicazioneSale;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.printer.PrintSpostaTavoloWorker;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;

public class SpostaContoTavoloDialog extends BasicDialog {

    private final DBHandler dbHandler;
    /**
     * Null until completeOperation stores the move, and the close button sets it back to null, so
     * a null value after dismiss means nothing was moved.
     */
    private Tavolo TavoloDestinazione;
    /**
     * Number of the counter bill being moved; it appears in the title and the confirmation text
     * and is the source passed to spostaContoBancoNelTavolo.
     */
    private final int NumeroConto;
    private GridLayout gridrichiamaconti;
    private TextView title;
    private ImageButton close;
    private Button saleButton;
    private final Cassiere cassiere;

    /**
     * Cash point and point of sale are read once at construction; pc drives the socket sync and
     * printing, and pv decides whether rooms are shared.
     */
    private final PuntoCassa pc;
    private final PuntoVendita pv;

    public SpostaContoTavoloDialog(Context mContext, int conto, Cassiere cassiere) {
        super(mContext);
        this.NumeroConto = conto;
        this.cassiere = cassiere;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.pc = MobiPOSApplication.getPc(mContext);
        this.pv = MobiPOSApplication.getPv(mContext);
    }

    @Override
    public void onCreate(Bundle mBundle) {
        super.onCreate(mBundle, R.layout.dialog_cambio_conti_banco);

        title.setText(getString(R.string.moveContoTable, NumeroConto));

        saleButton.setVisibility(View.VISIBLE);

        // Every tap reloads the room list and clears any tables shown, which is how the user steps
        // back from a room's tables.
        saleButton.setOnClickListener(view -> new SaleWorker(getMContext()).execute());

        close.setOnClickListener(view -> {
            TavoloDestinazione = null;
            dismiss();
        });

        // load the rooms as soon as the dialog is shown
        saleButton.post(() -> saleButton.performClick());
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        close = findViewById(R.id.annulla);
        gridrichiamaconti = findViewById(R.id.gridrichiamaconti);
        saleButton = findViewById(R.id.sale);
    }

    /**
     * Handles taps on the table buttons built by TavoliWorker, whose tag carries the Tavolo.
     */
    private final View.OnClickListener tavoliClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getTag() instanceof Tavolo) {
                final Tavolo tav = (Tavolo) v.getTag();
                // A table whose nConto is above 1 has several bills, so the user picks one first.
                // Example: with nConto 3 and bill 2 picked, setnConto(2) on confirm makes the
                // two-argument worker constructor use 2 as contoCheck.
                if (tav.getnConto() > 1) {
                    final SelectContiDialog scd = new SelectContiDialog(getMContext(), tav);
                    scd.setOnDismissListener(dialogInterface -> {
                        // A selected conto of 0 is treated as no choice, and then nothing further
                        // happens.
                        if (scd.getSelectedConto() != 0) {
                            final ConfirmDialog dialog = new ConfirmDialog(getMContext());
                            dialog.setTitle(R.string.warning);
                            dialog.setSubtitle(getString(R.string.secureMoveContoTable, NumeroConto, tav.getDescrizione()));
                            dialog.setPositiveButton(R.string.yesnext, v1 -> {
                                tav.setnConto(scd.getSelectedConto());
                                new RemoteTableClickWorker(getMContext(), tav).execute();
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    });
                    scd.show();
                } else {
                    // With nConto of 1 or less, the table's own nConto goes into contoCheck
                    // unchanged.
                    final ConfirmDialog dialog = new ConfirmDialog(getMContext());
                    dialog.setTitle(R.string.warning);
                    dialog.setSubtitle(getString(R.string.secureMoveContoTable, NumeroConto, tav.getDescrizione()));
                    dialog.setPositiveButton(R.string.yesnext, v12 -> new RemoteTableClickWorker(getMContext(), tav).execute());
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.show();
                }
            }
        }
    };

    /**
     * Syncs the target table with the other cash points in the background, then uses the returned
     * status map to decide whether the move may go ahead. contoCheck is the bill on the table that
     * receives the counter bill.
     */
    private class RemoteTableClickWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context context;
        private final Tavolo thisTavolo;
        private CustomProgressDialog customProgressDialog;
        /**
         * Stays the empty map created in the constructor when room sharing is off.
         */
        private HashMap<PuntoCassa, StatoComunicazioneSale> statusPc;

        private final int contoCheck;

        public RemoteTableClickWorker(Context context, Tavolo tavolo, int n) {
            this.context = context;
            this.thisTavolo = tavolo;
            this.statusPc = new HashMap<>();
            this.contoCheck = n;
        }

        public RemoteTableClickWorker(Context context, Tavolo tavolo) {
            this(context, tavolo, tavolo.getnConto());
        }

        @Override
        public void onPreExecute() {
            customProgressDialog = new CustomProgressDialog(context, R.string.waiting, R.string.loadingOperation);
            customProgressDialog.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // With sharing off no sync happens and the result is still 200; only an exception
                // yields 500.
                if (pv.isActiveCondividiSale(getMContext()))
                    statusPc = SaleController.sincronizzaTavoloSocket(getMContext(), pc, thisTavolo, contoCheck);
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 500;
        }

        @Override
        public void onPostExecute(Integer result) {
            if (customProgressDialog.isShowing())
                customProgressDialog.dismiss();

            if (result != 200)
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            else {
                // message gathers the sync results per cash point. A lock error stops the move. An
                // empty message completes the move at once, and a non-empty one completes it only
                // after the user closes the info message.
                var message = SaleController.concactStatusComSale(getMContext(), statusPc);
                if (SaleController.haveErrorToLock(statusPc)) {
                    // Cashiers with getDisabilitaCondivisioneSale set are offered
                    // StatusCasseDialog built from the status map; everyone else only sees the
                    // error text.
                    if (cassiere.getDisabilitaCondivisioneSale()) {
                        var dialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.disableSharedSale));
                        dialog.setPositiveButton(R.string.yesDisable, v -> new StatusCasseDialog(getMContext(), pc, statusPc).show());
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    } else
                        MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), message);
                } else if (message.isEmpty())
                    completeOperation();
                else {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, message, v -> completeOperation());
                }
            }
        }

        /**
         * Stores the move and closes the dialog; it does nothing when thisTavolo is null, and it
         * shows the generic error if the database move fails.
         */
        void completeOperation() {
            if (thisTavolo != null) {
                if (dbHandler.spostaContoBancoNelTavolo(NumeroConto, thisTavolo, this.contoCheck)) {
                    TavoloDestinazione = thisTavolo;
                    // The table gets contoCheck as its nConto and is locked on that bill, then the
                    // lock is persisted with updateLockedTavolo.
                    thisTavolo.setnConto(contoCheck);
                    thisTavolo.setLockedCurrentConto(true);
                    dbHandler.updateLockedTavolo(thisTavolo);

                    Sala salaActual = dbHandler.getSalaById(thisTavolo.getIdSala());
                    // When the moved rows carry a price list other than the room's, the user
                    // chooses whether to reprice them with the room's list; either answer
                    // dismisses the dialog.
                    if (dbHandler.checkDifferentListinoMovRisto(thisTavolo.getId(), thisTavolo.getIdSala(), contoCheck, salaActual.getIdListino())) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.reloadListini, dbHandler.getListinoById(salaActual.getIdListino()).getDescrizione()));
                        confirmDialog.setPositiveButton(R.string.yes, view -> {
                            dbHandler.updateListinoMovimenti(thisTavolo.getId(), thisTavolo.getIdSala(), contoCheck, salaActual.getIdListino());
                            dismiss();
                        });
                        confirmDialog.setNegativeButton(R.string.no, view -> dismiss());
                        confirmDialog.show();
                    } else
                        dismiss();

                    // Printing starts right after the dialogs above are shown, without waiting for
                    // the price-list answer; TavoloDestinazione equals thisTavolo at this point.
                    if (pc.getOpSpostaTavolo() == 1)
                        new PrintSpostaTavoloWorker(getMContext(), cassiere, pc, TavoloDestinazione, null, contoCheck).execute();
                } else
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
        }
    }

    public Tavolo getTavoloDestinazione() {
        return TavoloDestinazione;
    }

    /**
     * Lists the tables of one room as buttons, red when getStato is above 0. Each button is built
     * in doInBackground and added to the grid in onProgressUpdate, one button per publishProgress
     * call.
     */
    private class TavoliWorker extends AsyncTask<Void, ButtonConti, Boolean> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final LinearLayout.LayoutParams param;
        private final Sala sala;

        public TavoliWorker(Context mContext, Sala sala) {
            this.mContext = mContext;
            this.sala = sala;
            // Six buttons per row: the grid width read when the worker is created is divided by 6
            // and reduced by the 4 px of side margins. Example: a width of 600 gives buttons 96 px
            // wide and 80 dp tall.
            param = new LinearLayout.LayoutParams((gridrichiamaconti.getWidth() / 6) - 4, Utils.dpToPx(80));
            param.setMargins(2, 2, 2, 2);
            param.gravity = Gravity.CENTER;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingTavoli);
            pd.show();
            // Clearing the grid drops the room buttons, so the user has to tap the rooms button to
            // pick another room.
            gridrichiamaconti.removeAllViews();
            gridrichiamaconti.setColumnCount(6);
        }

        @Override
        protected void onProgressUpdate(ButtonConti... values) {
            super.onProgressUpdate(values);
            gridrichiamaconti.addView(values[0]);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                for (Tavolo tavolo : dbHandler.getTavoliByIdSala(sala.getId())) {
                    ButtonConti buttonConti = new ButtonConti(mContext, tavolo.getDescrizione(), param);
                    if (tavolo.getStato() > 0)
                        buttonConti.setBackground(mContext.getResources().getDrawable(R.drawable.red_button_selector, mContext.getTheme()));
                    else
                        buttonConti.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));

                    buttonConti.setOnClickListener(tavoliClickHandler);
                    buttonConti.setTag(tavolo);
                    publishProgress(buttonConti);
                }
                return true;
            } catch (Exception e) {
                // An exception ends the loop, so the grid keeps only the tables added before it,
                // and onPostExecute shows the generic error.
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            if (!result)
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
        }
    }

    /**
     * Fills the grid with the rooms of the current point of sale; each room's button is built on
     * the UI thread in onProgressUpdate and opens TavoliWorker when tapped.
     */
    private class SaleWorker extends AsyncTask<Void, Sala, Boolean> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final LinearLayout.LayoutParams param;

        public SaleWorker(Context mContext) {
            this.mContext = mContext;
            // Room buttons are 70 raw pixels tall and six to a row. Example: a grid width of 600
            // gives 600/6 - 6 = 94 px, where the 6 matches the 3 px margin on each side.
            param = new LinearLayout.LayoutParams((gridrichiamaconti.getWidth() / 6) - 6, 70);
            param.setMargins(3, 3, 3, 3);
            param.gravity = Gravity.CENTER;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingSale);
            pd.show();
            gridrichiamaconti.removeAllViews();
            gridrichiamaconti.setColumnCount(6);
        }

        @Override
        protected void onProgressUpdate(Sala... values) {
            super.onProgressUpdate(values);
            ButtonConti buttonConti = new ButtonConti(mContext, values[0].getDescrizione(), param);
            buttonConti.setBackground(mContext.getResources().getDrawable(R.drawable.cal_button_selector, mContext.getTheme()));
            buttonConti.setOnClickListener(saleClickHandler);
            buttonConti.setTag(values[0]);
            gridrichiamaconti.addView(buttonConti);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                for (Sala sala : dbHandler.getAllSale(MobiPOSApplication.getPv(mContext).getId())) {
                    publishProgress(sala);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (pd.isShowing())
                pd.dismiss();
            if (!result)
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
        }
    }

    /**
     * The instanceof check means only room buttons start a table load; each tap creates a new
     * TavoliWorker for the tapped room.
     */
    private final View.OnClickListener saleClickHandler = view -> {
        if (view.getTag() instanceof Sala) {
            Sala sala = (Sala) view.getTag();
            new TavoliWorker(getMContext(), sala).execute();
        }
    };
}
