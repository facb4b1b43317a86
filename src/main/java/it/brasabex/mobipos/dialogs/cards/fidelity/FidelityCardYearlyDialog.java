/*
 * Shows a table of a fidelity card's current year, month by month. onCreate reads the year once,
 * puts it in the title, adds a header row from a string array and starts a background task with
 * that year. The task takes the activation data from the application and posts the card, point of
 * sale and year with a token header; back on the main thread it either reports a connection error
 * or adds one row per month object in the response. Rows are only appended, below the header.
 */
package it.brasabex.mobipos.dialogs.cards.fidelity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.utilslibrary.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * L'andamento dell'anno in corso della fidelity card, mese per mese (vendite, spesa, punti presi
 * e usati), letto dal cloud (fidelity/progress/yearly).
 */
public class FidelityCardYearlyDialog extends BasicDialog {

    private final Fidelity fidelity;
    private TextView title;
    private ImageButton close;
    private TableLayout tabella;

    public FidelityCardYearlyDialog(Context context, Fidelity fidelity) {
        super(context);
        this.fidelity = fidelity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_fidelity_yearly);
        // The same year goes into the title and the request, so the two agree even across New
        // Year.
        int anno = Calendar.getInstance().get(Calendar.YEAR);
        title.setText(getString(R.string.andamentoFidelityCard, fidelity.getNumCard(), anno));
        close.setOnClickListener(v -> dismiss());
        // The header row goes in first so the month rows fall below it.
        addRow(getMContext().getResources().getStringArray(R.array.andamentoFidelityColonne));
        new YearlyWorker(getMContext(), anno).execute();
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.textViewTitle);
        close = findViewById(R.id.close);
        tabella = findViewById(R.id.tabella);
    }

    /**
     * One TextView per value, so a row has as many cells as values passed; month rows pass five.
     */
    private void addRow(String... values) {
        TableRow row = new TableRow(getMContext());
        for (String value : values) {
            TextView cell = new TextView(getMContext());
            cell.setText(value);
            row.addView(cell);
        }
        tabella.addView(row);
    }

    @SuppressLint("StaticFieldLeak")
    private class YearlyWorker extends AsyncTask<Void, Void, HttpResponse> {

        private final Context mContext;
        private final int anno;
        private CustomProgressDialog pd;

        YearlyWorker(Context mContext, int anno) {
            this.mContext = mContext;
            this.anno = anno;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext, R.string.waiting, R.string.loadingMovimentiFidelity);
            pd.show();
        }

        @Override
        protected HttpResponse doInBackground(Void... voids) {
            try {
                // The activation data is fetched here on the background thread, unlike
                // FidelityCardMovementsDialog, which receives it in its constructor.
                ActivationObject ao = MobiPOSApplication.getAo(mContext);
                Map<String, String> headers = new HashMap<>();
                // The token is requested for the same endpoint the post goes to.
                headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                JSONObject body = new JSONObject();
                body.put("authCode", ao.getDbName());
                body.put("idPuntoVendita", ao.getIdPuntoVendita());
                body.put("idFidelity", fidelity.getId());
                body.put("anno", anno);
                return HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + MobiAPIController.WFIDELITY_PROGRESS_YEARLY_URL, body, headers);
            } catch (Exception e) {
                // Any failure becomes a -3 response, which onPostExecute reports as a connection
                // error because it is not 200.
                return new HttpResponse(-3, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            // Closed first, whatever the outcome.
            if (pd.isShowing())
                pd.dismiss();
            // On error only the header row stays in the table.
            if (response.getHttpCode() != 200 || response.getJsonObject() == null) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fidelityNoConnection);
                return;
            }
            // "mese" counts from 1, so month 1 takes mesi[0]; each object must carry a month from
            // 1 to the array's length, since a missing one reads as 0 and gives index -1.
            String[] mesi = mContext.getResources().getStringArray(R.array.mesi);
            JSONArray rows = response.getJsonObject().optJSONArray("mesi");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject m = rows.optJSONObject(i);
                // Counts missing from an object read as 0, and a missing spesa reads as 0 before
                // formatting.
                addRow(mesi[m.optInt("mese") - 1], String.valueOf(m.optInt("vendite")), Utils.decimalFormat(m.optDouble("spesa", 0)),
                        String.valueOf(m.optInt("puntiPresi")), String.valueOf(m.optInt("puntiUsati")));
            }
        }
    }
}
