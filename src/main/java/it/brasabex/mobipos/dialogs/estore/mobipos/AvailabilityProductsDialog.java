/*
 * Shows the delivery products of the activation's point of sale, lets the cashier filter them by
 * search text, and switches a product's delivery out-of-stock flag on a long press. onCreate
 * starts GetProductsWorker with an empty filter, and its background call fills jProducts.
 * manageGetProductsResponseApi then builds the list adapter, or shows an error and closes the
 * dialog. A long press opens a confirm dialog, whose positive button runs
 * UpdateOutOfStockProductStatusWorker. That worker writes the new status into the same JSONObject
 * held in jProducts, and manageUpdateOutOfStockResponseApi redraws that row. Both workers return
 * -3 when there is no connectivity and the HTTP code otherwise.
 */
package it.brasabex.mobipos.dialogs.estore.mobipos;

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

import java.net.HttpURLConnection;

public class AvailabilityProductsDialog extends BasicDialog {

    private final Cassiere cassiere;
    private final ActivationObject ao;
    /**
     * Stays null until a successful load reaches the branch that builds it, which is why the item
     * click listener checks it before use.
     */
    private ProductsAdapter productsOtherChannelsAdapter;
    private ImageButton refreshButton, closeButton;
    private TextView txtHeaderTipo, title;

    //LISTVIEW
    private ListView listView;

    //SEARCH EDITEXT BOX
    private EditText editSearch;

    //LISTA PRODOTTI
    private JSONArray jProducts;

    public AvailabilityProductsDialog(Context context, Cassiere cassiere, ActivationObject ao) {
        super(context);
        this.cassiere = cassiere;
        // Starts as an empty array, so a long press before the first load finds length 0 and shows
        // the selectedProduct warning instead of failing on a null.
        this.jProducts = new JSONArray();
        this.ao = ao;
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.title);
        closeButton = findViewById(R.id.close);
        txtHeaderTipo = findViewById(R.id.txtHeaderTipo);
        refreshButton = findViewById(R.id.refresh);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_products_other_channels);
        title.setText(R.string.deliveryChangeDispProduct);

        //BIND VIEWS
        listView = findViewById(R.id.listView);

        //SET LISTENERS
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);

        //HEADER TIPO DESCRIZIONE NON VISIBLE
        txtHeaderTipo.setVisibility(View.GONE);

        //FIRST CALL
        new GetProductsWorker(getMContext(), "").execute();

        //LISTVIEW  CLICK LISTENER
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (productsOtherChannelsAdapter != null) {
                productsOtherChannelsAdapter.selectItem(position);
                productsOtherChannelsAdapter.notifyDataSetChanged();
            }
        });

        editSearch = findViewById(R.id.editSearch);

        editSearch.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is checked, so one Enter press starts one search rather than one on
            // key down and one on key up; returning false lets the key event continue to default
            // handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                new GetProductsWorker(getMContext(), editSearch.getText().toString().trim()).execute();
            return false;
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                // position is used directly as an index into jProducts; a missing
                // "outofstock_delivery" key makes getInt throw, which the catch below turns into
                // the generic error message.
                if (jProducts.length() > 0) {
                    // A value of 1 offers to make the product available again, and any other value
                    // offers to mark it unavailable. After an update the field holds the chosen
                    // enum constant's ordinal, so the next long press picks its dialog from that.
                    if (jProducts.getJSONObject(position).getInt("outofstock_delivery") == 1)
                        showUnsnoozeDialog(jProducts.getJSONObject(position), position);
                    else
                        showSnoozeDialog(jProducts.getJSONObject(position), position);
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

    final View.OnClickListener clickListenerEvent = v -> {
        // Every view other than refresh, in practice the close button, dismisses the dialog.
        switch (v.getId()) {
            default:
                dismiss();
                break;
            case R.id.refresh:
                //RECALL API WITH CURRENT SEARCH TEXT
                new GetProductsWorker(getMContext(), editSearch.getText().toString()).execute();
                break;
        }
    };

    private void showSnoozeDialog(JSONObject jProduct, int position) throws Exception {
        // title holds a JSON key name, not display text: "titolo" is preferred, then
        // "descrizione", else the description is "-". For example,
        // {"codice":"A1","descrizione":"Pane"} gives description "Pane".
        String title = "titolo";
        String description;
        if(!jProduct.has(title)){
            title = "descrizione";
            if(!jProduct.has(title))
                description = "-";
            else
                description = jProduct.getString(title);
        } else
            description = jProduct.getString(title);
        // getString("codice") throws if the key is missing, and the exception reaches the
        // long-press listener's catch.
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(),getString(R.string.warning),getString(R.string.updateProductNotDisponibile, jProduct.getString("codice"), description) );
        // jProduct is the very object stored in jProducts, so the worker's later put calls change
        // the list data in place.
        confirmDialog.setPositiveButton(R.string.yesnext, v -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.SNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    private void showUnsnoozeDialog(JSONObject jProduct, int position) throws Exception {
        String title = "titolo";
        String description;
        if(!jProduct.has(title)){
            title = "descrizione";
            if(!jProduct.has(title))
                description = "-";
            else
                description = jProduct.getString(title);
        } else
            description = jProduct.getString(title);
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(),getString(R.string.warning),getString(R.string.updateProductDisponibile, jProduct.getString("codice"), description) );
        confirmDialog.setPositiveButton(R.string.yesnext, v -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.UNSNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    /**
     * Sends the snooze or unsnooze request for one product off the main thread, then hands the
     * result code, the product and its list position to manageUpdateOutOfStockResponseApi.
     */
    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final JSONObject jProduct;
        private final OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock;
        private final int position;

        public UpdateOutOfStockProductStatusWorker(Context mContext, JSONObject jProduct, OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock, int position) {
            this.mContext = mContext;
            this.jProduct = jProduct;
            this.typeOfKioskOutOfStock = typeOfKioskOutOfStock;
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            this.pd = new CustomProgressDialog(this.mContext);
            this.pd.setTitle(R.string.waiting);
            this.pd.setMessage(R.string.loading);
            this.pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // Without connectivity no request is made and -3 is returned, which the response
                // handler maps to the connectivity message.
                if (Utils.internetAvailability()) {
                    MobiAPIController apiController = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName());
                    // The server status is the ordinal of the enum constant, and the same number
                    // is stored locally below, so server and list agree on the encoding.
                    HttpResponse resp = apiController.updateMobiPOSDeliveryOutOfStockProductStatus(ao.getIdPuntoVendita(), jProduct.getLong("id"), typeOfKioskOutOfStock.ordinal());
                    if (resp.getHttpCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject jResults = resp.getJsonObject();
                        if (jResults != null) {
                            // The local JSON is updated only on HTTP 200 with a parsed body. A 200
                            // with a null body still returns 200, so the row is redrawn unchanged.
                            jProduct.put("outofstock_delivery", typeOfKioskOutOfStock.ordinal());
                            jProduct.put("outofstock_delivery_modified", jResults.getString("outOfStockDeliveryModified"));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERY UPDATE OUT OF STOCK STATUS FOR PRODUCT " + jProduct.getString("codice") + " - SUCCESS!");
                        }
                    }
                    // The raw HTTP code is returned, so any code other than 200 or -3 falls into
                    // the generic error branch.
                    return resp.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "DELIVERY  UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                // Any exception, including a missing "id" or "outOfStockDeliveryModified" key, is
                // reported as 500 and leads to the generic error message.
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }

        @Override
        public void onPostExecute(Integer errore) {
            // The progress dialog is closed before the result is handled, so any error message is
            // not hidden behind it.
            if (pd.isShowing()) pd.dismiss();
            manageUpdateOutOfStockResponseApi(errore, jProduct, position);
        }
    }

    private void manageUpdateOutOfStockResponseApi(int code, JSONObject jProduct, int position) {
        try {
            switch (code) {
                case 200:
                    // Replaces the row at position with the updated product object so the new
                    // status shows without reloading the whole list.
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
            // Exceptions here, such as a null adapter, are shown with their message instead of the
            // generic error text.
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    /**
     * Loads the product list filtered by where, which is empty on the first call and holds the
     * search text afterwards.
     */
    private class GetProductsWorker extends AsyncTask<Void, Integer, Integer> {

        private CustomProgressDialog pd;
        private final Context mContext;
        private final String where;

        public GetProductsWorker(Context mContext, String where) {
            this.mContext = mContext;
            this.where = where;
        }

        @Override
        public void onPreExecute() {
            this.pd = new CustomProgressDialog(this.mContext);
            this.pd.setTitle(R.string.waiting);
            this.pd.setMessage(R.string.loading);
            this.pd.show();
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    MobiAPIController apiController = new MobiAPIController(ao.getWSEndpoint(), ao.getDbName());
                    HttpResponse resp = apiController.getProductsDelivery(ao.getIdPuntoVendita(), this.where);
                    if (resp.getHttpCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject jResults = resp.getJsonObject();
                        if (jResults != null) {
                            // jProducts is replaced only on HTTP 200 with a parsed body; otherwise
                            // the previous array, possibly the initial empty one, is kept.
                            jProducts = jResults.getJSONArray("products");
                            MainLogger.getInstance(this.mContext).writeLog(cassiere, "DELIVERY GET PRODUCTS - SUCCESS!");
                        }
                    }
                    return resp.getHttpCode();
                } else
                    return -3;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(this.mContext).writeLog(cassiere, "RECUPERO PRODOTTI DELIVERY - ECCEZIONE " + e.getMessage());
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            }
        }

        @Override
        public void onPostExecute(Integer errore) {
            // Closes the progress dialog first, then lets manageGetProductsResponseApi decide
            // between showing the list and closing.
            if (pd.isShowing()) pd.dismiss();
            manageGetProductsResponseApi(errore);
        }
    }

    private void manageGetProductsResponseApi(int code) {
        switch (code) {
            case 200:
                // A 200 with no products and no search text counts as nothing to show, and the
                // dialog closes.
                if (jProducts != null && (jProducts.length() > 0 || editSearch.getText().toString().trim().length() > 0)) {
                    productsOtherChannelsAdapter = new ProductsAdapter(getMContext(), jProducts, getString(R.string.app_name));
                    listView.setAdapter(productsOtherChannelsAdapter);
                } else
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noProductDisponibile, v -> dismiss());
                break;
            case -3:
                // Every error branch closes the whole dialog once the message is acknowledged, so
                // a failed search or refresh also ends the session.
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check, v -> dismiss());
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error, v -> dismiss());
                break;
        }
    }
}
