/*
 * Lists products with their out-of-stock flag, fetched through dbHandler, and lets the cashier
 * toggle that flag. GetProductsWorker loads the list off the UI thread into the shared jProducts
 * array, then installs a new ProductsAdapter over it. The refresh button and the Enter key rerun
 * it, using the trimmed search text as the filter. A long press asks for confirmation;
 * UpdateOutOfStockProductStatusWorker then writes the new status, patches that same JSONObject in
 * place and logs the change for the cashier, and the adapter row at that position is updated. Both
 * workers show a progress dialog until they finish.
 */
package it.brasabex.mobipos.dialogs.presaComanda;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.kiosk.ProductsAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.estore.deliverect.OutOfStock;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import org.json.JSONArray;
import org.json.JSONObject;

public class AvailabilityProductsDialog extends BasicDialog {
    private final DBHandler dbHandler;
    /**
     * Only refresh and close are registered, so any view that is not refresh is the close button.
     * Refresh reloads using the current search text.
     */
    final View.OnClickListener clickListenerEvent = (View view) -> {
        if (view.getId() == R.id.refresh) {
            new GetProductsWorker(getMContext(), this.editSearch.getText().toString().trim()).execute();
        } else {
            dismiss();
        }
    };
    private final Cassiere cassiere;
    /**
     * Written by GetProductsWorker on its background thread and read on the UI thread. Long
     * presses index it by the clicked row position.
     */
    private JSONArray jProducts;
    private ListView listView;
    private ImageButton closeButton, refreshButton;
    private TextView title, txtHeaderTipo;
    private EditText editSearch;
    /**
     * Null until the first successful load; the item-click listener checks for that before
     * selecting a row.
     */
    private ProductsAdapter productsOtherChannelsAdapter;

    public AvailabilityProductsDialog(Context context, Cassiere cassiere, DBHandler dbHandler) {
        super(context);
        this.cassiere = cassiere;
        this.dbHandler = dbHandler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_products_other_channels);

        title.setText(R.string.presaComandaChangeDispProduct);
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);

        txtHeaderTipo.setVisibility(View.VISIBLE);

        // First load with an empty filter, so the full list is requested.
        new GetProductsWorker(getMContext(), "").execute();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (productsOtherChannelsAdapter != null) {
                productsOtherChannelsAdapter.selectItem(position);
                productsOtherChannelsAdapter.notifyDataSetChanged();
            }
        });

        // Bound here rather than in bindView. The worker started above reads it only from
        // onPostExecute, which runs on the UI thread after this method has returned.
        editSearch = findViewById(R.id.editSearch);

        // Each Enter key-down starts a new filtered load. Returning false lets the key event
        // continue to its default handling.
        editSearch.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        new GetProductsWorker(getMContext(), editSearch.getText().toString().trim()).execute();
                }
            }
            return false;
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                // An outofstock value of 1 means the product is currently snoozed, so the unsnooze
                // confirmation is offered; any other value offers snooze. JSON lookup errors fall
                // into the catch and show the generic error.
                if (jProducts.length() > 0) {
                    if (jProducts.getJSONObject(position).getInt("outofstock") == 1) {
                        showUnsnoozeDialog(jProducts.getJSONObject(position), position);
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

    /**
     * Confirming starts the update worker with SNOOZE for this row; cancel only closes the
     * confirmation.
     */
    private void showSnoozeDialog(JSONObject jProduct, final int position) throws Exception {
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.updateProductNotDisponibile, jProduct.getString("codice"), jProduct.getString("descrizione")));
        confirmDialog.setPositiveButton(R.string.yesnext, view -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.SNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    /**
     * Same as the snooze confirmation but with UNSNOOZE, used when the row is already out of
     * stock.
     */
    private void showUnsnoozeDialog(JSONObject jProduct, final int position) throws Exception {
        ConfirmDialog confirmDialog = new ConfirmDialog(getMContext(), getString(R.string.warning), getString(R.string.updateProductDisponibile, jProduct.getString("codice"), jProduct.getString("descrizione")));
        confirmDialog.setPositiveButton(R.string.yesnext, view -> new UpdateOutOfStockProductStatusWorker(getMContext(), jProduct, OutOfStock.typeOfKioskOutOfStock.UNSNOOZE, position).execute());
        confirmDialog.setNegativeButton(R.string.cancel, null);
        confirmDialog.show();
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        title = findViewById(R.id.title);
        txtHeaderTipo = findViewById(R.id.txtHeaderTipo);
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
    }

    /**
     * On 200, the row is replaced with jProduct, which the worker has already patched with the new
     * flag and modified date. Any other status leaves the list unchanged and shows the generic
     * error.
     */
    private void manageUpdateOutOfStockResponseApi(int status, JSONObject jProduct, final int position) {
        try {
            if (status == 200) {
                productsOtherChannelsAdapter.updateItem(position, jProduct);
                productsOtherChannelsAdapter.notifyDataSetChanged();

            } else
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);

        } catch (Exception e) {
            e.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    /**
     * Success with at least one product installs a fresh adapter. An empty result or a failure
     * shows a message that dismisses the whole dialog, unless it is a search with no matches.
     */
    private void manageGetProductsResponseApi(int status) {
        if (status == 200) {
            // A null array always takes the message path, even during a search.
            if (jProducts != null && (jProducts.length() > 0 || editSearch.getText().toString().trim().length() > 0)) {
                productsOtherChannelsAdapter = new ProductsAdapter(getMContext(), jProducts, "presaComanda");
                listView.setAdapter(productsOtherChannelsAdapter);

            } else {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noProductDisponibile, view -> dismiss());
            }
        } else {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error, view -> dismiss());
        }
    }

    /**
     * Runs one status change for the product at position. The JSONObject passed in is the row's
     * own object, so the put calls below change the data the list already holds.
     */
    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final JSONObject jProduct;
        private final OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock;
        private final int position;
        private CustomProgressDialog pd;

        public UpdateOutOfStockProductStatusWorker(Context mContext, JSONObject jProduct, OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock, int position) {
            this.mContext = mContext;
            this.jProduct = jProduct;
            this.typeOfKioskOutOfStock = typeOfKioskOutOfStock;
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
                // The JSON object is changed only when the database update reports success. A
                // failed update leaves the row exactly as shown.
                if (dbHandler.updateOutOfStockProdottoPresaComanda(jProduct, typeOfKioskOutOfStock)) {
                    // The enum ordinal is stored as the flag. The long-press test compares it with
                    // 1, so SNOOZE must keep ordinal 1 for the toggle to flip correctly.
                    jProduct.put("outofstock", typeOfKioskOutOfStock.ordinal());
                    jProduct.put("outofstock_modified", DateController.internToday());

                    MainLogger.getInstance(mContext).writeLog(cassiere, "PRESA COMANDA UPDATE OUT OF STOCK STATUS - " + jProduct.getString("codice") + " - " + jProduct.getString("descrizione") + "| OUT OF STOCK VALUE " + typeOfKioskOutOfStock.ordinal());
                    // The worker sets 200 and 500 itself. The result handler treats only 200 as
                    // success.
                    return 200;
                } else
                    return 500;
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions are logged with the cashier and reported as 500, so the UI shows the
                // generic error instead of failing.
                MainLogger.getInstance(mContext).writeLog(cassiere, "PRESA COMANDA UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            // The progress dialog is closed before the result is applied or any message is shown.
            if (pd.isShowing())
                pd.dismiss();

            manageUpdateOutOfStockResponseApi(status, jProduct, position);
        }
    }

    /**
     * Runs one load. where is the trimmed search text, or an empty string for the first load.
     */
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
                // Assigned from the background thread. The UI reads it only after onPostExecute,
                // once this method has returned.
                jProducts = dbHandler.getOutOfStockProductsPresaComanda(where);
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO PRODOTTI PRESA COMANDA - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (pd.isShowing())
                pd.dismiss();

            manageGetProductsResponseApi(status);
        }
    }
}
