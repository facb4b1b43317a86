/*
 * Lists a fidelity card's sales, fetched from the cloud in a background task. onCreate sets the
 * title from the card number and the holder's name, gives the list a linear layout and starts the
 * task; the task shows a progress dialog and posts the card and point-of-sale ids with a token
 * header. Back on the main thread it either shows a connection error or fills the list from the
 * response's "movimenti" array. The inner task reads the dialog's fidelity and ao fields and
 * writes its label and list directly.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.cards.fidelity.FidelityMovementsAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.MovVenbanOnline;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Le vendite fatte con la fidelity card, lette dal cloud (fidelity/progress/movements) per tutte
 * le casse del punto vendita.
 */
public class FidelityCardMovementsDialog extends BasicDialog {

    private final Fidelity fidelity;
    private final ActivationObject ao;
    private TextView title;
    private TextView lbNoResult;
    private ImageButton close;
    private RecyclerView listView;

    public FidelityCardMovementsDialog(Context context, Fidelity fidelity, ActivationObject ao) {
        super(context);
        this.fidelity = fidelity;
        this.ao = ao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_fidelity_movements);
        title.setText(getString(R.string.movimentiFidelityCard, fidelity.getNumCard(), fidelity.getNome() + " " + fidelity.getCognome()));
        close.setOnClickListener(v -> dismiss());
        listView.setLayoutManager(new LinearLayoutManager(getMContext()));
        // A new task on each onCreate, since an AsyncTask instance can run only once.
        new MovementsWorker(getMContext()).execute();
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.textViewTitle);
        lbNoResult = findViewById(R.id.lbNoResult);
        close = findViewById(R.id.close);
        listView = findViewById(R.id.listview);
    }

    @SuppressLint("StaticFieldLeak")
    private class MovementsWorker extends AsyncTask<Void, Void, HttpResponse> {

        private final Context mContext;
        /**
         * Made in onPreExecute and closed in onPostExecute.
         */
        private CustomProgressDialog pd;

        MovementsWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingMovimentiFidelity);
            pd.show();
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                Map<String, String> headers = new HashMap<>();
                // The token is requested for the same endpoint the post goes to, on the background
                // thread.
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                JSONObject body = new JSONObject();
                // The database name is sent as authCode, together with the point of sale and the
                // card's id.
                body.put("authCode", ao.getDbName());
                body.put("idPuntoVendita", ao.getIdPuntoVendita());
                body.put("idFidelity", fidelity.getId());
                return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WFIDELITY_PROGRESS_MOVEMENTS_URL, body, headers);
            } catch (Exception e) {
                // Any failure, including getting the token, becomes a -3 response with the
                // exception's message, which onPostExecute treats as an error because it is not
                // 200.
                return new HttpResponse(-3, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Closed first, on error and on success alike.
            if (pd.isShowing())
                pd.dismiss();
            // On error the list keeps no adapter and the no-result label keeps whatever visibility
            // the layout gives it.
            if (response.getHttpCode() != 200 || response.getJsonObject() == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection);
                return;
            }
            ArrayList<MovVenbanOnline> movimenti = new ArrayList<>();
            // A missing array gives an empty list, which shows the no-result label instead of
            // rows.
            JSONArray rows = response.getJsonObject().optJSONArray("movimenti");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                movimenti.add(new MovVenbanOnline(rows.optJSONObject(i)));
            }
            lbNoResult.setVisibility(movimenti.isEmpty() ? View.VISIBLE : View.GONE);
            // Each JSON object in the array becomes one movement, in the server's order.
            listView.setAdapter(new FidelityMovementsAdapter(mContext, movimenti, ao.isModuloRistorazione(), null));
        }
    }
}
