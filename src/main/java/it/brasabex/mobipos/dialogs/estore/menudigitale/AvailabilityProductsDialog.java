/*
 * Lists digital-menu products fetched from a remote API and lets the cashier switch a product's
 * out-of-stock flag. On creation it starts a fetch with an empty filter. Pressing Enter in the
 * search field, or the refresh button, repeats the fetch with the trimmed search text. Fetched
 * products replace the shared jProducts array, and the list adapter is built from it. A long press
 * reads the row's outofstock_ristomenu value to choose a snooze or unsnooze confirmation, and
 * confirming runs a background update whose handler replaces that row in the adapter. The view
 * fields are assigned in bindView and read in onCreate right after the superclass call.
 */
package it.brasabex.mobipos.dialogs.estore.menudigitale;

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

/**
 * Keeps the cashier for log entries and the activation object read once in the constructor; its
 * endpoint, database name and store id feed every API call.
 */
public class AvailabilityProductsDialog extends BasicDialog {

    private ListView listView;
    private TextView txtHeaderTipo;
    /**
     * Replaced wholesale by GetProductsWorker on a successful fetch and indexed by list position
     * in the long-press handler, so positions assume the adapter was built from this same array.
     */
    private JSONArray jProducts;
    private TextView title;
    private ImageButton closeButton;
    private ImageButton refreshButton;
    private EditText editSearch;
    /**
     * Null until the first fetch that builds an adapter, which is why the item click listener
     * checks it before use.
     */
    private ProductsAdapter productsOtherChannelsAdapter;
    private final Cassiere cassiere;
    private final ActivationObject ao;

    public AvailabilityProductsDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
        ao = MobiPOSApplication.getAo(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_products_other_channels);
        title.setText(R.string.ristomenuChangeDispProduct);
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);
        txtHeaderTipo.setVisibility(View.VISIBLE);
        // Starts empty so the long-press length check has an array to test before any fetch
        // completes.
        jProducts = new JSONArray();
        (new GetProductsWorker(getContext(), "")).execute();
        // A single tap only marks the row as selected in the adapter; it never changes stock
        // status.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (productsOtherChannelsAdapter != null) {
                productsOtherChannelsAdapter.selectItem(i);
                productsOtherChannelsAdapter.notifyDataSetChanged();
            }
        });
        // Fires only on the ACTION_DOWN of Enter, so one key press sends one request rather than
        // one for down and one for up; returning false leaves the key to the EditText as well.
        editSearch.setOnKeyListener((view, i, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                    && i == KeyEvent.KEYCODE_ENTER) {
                (new GetProductsWorker(getContext(), editSearch.getText().toString().trim())).execute();
            }
            return false;
        });
        // A stored value of 1 in outofstock_ristomenu offers unsnooze, and any other value offers
        // snooze; a missing field makes getInt throw, which lands in the catch below as a generic
        // error.
        listView.setOnItemLongClickListener((adapterView, view, i, l) -> {
            try {
                // With an empty array no position can be indexed, so the cashier is told to select
                // a product instead.
                if (jProducts.length() > 0) {
                    if (jProducts.getJSONObject(i).getInt("outofstock_ristomenu") == 1){
                       showUnsnoozeDialog(jProducts.getJSONObject(i), i);
                    } else {
                        showSnoozeDialog(jProducts.getJSONObject(i), i);
                    }
                } else {
                    MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.selectedProduct);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
            }
            return false;
        });
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        title = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        txtHeaderTipo = findViewById(R.id.txtHeaderTipo);
        refreshButton = findViewById(R.id.refresh);
        editSearch = findViewById(R.id.editSearch);
    }

    /**
     * Only the close and refresh buttons are wired to this listener, so any click other than
     * refresh dismisses the dialog.
     */
    final View.OnClickListener clickListenerEvent = view -> {
        if (view.getId() == R.id.refresh) {
            (new GetProductsWorker(getContext(), editSearch.getText().toString().trim())).execute();
        } else
            dismiss();
    };

    /**
     * The message is built from codice and descrizione; if either is missing, getString throws up
     * to the long-press catch. Confirming starts a SNOOZE update for this object and position, and
     * cancel does nothing.
     */
    private void showSnoozeDialog(JSONObject product, int position) throws Exception {
        ConfirmDialog dialog = new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.updateProductNotDisponibile, product.getString("codice"), product.getString("descrizione")));
        dialog.setPositiveButton(R.string.yesnext, view -> (new UpdateOutOfStockProductStatusWorker(getContext(), product, OutOfStock.typeOfKioskOutOfStock.SNOOZE, position)).execute());
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Same as the snooze dialog but sends UNSNOOZE; it is reached only when the row's flag is 1.
     */
    private void showUnsnoozeDialog(JSONObject product, int position) throws Exception {
        ConfirmDialog dialog = new ConfirmDialog(getContext(), getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.updateProductDisponibile, product.getString("codice"), product.getString("descrizione")));
        dialog.setPositiveButton(R.string.yesnext, view -> (new UpdateOutOfStockProductStatusWorker(getContext(), product, OutOfStock.typeOfKioskOutOfStock.UNSNOOZE, position)).execute());
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Shows a progress dialog, sends the status change off the UI thread, and returns the HTTP
     * code, -3 without internet, or 500 on any exception; onPostExecute hands that code and the
     * product to manageUpdateOutOfStockResponseApi.
     */
    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final JSONObject jProduct;
        private final OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock;
        private final int position;

        public UpdateOutOfStockProductStatusWorker(Context mContext, JSONObject product, OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock, int position) {
            this.mContext = mContext;
            this.jProduct = product;
            this.typeOfKioskOutOfStock = typeOfKioskOutOfStock;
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
                    // Sends the product's numeric id and the enum's ordinal as the new status.
                    HttpResponse response = (new MobiAPIController(ao.getWSEndpoint(), ao.getDbName())).updateMenuDigitaleOutOfStockProductStatus(ao.getIdPuntoVendita(), jProduct.getLong("id"), typeOfKioskOutOfStock.ordinal());
                    if(response.getHttpCode() == 200){
                        JSONObject jResponse = response.getJsonObject();
                        if(jResponse != null) {
                            // The stored ordinal decides the next long press on this row: 1 offers
                            // unsnooze, anything else offers snooze.
                            jProduct.put("outofstock_ristomenu", typeOfKioskOutOfStock.ordinal());
                            // Copies the server's modification value; a missing
                            // outOfStockRistomenuModified key throws and the call is reported as
                            // 500.
                            jProduct.put("outofstock_ristomenu_modified", jResponse.getString("outOfStockRistomenuModified"));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "SELF-ORDERS UPDATE OUT OF STOCK STATUS FOR PRODUCT " + jProduct.getString("codice") + " - SUCCESS!");
                        }
                    }
                    // A 200 with a null body still returns 200, so the row is redrawn with its
                    // unchanged data.
                    return response.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "SELF-ORDERS UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            // The isShowing check avoids dismissing a progress dialog that is already gone.
            if (pd.isShowing())
                pd.dismiss();
            manageUpdateOutOfStockResponseApi(result, jProduct, position);
        }
    }

    /**
     * A 200 replaces the row at the saved position; -3 shows the connectivity warning; any other
     * code shows a generic error. Unlike a failed fetch, none of these close the dialog, and an
     * exception during the row update is shown with its message.
     */
    private void manageUpdateOutOfStockResponseApi(int result, JSONObject jProduct, int position) {
        try {
            switch (result) {
                case 200:
                    productsOtherChannelsAdapter.updateItem(position, jProduct);
                    productsOtherChannelsAdapter.notifyDataSetChanged();
                    break;
                case -3:
                    MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                    break;
                default:
                    MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageController.generateMessage(getContext(), DialogType.ERROR, getContext().getResources().getString(R.string.warning), getContext().getResources().getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    /**
     * Same flow as the update worker, but it loads the product list, passing the where string
     * through as the server-side filter.
     */
    private class GetProductsWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;
        private final String where;

        public GetProductsWorker(Context mContext, String where) {
            this.mContext = mContext;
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
                if (Utils.internetAvailability()) {
                    HttpResponse response = (new MobiAPIController(ao.getWSEndpoint(), ao.getDbName())).getProductsMenuDigitale(ao.getIdPuntoVendita(), where);
                    if(response.getHttpCode() == 200){
                        JSONObject jResponse = response.getJsonObject();
                        if(jResponse != null) {
                            // Assigned on the background thread and read on the UI thread only
                            // after onPostExecute calls manageGetProductsResponseApi.
                            jProducts = jResponse.getJSONArray("products");
                            MainLogger.getInstance(mContext).writeLog(cassiere, "SELF-ORDERS GET PRODUCTS - SUCCESS!");
                        }
                    }
                    // A 200 with a null body leaves the previous jProducts in place, and the
                    // handler rebuilds the adapter from it.
                    return response.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO PRODOTTI SELF-ORDERS  - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            if (pd.isShowing())
                pd.dismiss();
            manageGetProductsResponseApi(result);
        }
    }

    /**
     * Every non-200 result shows a message whose acknowledgment closes the whole dialog.
     */
    private void manageGetProductsResponseApi(int result) {
        switch (result) {
            case 200:
                // A 200 with no products and no search text builds no adapter and closes the
                // dialog.
                if (jProducts != null && (jProducts.length() > 0 || editSearch.getText().toString().trim().length() > 0)) {
                    // A search that matches nothing still builds an adapter over the empty array,
                    // so the list clears instead of the dialog closing; each rebuild also drops
                    // any previous selection.
                    productsOtherChannelsAdapter = new ProductsAdapter(getContext(), jProducts, "menudigitale");
                    listView.setAdapter(productsOtherChannelsAdapter);
                } else
                    MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.noProductDisponibile, view -> dismiss());
                break;
            // -3 comes only from the workers' internet check, so it gets the connectivity message
            // rather than the generic one.
            case -3:
                MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check, view -> dismiss());
                break;
            default:
                MessageController.generateMessage(getContext(), DialogType.ERROR, R.string.warning, R.string.generic_error, view -> dismiss());
                break;
        }
    }
}
