/*
 * Lists the Deliverect products of the current point of sale and lets the cashier mark each one
 * out of stock (snooze) or available again. GetProductsWorker fetches the product JSON array into
 * jProducts, with an empty filter when the dialog opens and the search text on Enter or refresh;
 * manageGetProductsResponseApi then builds the list adapter or closes the dialog on failure. A
 * long press opens the snooze or unsnooze dialog depending on the product's
 * outOfStock.isOutOfStock value. UpdateOutOfStockProductStatusWorker then calls the API, rewrites
 * that product's outOfStock object in place, and its handler refreshes the row. Both workers
 * return the HTTP code, -3 when there is no internet, and 500 on any exception.
 */
package it.brasabex.mobipos.dialogs.estore.deliverect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.estore.deliverect.ProductsOtherChannelsAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.estore.deliverect.OutOfStock;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailabilityProductsOtherChannelsDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final ActivationObject activationObject;
    private ListView listView;
    /**
     * Replaced whole by each successful load; the long-press handler indexes it by list position,
     * which matches the adapter because the adapter is built from the same array.
     */
    private JSONArray jProducts;
    private ProductsOtherChannelsAdapter productsOtherChannelsAdapter;
    private ImageButton closeButton, refreshButton;
    private TextView txtHeaderTipo;
    private EditText editSearch;

    public AvailabilityProductsOtherChannelsDialog(Context c, Cassiere cassiere, ActivationObject activationObject) {
        super(c);
        this.cassiere = cassiere;
        this.activationObject = activationObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_products_other_channels);

        // The header is hidden for this dialog.
        txtHeaderTipo.setVisibility(View.GONE);

        // Starts empty, so a long press before the first load finishes shows the selectedProduct
        // message instead of indexing missing data.
        this.jProducts = new JSONArray();
        new GetProductsWorker(getMContext(), "").execute();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (productsOtherChannelsAdapter != null) {
                productsOtherChannelsAdapter.selectItem(position);
                productsOtherChannelsAdapter.notifyDataSetChanged();
            }
        });

        // Assigned before onCreate returns, so it is set by the time the first worker's
        // onPostExecute reads it on the UI thread.
        editSearch = findViewById(R.id.editSearch);
        editSearch.setOnKeyListener((view, keyCode, event) -> {
            // The Enter key is matched on ACTION_DOWN only, so one press starts one search.
            // Returning false lets the key still reach the EditText. Search trims the text, while
            // refresh sends it untrimmed.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                new GetProductsWorker(getMContext(), editSearch.getText().toString().trim()).execute();
            return false;
        });

        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);

        // long press toggles the product between snoozed and available
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                if (jProducts.length() > 0) {
                    // A product with no outOfStock object counts as available and gets the snooze
                    // dialog.
                    if (jProducts.getJSONObject(position).has("outOfStock")) {
                        if ( jProducts.getJSONObject(position).getJSONObject("outOfStock").getBoolean("isOutOfStock")) {
                            showUnsnoozeDialog(jProducts.getJSONObject(position), position);
                        } else {
                            showSnoozeDialog(jProducts.getJSONObject(position), position);
                        }
                    } else {
                        showSnoozeDialog(jProducts.getJSONObject(position), position);
                    }
                } else
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.selectedProduct);
            } catch (Exception e) {
                e.printStackTrace();
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
            return false;
        });
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
        txtHeaderTipo = findViewById(R.id.txtHeaderTipo);
    }

    /**
     * Any view other than refresh dismisses; close is the only other button given this listener.
     */
    private final View.OnClickListener clickListenerEvent = v -> {
        switch (v.getId()) {
            case R.id.refresh:
                new GetProductsWorker(getMContext(), editSearch.getText().toString()).execute();
                break;
            default:
                dismiss();
                break;
        }
    };

    private void showSnoozeDialog(JSONObject jProduct, int position) {
        MarkProductOutOfStockDialog markProductOutOfStockDialog = new MarkProductOutOfStockDialog(getMContext(), jProduct);
        markProductOutOfStockDialog.setOnDismissListener(dialogInterface -> {
            // A null type means the user closed the snooze dialog without choosing, so no request
            // is sent.
            if (markProductOutOfStockDialog.getTypeOfOutOfStock() != null)
                new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, markProductOutOfStockDialog.getTypeOfOutOfStock(), position).execute();
        });
        markProductOutOfStockDialog.show();
    }

    private void showUnsnoozeDialog(JSONObject jProduct, int position) throws Exception {
        // The confirmation shows the product's codice and titolo, and only the positive button
        // sends UNSNOOZE.
        final ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.updateProductDisponibile, jProduct.getString("codice"), jProduct.getString("titolo")));
        confirmDialog.setPositiveButton(R.string.yesnext, v -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfDeliverectOutOfStock.UNSNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    /**
     * On 200 the row at position is replaced with jProduct, which the worker has already changed
     * in place. Codes other than 200 leave the list unchanged.
     */
    private void manageUpdateOutOfStockResponseApi(int httpCode, JSONObject jProduct, int position) {
        try {
            switch (httpCode) {
                case 200:
                    productsOtherChannelsAdapter.updateItem(position, jProduct);
                    productsOtherChannelsAdapter.notifyDataSetChanged();
                    break;

                case -3:
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                    break;
                default:
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorException);
        }
    }

    private void manageGetProductsResponseApi(int httpCode) {
        switch (httpCode) {
            case 200:
                // Products are shown when the list is non-empty or a search text is set. A search
                // with no match therefore shows an empty list instead of closing the dialog.
                if (jProducts != null && (jProducts.length() > 0 || editSearch.getText().toString().trim().length() > 0)) {
                    productsOtherChannelsAdapter = new ProductsOtherChannelsAdapter(getMContext(), jProducts);
                    listView.setAdapter(productsOtherChannelsAdapter);
                } else {
                    // A 200 with no products and no search text closes the whole dialog.
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noProductDisponibile, view -> dismiss());
                }
                break;
            case -3:
                // Connectivity and other failures show a message whose button closes the dialog.
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check, view -> dismiss());
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.errorException, view -> dismiss());
                break;
        }
    }

    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final JSONObject jProduct;
        private final OutOfStock.typeOfDeliverectOutOfStock outOfStockType;
        private final int position;
        private CustomProgressDialog pd;

        public UpdateOutOfStockProductStatusWorker(Context mContext, JSONObject jProduct, OutOfStock.typeOfDeliverectOutOfStock outOfStockType, int position) {
            this.mContext = mContext;
            this.jProduct = jProduct;
            this.outOfStockType = outOfStockType;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    MobiAPIController mobiApiController = new MobiAPIController(activationObject.getWSEndpoint(), activationObject.getDbName());
                    // The enum ordinal is what gets sent as the out-of-stock type, so the order of
                    // the enum constants matters to the server.
                    HttpResponse response = mobiApiController.updateDeliverectOutOfStockProductStatus(activationObject.getIdPuntoVendita(), jProduct.getString("codice"), outOfStockType.ordinal(), activationObject.getClId());
                    if (response.getHttpCode() == 200) {
                        JSONObject jObj = response.getJsonObject();
                        if (jObj != null) {
                            // Read from every 200 response body, but used only for the timed
                            // snooze types.
                            String dataSnooze = jObj.getString("snoozeDate");
                            JSONObject outOfStock = new JSONObject();
                            // UNSNOOZE stores isOutOfStock false. UNLIMITED stores true with the
                            // noLimitTime text as snoozeEnd. Any other type stores true with the
                            // server's snoozeDate, so the adapter row shows the end time the
                            // server returned.
                            switch (outOfStockType) {
                                case UNSNOOZE:
                                    outOfStock.put("isOutOfStock", false);
                                    jProduct.put("outOfStock", outOfStock);
                                    break;
                                default:
                                    outOfStock.put("isOutOfStock", true);
                                    if (outOfStockType == OutOfStock.typeOfDeliverectOutOfStock.UNLIMITED)
                                        outOfStock.put("snoozeEnd", getString(R.string.noLimitTime));
                                    else
                                        outOfStock.put("snoozeEnd", dataSnooze);
                                    jProduct.put("outOfStock", outOfStock);
                                    break;
                            }
                            MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERECT UPDATE OUT OF STOCK STATUS FOR PRODUCT " + jProduct.getString("codice") + " - SUCCESS!");
                        }
                    }
                    // The server's code is returned even when the body is null; in that case
                    // jProduct is unchanged and the row is redrawn with its old state.
                    return response.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERECT UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            // The progress dialog is closed before the result is handled, so any error message
            // shows on its own.
            if (pd.isShowing())
                pd.dismiss();
            manageUpdateOutOfStockResponseApi(response, jProduct, position);
        }
    }

    private class GetProductsWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final String where;
        private CustomProgressDialog pd;

        public GetProductsWorker(Context mContext, String where) {
            this.mContext = mContext;
            this.where = where;
        }

        @Override
        protected void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    MobiAPIController mobiApiController = new MobiAPIController(activationObject.getWSEndpoint(), activationObject.getDbName());
                    HttpResponse response = mobiApiController.getProductsOtherChannels(activationObject.getClId(), activationObject.getIdPuntoVendita(), where);
                    if (response.getHttpCode() == 200) {
                        JSONObject jObj = response.getJsonObject();
                        // Assigned on the background thread and read by the UI thread only after
                        // onPostExecute.
                        jProducts = jObj.getJSONArray("products");
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERECT GET PRODUCTS - SUCCESS!");
                    } else
                        MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERECT GET PRODUCTS - FAILED");
                    // A code other than 200 leaves jProducts as it was before this load.
                    return response.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO PRODOTTI DELIVERECT - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer response) {
            if (pd.isShowing())
                pd.dismiss();
            manageGetProductsResponseApi(response);
        }
    }

}
