/*
 * Looks up a product from typed or scanned text and lists its stock levels per store, fetched from
 * the web service. Pressing Enter searches the local database. Exactly one match goes straight to
 * selectProduct; zero or several matches open SearchProductOnCloudDialog with the same text, and
 * the product chosen there is passed on when that dialog closes. selectProduct shows the code and
 * description, checks connectivity and starts RetryEsistenzaWorker. The worker posts the product
 * id, plus the store id when the cashier's permission requires it, and fills the list with one row
 * per returned JSON element. After every worker run, whether it succeeds or not, the search field
 * is cleared and refocused for the next entry.
 */
package it.brasabex.mobipos.dialogs.magazzino;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.ControlloEsistenzaAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.products.SearchProductOnCloudDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.RowControlloEsistenza;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlloEsistenzaDialog extends BasicDialog {
    private final DBHandler dbHandler;
    /**
     * Current store; its country id scopes the local product search.
     */
    private final PuntoVendita pv;
    /**
     * Cashier whose consultation permission decides whether the stock query is limited to one
     * store; also attached to error log entries.
     */
    private final Cassiere cassiere;

    private ImageButton annulla;
    private EditText mySearch;
    private ListView listView;
    private TextView infoProduct;

    public ControlloEsistenzaDialog(Context context, Cassiere cassiere) {
        super(context);

        this.cassiere = cassiere;
        dbHandler = DBHandler.getInstance(context);
        pv = MobiPOSApplication.getPv(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.controllo_esistenza);

        annulla.setOnClickListener(v -> dismiss());

        infoProduct.setText("");
        // Only ACTION_DOWN of Enter triggers a search, so one key press does not search twice
        // (once on down, once on up); returning false lets the field still handle every key
        // itself.
        mySearch.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        infoProduct.setText("");
                        String search = mySearch.getText().toString().trim();

                        // A blank search shows an info message whose callback clears the field.
                        if (search.isEmpty()) {
                            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.dce1, R.string.searchProductForData, view -> mySearch.setText(""));
                        } else {
                            Prodotto searchProdotto;
                            ArrayList<Prodotto> prodotti = dbHandler.getProductsBySearchString(search, pv.getCountryId(), 0, true);
                            // Only a single local hit is taken directly; for example, three local
                            // matches still go to the cloud dialog rather than to a choice among
                            // them.
                            if (prodotti.size() == 1) {
                                searchProdotto = prodotti.get(0);
                                selectProduct(searchProdotto);
                            } else {
                                SearchProductOnCloudDialog searchProductOnCloudDialog = new SearchProductOnCloudDialog(getContext(), pv, MobiPOSApplication.getAo(getMContext()), search);
                                // A null result from the cloud dialog means nothing was chosen, so
                                // nothing happens.
                                searchProductOnCloudDialog.setOnDismissListener(dialog -> {
                                    if (searchProductOnCloudDialog.getProdottoMovimentoMagazzino() != null) {
                                        selectProduct(searchProductOnCloudDialog.getProdottoMovimentoMagazzino());
                                    }
                                });
                                searchProductOnCloudDialog.show();
                            }
                        }
                        break;
                }
            }
            return false;
        });

        mySearch.postDelayed(() -> mySearch.requestFocus(), 200);
    }

    /**
     * Overload for the product returned by the cloud dialog; it does the same steps as the
     * Prodotto overload below. A null product shows the not-found message and clears the field.
     */
    private void selectProduct(ProdottoMovimentoMagazzino searchProdotto) {
        if (searchProdotto != null) {
            infoProduct.setText(searchProdotto.getCodice() + " - " + searchProdotto.getDescrizione());
            // Checking connectivity first avoids starting the worker and its progress dialog while
            // offline; an error message is shown instead.
            if (Utils.checkConnectivity(getMContext())) {
                new ControlloEsistenzaDialog.RetryEsistenzaWorker(getMContext(),searchProdotto.getId()).execute();
            } else {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check);
            }
        } else {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.dce1, R.string.dce4, view -> mySearch.setText(""));
        }
    }

    /**
     * Overload for the single local match; behaves exactly like the ProdottoMovimentoMagazzino
     * version.
     */
    private void selectProduct(Prodotto searchProdotto) {
        if (searchProdotto != null) {
            infoProduct.setText(searchProdotto.getCodice() + " - " + searchProdotto.getDescrizione());
            if (Utils.checkConnectivity(getMContext())) {
                new ControlloEsistenzaDialog.RetryEsistenzaWorker(getMContext(),searchProdotto.getId()).execute();
            } else {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check);
            }
        } else {
            MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.dce1, R.string.dce4, view -> mySearch.setText(""));
        }
    }

    @Override
    protected void bindView() {
        mySearch = findViewById(R.id.mysearch);
        listView = findViewById(R.id.listEsistenza);
        infoProduct = findViewById(R.id.ce_info_product);
        annulla = findViewById(R.id.annulla);
    }

    /**
     * A new instance is created for each lookup, so rows always starts empty. Rows are collected
     * in doInBackground and handed to the adapter only in onPostExecute.
     */
    private class RetryEsistenzaWorker extends AsyncTask<Void, Boolean, Boolean> {
        private CustomProgressDialog pd;
        private final Context mContext;
        private final long idProduct;
        private final ArrayList<RowControlloEsistenza> rows;

        public RetryEsistenzaWorker(Context mContext, long idProduct) {
            this.mContext = mContext;
            this.idProduct = idProduct;

            rows = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.dce5);
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                ActivationObject ao = MobiPOSApplication.getAo(mContext);

                Map<String, String> headerParams = new HashMap<>();
                // The token for the configured endpoint is sent as the X-Token header; the
                // database name travels in the body as authCode.
                headerParams.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));

                JSONObject params = new JSONObject();
                params.put("authCode", ao.getDbName());
                // restrict the query to the current store when the cashier's permission requires it
                if (cassiere.getConsultaEsistenza() > 0) {
                    // When getConsultaEsistenza() is zero or negative the key is left out entirely
                    // rather than sent empty.
                    params.put("id_punto_vendita", String.valueOf(ao.getIdPuntoVendita()));
                }
                params.put("id_prodotto", String.valueOf(idProduct));

                HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/movimenti/magazzino/esistenza", params, headerParams);

                // Any status other than 200 falls through to return false without a log entry;
                // only exceptions are logged.
                if (response.getHttpCode() == HttpURLConnection.HTTP_OK) {
                    JSONArray message = response.getJsonObject().getJSONArray("message");
                    // All six fields are read as strings. A missing key makes getString throw,
                    // which aborts the loop through the catch below; the rows already added are
                    // then never shown, because the adapter is set only on success.
                    for(int i=0;i<message.length();i++) {
                        JSONObject row = message.getJSONObject(i);
                        rows.add(new RowControlloEsistenza(
                                row.getString("negozio"),
                                row.getString("codice"),
                                row.getString("descrizione"),
                                row.getString("esistenza"),
                                row.getString("scorta_min"),
                                row.getString("scorta_max")
                        ));
                    }
                    return true;
                }
            } catch (Exception e) {
                // Every failure inside the try ends up here and is logged with the cashier before
                // returning false.
                MainLogger.getInstance(mContext).writeLog(cassiere, "Errore durante il controllo esistenza | " + e.getMessage());
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            if (pd.isShowing())
                pd.dismiss();

            if (!ok) {
                MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
            } else {
                // A successful lookup replaces the previous adapter. After a failure, the list
                // keeps the previous product's rows.
                listView.setAdapter(new ControlloEsistenzaAdapter(mContext, rows));
            }

            // Clearing and refocusing after every outcome readies the field for the next scan.
            mySearch.setText("");
            mySearch.requestFocus();
        }
    }
}
