/*
 * Lets a cashier view kiosk products for the current point of sale and switch each one between
 * available and out of stock. GetProductsWorker fetches the products from the remote API in the
 * background, optionally filtered by the search text, and stores them in jProducts. Its result
 * handler then builds a new list adapter on that array. A long press on a row opens a
 * confirmation, and UpdateOutOfStockProductStatusWorker then sends the new state. On success it
 * writes the state into the same JSON object and refreshes that row. Both workers report an HTTP
 * code, -3 when there is no connection or 500 on an exception, to a handler that shows the
 * outcome.
 */
package it.brasabex.mobipos.dialogs.kiosk;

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
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.kiosk.ProductsAdapter;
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

public class AvailabilityProductsDialog extends BasicDialog {
    private final Cassiere cassiere;
    /**
     * Supplies the endpoint, database name and point-of-sale id used by every API call in both
     * workers.
     */
    private final ActivationObject ao;

    private ListView listView;
    private TextView title, txtHeaderTipo;
    private EditText editSearch;
    private ImageButton closeButton, refreshButton;
    /**
     * Starts empty and is replaced only by a successful load that has a response body. The
     * long-press handler indexes it by list position, which matches because the adapter is built
     * from this same array.
     */
    private JSONArray jProducts ;

    /**
     * Null until the first load that gets shown; the item click handler checks for this.
     */
    private ProductsAdapter productsOtherChannelsAdapter;

    public AvailabilityProductsDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
        this.ao = MobiPOSApplication.getAo(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_products_other_channels);

        title.setText(R.string.kioskChangeDispProduct);
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);
        txtHeaderTipo.setVisibility(View.VISIBLE);

        // Set before the first load, so a long press before any data arrives sees length 0 and
        // shows the "select a product" message.
        jProducts = new JSONArray();

        // The first load uses an empty search string.
        new GetProductsWorker(getMContext(), "").execute();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (productsOtherChannelsAdapter != null) {
                productsOtherChannelsAdapter.selectItem(position);
                productsOtherChannelsAdapter.notifyDataSetChanged();
            }
        });

        // Bound here rather than in bindView. The load result handler reads it, but that handler
        // runs on the UI thread and so cannot run before onCreate returns.
        editSearch = findViewById(R.id.editSearch);
        // Only the key-down half of an Enter press starts a search, so each press sends one
        // request. Returning false leaves the key for the EditText to handle.
        editSearch.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    new GetProductsWorker(getMContext(), editSearch.getText().toString().trim()).execute();
                }
            }
            return false;
        });


        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                if(jProducts.length() > 0) {
                    // A value of 1 means the product is currently out of stock, so the unsnooze
                    // confirmation is offered. Any other value offers snooze. A missing key throws
                    // and ends in the generic error below.
                    if(jProducts.getJSONObject(position).getInt("outofstock_kiosk") == 1) {
                        showUnsnoozeDialog(jProducts.getJSONObject(position), position);
                    } else {
                        showSnoozeDialog(jProducts.getJSONObject(position), position);
                    }
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.selectedProduct);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
            return false;
        });
    }

    /**
     * Refresh reloads using the current search text, so the filter is kept. Close and any other id
     * dismiss the dialog.
     */
    final View.OnClickListener clickListenerEvent = v -> {
        switch (v.getId()) {
            case R.id.refresh:
                new GetProductsWorker(getMContext(), editSearch.getText().toString().trim()).execute();
                break;
            case R.id.close:
            default:
                dismiss();
                break;
        }
    };

    protected void bindView() {
        listView = findViewById(R.id.listView);
        title = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
        txtHeaderTipo = findViewById(R.id.txtHeaderTipo);
    }

    /**
     * Loads products in the background; "where" is sent to the API unchanged.
     */
    private class GetProductsWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final String where;
        private CustomProgressDialog pd;
        public GetProductsWorker(Context context, String where) {
            this.mContext = context;
            this.where = where;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // Example outcomes: no connection returns -3 without any request, and an exception
                // returns 500. A 200 with a null body still returns 200 but leaves the previous
                // jProducts in place.
                if(Utils.internetAvailability()) {
                    HttpResponse res = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName()).getProductsKiosk(ao.getIdPuntoVendita(), where);
                    if(res.getHttpCode() == 200) {
                        JSONObject jResponse = res.getJsonObject();
                        if(jResponse != null) {
                            // Replaces the shared array from the background thread. The result
                            // handler builds the new adapter from it afterwards on the UI thread.
                            jProducts = jResponse.getJSONArray("products");
                            MainLogger.getInstance(mContext).writeLog(cassiere, "KIOSK GET PRODUCTS - SUCCESS!");
                        }
                    }

                    return res.getHttpCode();
                } else {
                    return -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO PRODOTTI KIOSK - ECCEZIONE "+e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer httpCode) {
            // The progress dialog is closed before the result is handled, so messages shown by the
            // handler are not covered by it.
            if (pd.isShowing())
                pd.dismiss();

            manageGetProductsResponseApi(httpCode);
        }
    }

    /**
     * Sends one product's new kiosk out-of-stock state, then hands the result and the row position
     * to manageUpdateOutOfStockResponseApi.
     */
    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final JSONObject jProduct;
        private final OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock;
        private final int position;
        private CustomProgressDialog pd;

        public UpdateOutOfStockProductStatusWorker(Context context, JSONObject jProduct, OutOfStock.typeOfKioskOutOfStock status, int position) {
            this.mContext = context;
            this.jProduct = jProduct;
            this.typeOfKioskOutOfStock = status;
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    // The enum's ordinal is what goes on the wire and into the JSON, so reordering
                    // the enum constants changes the values that are sent.
                    HttpResponse res = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName()).updateKioskOutOfStockProductStatus(ao.getIdPuntoVendita(), jProduct.getLong("id"), typeOfKioskOutOfStock.ordinal());
                    if(res.getHttpCode() == 200) {
                        JSONObject jResponse = res.getJsonObject();
                        if(jResponse != null) {
                            // This writes to the same object held in jProducts. The next long
                            // press on the row therefore offers the opposite action without a
                            // reload.
                            jProduct.put("outofstock_kiosk", typeOfKioskOutOfStock.ordinal());
                            // If the response lacks this key, getString throws and the worker
                            // returns 500, with outofstock_kiosk already changed in the object.
                            jProduct.put("outofstock_kiosk_modified", jResponse.getString("outOfStockKioskModified"));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "KIOSK UPDATE OUT OF STOCK STATUS FOR PRODUCT " + jProduct.getString("codice") + " - SUCCESS!");
                        }
                    }
                    return res.getHttpCode();
                } else {
                    return -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "KIOSK UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer httpCode) {
            if (pd.isShowing())
                pd.dismiss();

            manageUpdateOutOfStockResponseApi(httpCode, jProduct, position);
        }
    }

    /**
     * The confirmation text includes the product's "codice" and "descrizione". A missing key
     * throws to the long-press handler, which shows the generic error.
     */
    private void showSnoozeDialog(JSONObject jProduct, int position) throws Exception {
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.updateProductNotDisponibile, jProduct.getString("codice"), jProduct.getString("descrizione")));
        confirmDialog.setPositiveButton(R.string.yesnext, view -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.SNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    private void showUnsnoozeDialog(JSONObject jProduct, int position) throws Exception {
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.updateProductDisponibile, jProduct.getString("codice"), jProduct.getString("descrizione")));
        confirmDialog.setPositiveButton(R.string.yesnext, view -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.UNSNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    /**
     * On success only the affected row is updated in the existing adapter. Unlike a failed load,
     * errors here leave the dialog open.
     */
    private void manageUpdateOutOfStockResponseApi(int response, JSONObject jProduct, int position) {
        try {
            switch (response) {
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
        }catch (Exception e) {
            e.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    /**
     * A search with text that returns no products still gets a new, empty adapter, so the list
     * clears instead of the dialog closing. Example: an empty result with search text "xyz" shows
     * an empty list.
     */
    private void manageGetProductsResponseApi(int response) {
        switch(response) {
            case 200:
                // Each successful load builds a fresh adapter. An empty result with no search text,
                // a missing connection and any other error all close the dialog once the message
                // is acknowledged.
                if(jProducts != null && (jProducts.length() > 0 || editSearch.getText().toString().trim().length() > 0)) {
                    productsOtherChannelsAdapter = new ProductsAdapter(getMContext(), jProducts, "kiosk");
                    listView.setAdapter(productsOtherChannelsAdapter);
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noProductDisponibile, view -> dismiss());
                }
                break;
            case -3:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check, view -> dismiss());
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error, view -> dismiss());
                break;
        }
    }
}
