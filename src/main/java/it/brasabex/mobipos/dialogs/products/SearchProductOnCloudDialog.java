/*
 * Searches products on a remote web service and lets the user pick one, which is exposed as a
 * ProdottoMovimentoMagazzino through getProdottoMovimentoMagazzino together with an isAutoInsert
 * flag. Each search or page change builds a SearchArticleLoader. Its constructor resets shared
 * state on the UI thread, its background step posts the filter, page number and store id, and its
 * final step updates the page counters, the list adapter and the paging buttons. The fields
 * jProdotti, currentPage, prodottoMovimentoMagazzino and autoInsert are shared between the
 * listeners, the loader and selectProduct. A page with a single result is selected automatically
 * and closes the dialog.
 */
package it.brasabex.mobipos.dialogs.products;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.products.SearchProductsOnCloudAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.magazzino.ProdottoMovimentoMagazzino;
import it.brasabex.utilslibrary.Utils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductOnCloudDialog extends BasicDialog {

    private EditText editSearchString;
    private ImageButton searchAnnulla;
    private LinearLayout llFooter;
    /**
     * Products of the page on screen. A new search resets it to an empty array, and each
     * successful response replaces it with the server's prodotti array.
     */
    private JSONArray jProdotti;
    /**
     * The chosen product. Only selectProduct sets it, while cancel and every new loader clear it
     * to null, so it is null unless the dialog closed on a pick.
     */
    private ProdottoMovimentoMagazzino prodottoMovimentoMagazzino;
    private final ActivationObject ao;
    private ListView listviewSearch;
    /**
     * One-based page number sent to the server. A new search resets it to 1, and only the paging
     * buttons move it from there.
     */
    private int currentPage;
    private TextView txtPages, txtResults;
    private ImageButton previousButton, nextButton, btSearch;
    /**
     * Reported through isAutoInsert. It is false after a pick from the list; after an automatic
     * single-result pick it depends on whether the searched text matched the product code or
     * description.
     */
    private boolean autoInsert;
    /**
     * Initial search text. It must be non-null, because onCreate reads its emptiness and length.
     */
    private final String search;
    private final PuntoVendita pv;

    public ProdottoMovimentoMagazzino getProdottoMovimentoMagazzino() {
        return prodottoMovimentoMagazzino;
    }

    public SearchProductOnCloudDialog(Context context, PuntoVendita pv, ActivationObject ao) {
        this(context, pv, ao, "");
    }

    public SearchProductOnCloudDialog(Context context, PuntoVendita pv, ActivationObject ao, String search) {
        super(context);
        this.pv = pv;
        this.ao = ao;
        this.search = search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are used right after this call, so bindView must have assigned them by then.
        super.onCreate(savedInstanceState, R.layout.dialog_product_cloud_search);
        // The paging controls and the footer stay hidden until the first successful response sets
        // them.
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(clickListener);
        btSearch.setOnClickListener(clickListener);
        searchAnnulla.setOnClickListener(clickListener);
        llFooter.setVisibility(View.GONE);
        previousButton.setVisibility(View.INVISIBLE);
        previousButton.setOnClickListener(clickListener);
        listviewSearch.setOnItemClickListener((parent, view, position, id) -> {
            // The guard ignores clicks on positions beyond the current page's array.
            if (jProdotti != null && jProdotti.length() > 0 && position < jProdotti.length()) {
                try {
                    selectProduct(jProdotti.getJSONObject(position), "");
                    // This overrides the flag that selectProduct computed from the empty search
                    // text, so a pick from the list always reports false.
                    this.autoInsert = false;
                    this.dismiss();
                } catch (JSONException ex) {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.errorExceptionMsg, ex.getMessage()));
                }
            }
        });
        editSearchString.setOnKeyListener((v, keyCode, event) -> {
            // Enter starts a new search from page 1. The listener returns false so the key event
            // still reaches the field.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (editSearchString.getText().toString().trim().isEmpty()) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.digitSearchProduct, view -> editSearchString.requestFocus());
                } else {
                    new SearchArticleLoader(getMContext(), editSearchString.getText().toString().trim(), true).execute();
                }
            }
            return false;
        });
        // Posted so it runs after onCreate. A non-empty initial search is written into the field
        // with the cursor at its end, then the search button is clicked, which runs a normal new
        // search.
        editSearchString.post(() -> {
            editSearchString.requestFocus();
            if (!search.isEmpty()) {
                editSearchString.setText(search);
                editSearchString.setSelection(search.length());
                btSearch.performClick();
            }
        });
    }
    private final View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            // Cancel leaves no selection, so getProdottoMovimentoMagazzino returns null
            // afterwards.
            case R.id.searchAnnulla:
                prodottoMovimentoMagazzino = null;
                this.dismiss();
                break;
            case R.id.previousButton:
                // Page 1 has no previous page. The loader keeps the current results until a
                // successful response replaces them.
                if (currentPage > 1) {
                    currentPage--;
                    new SearchArticleLoader(getMContext(), editSearchString.getText().toString().trim(), false).execute();
                }
                break;
            case R.id.nextButton:
                // The upper bound is kept by visibility: onPostExecute shows this button only
                // while currentPage is below numOfPages.
                currentPage++;
                new SearchArticleLoader(getMContext(), editSearchString.getText().toString().trim(), false).execute();
                break;
            case R.id.btSearch:
                // A blank or whitespace-only field shows a warning and refocuses the field instead
                // of searching.
                if (editSearchString.getText().toString().trim().isEmpty()) {
                    MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, R.string.digitSearchProduct, view -> editSearchString.requestFocus());
                } else {
                    new SearchArticleLoader(getMContext(), editSearchString.getText().toString().trim(), true).execute();
                }
                break;
        }
    };

    @Override
    protected void bindView() {
        editSearchString = findViewById(R.id.productToSearch);
        searchAnnulla = findViewById(R.id.searchAnnulla);
        llFooter = findViewById(R.id.llFooter);
        btSearch = findViewById(R.id.btSearch);
        txtPages = findViewById(R.id.txtPages);
        txtResults = findViewById(R.id.txtResults);
        previousButton = findViewById(R.id.previousButton);
        nextButton = findViewById(R.id.nextButton);
        listviewSearch = findViewById(R.id.listviewSearch);
    }

    @Override
    public void onStart() {
        super.onStart();
        getWindow().setWindowAnimations(R.style.Animations_PopUpMenu_Reflect);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Runs one search request. The constructor updates shared state on the UI thread,
     * doInBackground returns an HTTP status code, and onPostExecute maps that code to the UI. 504
     * stands for no connectivity or no token, and 500 for any exception.
     */
    private class SearchArticleLoader extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final String searchString;
        private CustomProgressDialog pd;
        private int numOfPages;
        private int numOfProducts;

        /**
         * A new search resets the results and goes back to page 1. A page change keeps currentPage
         * as the caller already moved it. Any previous selection is cleared in both cases.
         */
        public SearchArticleLoader(Context c, String searchString, boolean newSearch) {
            this.mContext = c;
            this.searchString = searchString;
            prodottoMovimentoMagazzino = null;
            if (newSearch) {
                jProdotti = new JSONArray();
                currentPage = 1;
            }
        }

        @Override
        protected void onPreExecute() {
            this.pd = new CustomProgressDialog(mContext);
            this.pd.setTitle(mContext.getResources().getString(R.string.waiting));
            this.pd.setMessage(R.string.loadingProduct);
            this.pd.show();
        }

        @Override
        protected Integer doInBackground(Void... v) {
            try {
                // Without connectivity no request is made, and the 504 code leads to the
                // connectivity message.
                if (Utils.checkConnectivity(mContext)) {
                    JSONObject jData = new JSONObject();
                    // The token is fetched for the same endpoint and sent as the X-Token header. A
                    // null token is reported the same way as missing connectivity.
                    String WSEndpoint = MobiAPIController.getToken(ao.getWSEndpoint());
                    if (WSEndpoint != null) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Token", WSEndpoint);
                        // In the body, authCode is the activation's database name, page is the
                        // current page, filter is the trimmed search text and idPuntoVendita is
                        // the store id.
                        jData.put("authCode", ao.getDbName());
                        jData.put("page", currentPage);
                        jData.put("filter", searchString);
                        jData.put("idPuntoVendita", pv.getId());
                        HttpResponse HTTPResponse = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/magazzino/products/search", jData, headers);
                        // Counters and results change only on 200. Any other code is returned as
                        // is and leaves the previous page's data in place.
                        if (HTTPResponse.getHttpCode() == HttpURLConnection.HTTP_OK) {
                            numOfPages = HTTPResponse.getJsonObject().getInt("numOfPages");
                            numOfProducts = HTTPResponse.getJsonObject().getInt("numOfProducts");
                            jProdotti = HTTPResponse.getJsonObject().getJSONArray("prodotti");
                        }
                        return HTTPResponse.getHttpCode();
                    } else {
                        return HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
                    }
                } else {
                    return HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
                }

            } catch (Exception ex) {
                // Any exception ends up as 500 and the generic error message. This includes a
                // response body missing numOfPages, numOfProducts or prodotti.
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer httpResponseCode) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
            switch (httpResponseCode) {
                case HttpURLConnection.HTTP_OK:
                    llFooter.setVisibility(View.VISIBLE);
                    // With numOfPages 0 the text shows page 0 of 0; otherwise it shows, for
                    // example, page 2 of 5.
                    txtPages.setText(mContext.getString(R.string.numOfPagineShowed, (numOfPages > 0 ? currentPage : 0), numOfPages));
                    // The shown count passed here is the number of products on the current page.
                    txtResults.setText(mContext.getString(R.string.numOfresultShowed, jProdotti.length(), numOfProducts));
                    // Examples: page 2 of 3 shows both buttons, page 3 of 3 shows only previous,
                    // and page 1 of 1 shows neither.
                    previousButton.setVisibility(currentPage == 1 ? View.INVISIBLE : View.VISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                    if (currentPage != numOfPages && currentPage < numOfPages) {
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    listviewSearch.setAdapter(new SearchProductsOnCloudAdapter(mContext, jProdotti));
                    // A lone result is picked and, if it parses, the dialog closes at once.
                    // selectProduct then overwrites the true set here, using the searched text.
                    if (jProdotti.length() == 1) {
                        autoInsert = true;
                        try {
                            selectProduct(jProdotti.getJSONObject(0), searchString);
                            dismiss();
                        } catch (JSONException e) {
                            MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
                        }
                    }
                    break;
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.connectivity_check, view -> editSearchString.requestFocus());
                    break;
                // Any other status gets the generic error, such as 500 from an exception or a
                // non-200 reply from the server.
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorException, view -> editSearchString.requestFocus());
                    break;
            }
        }

    }

    /**
     * Builds the selection from one product JSON object. The keys id, codice, descrizione,
     * codiceUom and id_um are required; a missing one throws JSONException before the field is
     * assigned, so the earlier value stays. qty defaults to 1 and a_peso to 0, and the two middle
     * arguments are always 0.
     */
    public void selectProduct(@NonNull JSONObject prod, String searchText) throws JSONException {
        this.prodottoMovimentoMagazzino = new ProdottoMovimentoMagazzino(
                prod.getLong("id"),
                prod.getString("codice"),
                prod.getString("descrizione"),
                prod.getString("codiceUom"),
                prod.getInt("id_um"),
                (prod.has("qty") ? prod.getInt("qty") : 1),
                0,
                0,
                prod.has("a_peso") ? prod.getInt("a_peso") : 0
        );
        // autoInsert is false when the searched text equals the code or the description, ignoring
        // case, and true otherwise. For example, searching "abc" and getting code "ABC" gives
        // false, while code "X1" with description "Bread" gives true.
        this.autoInsert = !(this.prodottoMovimentoMagazzino.getCodice().equalsIgnoreCase(searchText) || this.prodottoMovimentoMagazzino.getDescrizione().equalsIgnoreCase(searchText));
    }

    public boolean isAutoInsert() {
        return autoInsert;
    }
}
