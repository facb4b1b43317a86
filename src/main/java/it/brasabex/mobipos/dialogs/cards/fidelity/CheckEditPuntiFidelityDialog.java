/*
 * Shows a fidelity card holder's details and point balances, and lets a cashier with the edit
 * permission change the earned and used points and save them to a web service. onCreate fills the
 * holder fields and shows the read-only view. After 300 ms it runs CheckFidelityScoresWorker,
 * whose callback updateScores fills the point fields from selectedFidelity. The edit button flips
 * the shared edit flag, and updateView switches between read-only mode (print balance button) and
 * edit mode (apply button, plus listeners that recompute available points). Apply checks that
 * earned minus used equals the shown available, then the inner Worker posts the new values and, on
 * success, writes them into selectedFidelity and the local database.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.workers.cards.fidelities.CheckFidelityScoresWorker;
import it.brasabex.mobipos.workers.cards.fidelities.PrintSaldoPuntiFidWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CheckEditPuntiFidelityDialog extends BasicDialog {
    /**
     * Decides whether the edit toggle is shown, and is recorded in every log entry the Worker
     * writes.
     */
    private final Cassiere cassiere;
    private final Fidelity selectedFidelity;
    private ImageButton close, apply, editUpdateFidelity;
    private Button btStampaSaldo;
    private TextView name, surname, fidelitycard, city, address, contatti;
    private TextView puntiDisponibili, dataPuntiUsati, dataPuntiPresi;
    private EditText puntiPresi, puntiUsati;
    /**
     * Supplies the web service endpoint and the database name, which the Worker sends as authCode.
     */
    private final ActivationObject ao;
    /**
     * False means read-only; only the editUpdateFidelity click handler flips it, and updateView
     * reads it.
     */
    private boolean edit;
    private Drawable originalDrawable;
    private final DBHandler dbHandler;
    private final PuntoCassa pc;
    private final ProfiloFidelity profiloFidelity;

    public CheckEditPuntiFidelityDialog(Context context, Cassiere cassiere, Fidelity fidelity, ProfiloFidelity profiloFidelity) {
        super(context);
        this.cassiere = cassiere;
        this.selectedFidelity = fidelity;
        this.ao = MobiPOSApplication.getAo(context);
        edit = false;
        dbHandler = DBHandler.getInstance(context);
        this.pc = MobiPOSApplication.getPc(context);
        this.profiloFidelity = profiloFidelity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_fidelity_scores);

        // Captured before the first updateView call replaces the background with a transparent
        // color, so edit mode can restore the field's normal look.
        originalDrawable = puntiPresi.getBackground();

        // Without the permission the toggle is gone and the dialog can never leave read-only mode.
        editUpdateFidelity.setVisibility(cassiere.getEditPuntiFidelity() ? View.VISIBLE : View.GONE);

        close.setOnClickListener(view -> dismiss());
        name.setText(selectedFidelity.getNome());
        surname.setText(selectedFidelity.getCognome());
        fidelitycard.setText(selectedFidelity.getNumCard());
        city.setText(selectedFidelity.getCity());
        address.setText(selectedFidelity.getIndirizzo());
        // The " | " separator is added only when both phone and email are non-empty; phone "123"
        // with an empty email gives "123".
        contatti.setText(selectedFidelity.getPhone() + (!StringUtils.isEmpty(selectedFidelity.getEmail()) && !StringUtils.isEmpty(selectedFidelity.getPhone()) ? " | " : "") + selectedFidelity.getEmail());
        editUpdateFidelity.setOnClickListener(view -> {
            edit = !edit;
            updateView();
        });
        updateView();
        // The delayed post runs the score check on this thread's Handler; its callback uses only
        // the first argument, as the result code passed to updateScores.
        new Handler().postDelayed(() ->
                new CheckFidelityScoresWorker(getMContext(), selectedFidelity, ao, (a, b) -> {
                    updateScores(a);
                }, null).execute(), 300);
    }

    @Override
    protected void bindView() {
        close = (ImageButton) findViewById(R.id.close_fidelity_dialog);
        apply = (ImageButton) findViewById(R.id.apply_fidelity_dialog);
        editUpdateFidelity = (ImageButton) findViewById(R.id.editUpdateFidelity);
        btStampaSaldo = findViewById(R.id.btStampaSaldo);
        name = (TextView) findViewById(R.id.nome);
        surname = (TextView) findViewById(R.id.cognome);
        fidelitycard = (TextView) findViewById(R.id.fidelitycard);
        city = (TextView) findViewById(R.id.city);
        address = (TextView) findViewById(R.id.address);
        contatti = (TextView) findViewById(R.id.contatti);

        puntiDisponibili = (TextView) findViewById(R.id.puntidisponibili);
        puntiUsati = (EditText) findViewById(R.id.puntiusati);
        dataPuntiUsati = (TextView) findViewById(R.id.datapuntiusati);
        dataPuntiPresi = (TextView) findViewById(R.id.datapuntipresi);
        puntiPresi = (EditText) findViewById(R.id.puntipresi);
    }

    /**
     * Reapplied on every toggle. Edit mode enables the two point fields and wires the listeners
     * and apply button; read-only mode disables them and shows the print button instead.
     */
    private void updateView() {
        if (edit) {

            puntiPresi.setNextFocusDownId(puntiUsati.getId());
            puntiPresi.setOnKeyListener(onPuntiEdit);
            puntiUsati.setOnKeyListener(onPuntiEdit);
            puntiPresi.setOnFocusChangeListener(onChangeEdit);
            puntiUsati.setOnFocusChangeListener(onChangeEdit);
            btStampaSaldo.setVisibility(View.GONE);
            apply.setVisibility(View.VISIBLE);
            apply.setOnClickListener(view -> {
                int puntiP = Utils.zeroIfNullOrEmptyToInt(puntiPresi.getText().toString());
                int puntiU = Utils.zeroIfNullOrEmptyToInt(puntiUsati.getText().toString());
                int puntiD = Utils.zeroIfNullOrEmptyToInt(puntiDisponibili.getText().toString());
                // If neither value changed, no request is sent; a success message is shown and the
                // dialog closes.
                if (puntiU == selectedFidelity.getPuntiUsati() && puntiP == selectedFidelity.getPuntiPresi()) {
                    MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.operationSuccess, v -> dismiss());
                    return;
                }
                // The available field is only refreshed on Enter or focus loss, so it must agree
                // with the typed values. For example, earned 120 and used 30 require 90 to be
                // displayed, or a warning is shown and nothing is saved.
                if ((puntiP - puntiU) != puntiD) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.calcolateDisponibiliPoint);
                    return;
                }
                // The constructor takes used points before earned points, which matches the
                // argument order here.
                new Worker(getMContext(), selectedFidelity, Utils.zeroIfNullOrEmptyToInt(puntiUsati.getText().toString()), Utils.zeroIfNullOrEmptyToInt(puntiPresi.getText().toString())).execute();
            });
            puntiUsati.setEnabled(true);
            puntiPresi.setEnabled(true);
            puntiPresi.setBackground(originalDrawable);
            puntiUsati.setBackground(originalDrawable);
        } else {
            // Printing uses the cash register model from the point-of-sale settings and the
            // current card data.
            btStampaSaldo.setOnClickListener(view -> new PrintSaldoPuntiFidWorker(getMContext(), pc.getModelloEcr(), selectedFidelity).execute());
            btStampaSaldo.setVisibility(View.VISIBLE);
            // The button is first made visible, then hidden again if the register model is not
            // configured, so it appears only when printing is possible.
            if (!pc.getModelloEcr().isConfigured()) {
                btStampaSaldo.setVisibility(View.GONE);
            }
            apply.setVisibility(View.GONE);
            puntiUsati.setEnabled(false);
            puntiPresi.setEnabled(false);
            // A transparent background makes the disabled fields read like plain labels.
            puntiPresi.setBackgroundColor(getResources().getColor(R.color.transparent, getTheme()));
            puntiUsati.setBackgroundColor(getResources().getColor(R.color.transparent, getTheme()));
        }
    }

    /**
     * Leaving either point field recomputes the available total, which the apply check depends on.
     */
    private final View.OnFocusChangeListener onChangeEdit = (view, focus) -> {
        if (!focus) {
            updatePuntiDisponibili();
        }
    };

    /**
     * Returning false lets the Enter key still reach the field's normal handling, such as moving
     * focus.
     */
    private final View.OnKeyListener onPuntiEdit = (view, keyCode, event) -> {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                updatePuntiDisponibili();
            }
        }
        return false;
    };

    /**
     * Empty fields count as zero; earned "" and used "15" display "-15".
     */
    private void updatePuntiDisponibili() {
        puntiDisponibili.setText(String.valueOf(Utils.zeroIfNullOrEmptyToInt(puntiPresi.getText().toString()) - Utils.zeroIfNullOrEmptyToInt(puntiUsati.getText().toString())));
    }

    /**
     * Any nonzero code from the score check closes the dialog. Otherwise the three counts and the
     * two dates are read from selectedFidelity.
     */
    public void updateScores(int code) {
        if (code != 0) {
            dismiss();
            return;
        }
        puntiDisponibili.setText(String.valueOf(selectedFidelity.getPuntiDisponibli()));
        puntiUsati.setText(String.valueOf(selectedFidelity.getPuntiUsati()));
        puntiPresi.setText(String.valueOf(selectedFidelity.getPuntiPresi()));
        // The dates are cleared first so that an empty date on the card does not leave an old
        // value on screen.
        dataPuntiUsati.setText("");
        dataPuntiPresi.setText("");
        if (!StringUtils.isEmpty(selectedFidelity.getDataPuntiUsati())) {
            dataPuntiUsati.setText(DateController.getInstance(getMContext()).toCurrentPattern(selectedFidelity.getDataPuntiUsati()));
        }
        if (!StringUtils.isEmpty(selectedFidelity.getDataPuntiPresi())) {
            dataPuntiPresi.setText(DateController.getInstance(getMContext()).toCurrentPattern(selectedFidelity.getDataPuntiPresi()));
        }
    }

    /**
     * Sends the new point totals in the background behind a progress dialog. The result is an HTTP
     * status, -3 when there is no internet, and 500 for a missing token, a null card or any
     * exception.
     */
    private class Worker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final Fidelity fidelity;
        private final int puntiUsati, puntiPresi;
        private CustomProgressDialog pd;

        public Worker(Context mContext, Fidelity fidelity, int puntiUsati, int puntiPresi) {
            this.mContext = mContext;
            this.fidelity = fidelity;
            this.puntiUsati = puntiUsati;
            this.puntiPresi = puntiPresi;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingUpdateFidelityPoint);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    if (fidelity != null) {

                        // A token is requested from the same endpoint before each update; without
                        // one, the request is not made.
                        String token = MobiAPIController.getToken(ao.getWSEndpoint());

                        if (token == null) return HttpURLConnection.HTTP_INTERNAL_ERROR;

                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Token", token);

                        JSONObject params = new JSONObject();
                        params.put("authCode", ao.getDbName());
                        params.put("fidelity", fidelity.getId());
                        params.put("puntiPresi", String.valueOf(puntiPresi));
                        params.put("puntiUsati", String.valueOf(puntiUsati));

                        // Both counts are sent as strings, together with the card id and authCode.
                        // The status code of the POST response becomes the task result.
                        return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/fidelity/scores/update", params, headers).getHttpCode();
                    }
                } else {
                    // -3 signals that no internet connection is available
                    return -3;
                }
            } catch (Exception e) {
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
            // Reached only when internet is available but the card is null.
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // Checks that the progress dialog is still showing before dismissing it.
            if (pd.isShowing()) {
                pd.dismiss();
            }
            switch (response) {
                // A result of 0 is handled the same as HTTP 200.
                case 0:
                case HttpURLConnection.HTTP_OK:
                    MainLogger.getInstance(mContext).writeLog(cassiere, "AGGIORNATI PUNTI FIDELITY : " + fidelity.getNumCard());
                    // The old values are logged before the setters below overwrite them;
                    // reordering would log new values on both sides.
                    MainLogger.getInstance(mContext).writeLog(cassiere, "AGGIORNATI PUNTI FIDELITY PRESI : " + fidelity.getPuntiPresi() + " -> " + puntiPresi);
                    MainLogger.getInstance(mContext).writeLog(cassiere, "AGGIORNATI PUNTI FIDELITY USATI : " + fidelity.getPuntiUsati() + " -> " + puntiUsati);
                    fidelity.setPuntiPresi(puntiPresi);
                    fidelity.setPuntiUsati(puntiUsati);
                    // Both dates are set to today, because earned and used are always saved
                    // together.
                    fidelity.setDataPuntiUsati(DateController.internToday());
                    fidelity.setDataPuntiPresi(DateController.internToday());
                    // The in-memory card has already been changed at this point, whether or not
                    // the local database write succeeds.
                    if (dbHandler.updateFidelityScores(fidelity)) {
                        MessageController.generateMessage(mContext, DialogType.SUCCESS, R.string.UpdateFidelityPointSuccess, view -> dismiss());
                    } else {
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    }
                    break;
                case -3:
                    MainLogger.getInstance(mContext).writeLog(cassiere, "AGGIORNATI PUNTI FIDELITY : " + fidelity.getNumCard() + " | ERRORE CONNESSIONE");
                    // Without a connection the whole dialog closes through the outer instance;
                    // other errors leave it open so the cashier can retry.
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection, v -> CheckEditPuntiFidelityDialog.this.dismiss());
                    break;
                default:
                    MainLogger.getInstance(mContext).writeLog(cassiere, "AGGIORNATI PUNTI FIDELITY : " + fidelity.getNumCard() + " | ERRORE -> " + response);
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the soft keyboard hidden when the dialog appears, even though the layout contains
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

}
