/*
 * Lists the order-ticket printers of the current till with their availability status and lets the
 * cashier switch a printer between available and not available with a long press. Loading and
 * updating both run on AsyncTask workers that show a progress dialog, work on the database in the
 * background and report back with a 200 or 500 code. The loaded list lives in the shared data
 * field, which the adapter displays and the update worker changes in place. A short tap only
 * highlights a row, and the refresh button reloads from the database.
 */
package it.brasabex.mobipos.dialogs.comande;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.stp.StpStatusAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.StpComanda;
import it.brasabex.mobipos.models.estore.deliverect.OutOfStock;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

public class AvailabilityComandePrintersDialog extends BasicDialog {
    private ListView listView;
    private ImageButton closeButton, refreshButton;
    /**
     * Filled by GetDataWorker in the background and shown by stpStatusAdapter; it is null until
     * the first load finishes, and status updates change its elements directly.
     */
    private ArrayList<StpComanda> data;
    private final ActivationObject ao;
    private StpStatusAdapter stpStatusAdapter;
    private final Cassiere cassiere;

    /**
     * Shared by the close and refresh buttons: the refresh id starts a fresh load, and any other
     * view dismisses the dialog.
     */
    final View.OnClickListener clickListenerEvent = v -> {
        switch (v.getId()) {
            case R.id.refresh:
                new GetDataWorker(getMContext()).execute();
                break;
            default:
                dismiss();
                break;
        }
    };

    public AvailabilityComandePrintersDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
        ao = MobiPOSApplication.getAo(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_availability_stp_comande);
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);
        // The first load starts here, so the list stays empty until GetDataWorker finishes.
        new GetDataWorker(getMContext()).execute();

        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (stpStatusAdapter != null) {
                stpStatusAdapter.selectItem(position);
                stpStatusAdapter.notifyDataSetChanged();
            }
        });

        // Status 1 opens the confirm dialog that marks the printer not available; any other status
        // opens the one that marks it available. A long press while data is still null throws
        // inside the try and ends in the generic error message.
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                if (!data.isEmpty()) {
                    if (data.get(position).getStatus() == 1) {
                        showSnoozeDialog(data.get(position), position);
                    } else {
                        showUnsnoozeDialog(data.get(position), position);
                    }
                } else {
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning,
                            R.string.selectedPrinter);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning,
                        R.string.generic_error);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        });
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        TextView title = findViewById(R.id.title);
        title.setText(R.string.stpChangeDisp);
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
    }

    private void showSnoozeDialog(StpComanda stpComanda, int position) {
        ConfirmDialog snoozeDialog = new ConfirmDialog(getMContext(), getString(R.string.warning),
                getString(R.string.updatePrinterNotDisponibile, stpComanda.getDescrizione()));
        // Confirming starts the update worker with UNSNOOZE, whose enum ordinal becomes the
        // printer's new status.
        snoozeDialog.setPositiveButton(R.string.yesnext, v ->
                new UpdateOutOfStockProductStatusWorker(getMContext(), stpComanda,
                        OutOfStock.typeOfKioskOutOfStock.UNSNOOZE, position).execute());
        snoozeDialog.setNegativeButton(R.string.cancel, null);
        snoozeDialog.show();
    }

    private void showUnsnoozeDialog(StpComanda stpComanda, int position) {
        ConfirmDialog unsnoozeDialog = new ConfirmDialog(getMContext(), getString(R.string.warning),
                getString(R.string.updatePrinterDisponibile, stpComanda.getDescrizione()));
        // Confirming starts the update worker with SNOOZE; cancelling changes nothing.
        unsnoozeDialog.setPositiveButton(R.string.yesnext, v ->
                new UpdateOutOfStockProductStatusWorker(getMContext(), stpComanda,
                        OutOfStock.typeOfKioskOutOfStock.SNOOZE, position).execute());
        unsnoozeDialog.setNegativeButton(R.string.cancel, null);
        unsnoozeDialog.show();
    }

    private class GetDataWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private CustomProgressDialog pd;

        public GetDataWorker(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loading);
            pd.show();
        }

        @Override
        public Integer doInBackground(Void... params) {
            try {
                // Reads the printers for this till, identified by the activation object's
                // idPuntoCassa; the result replaces data as a whole.
                data = DBHandler.getInstance(mContext).getStpComandeWithStatus(ao.getIdPuntoCassa());
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO PRODOTTI KIOSK - ECCEZIONE " + e.getMessage());
                // The 200 and 500 codes are not network responses; they only tell
                // manageGetProductsResponseApi whether the read worked, and the exception is
                // logged under the current cashier.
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
     * Any code other than 200 shows a generic error and closes this dialog through the message's
     * callback. A null list shows the no-printers message and closes it the same way, while an
     * empty non-null list gives an empty adapter.
     */
    private void manageGetProductsResponseApi(int httpStatusCode) {
        if (httpStatusCode != 200) {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error,
                    v -> dismiss());
            return;
        }
        if (data != null) {
            // A new adapter is built on every load, replacing the one that taps and the final
            // redraw after an update rely on.
            stpStatusAdapter = new StpStatusAdapter(getMContext(), data);
            listView.setAdapter(stpStatusAdapter);
        } else {
            MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noPrinters,
                    v -> dismiss());
        }
    }

    private class UpdateOutOfStockProductStatusWorker extends AsyncTask<Void, Integer, Integer> {
        private final Context mContext;
        private final StpComanda stpComanda;
        private final OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock;
        private final int position;
        private CustomProgressDialog pd;

        public UpdateOutOfStockProductStatusWorker(Context context, StpComanda stpComanda, OutOfStock.typeOfKioskOutOfStock typeOfKioskOutOfStock, int position) {
            this.mContext = context;
            this.stpComanda = stpComanda;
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
        public Integer doInBackground(Void... params) {
            try {
                // Writes the status into the same StpComanda object held in data, as the enum
                // ordinal, so reordering typeOfKioskOutOfStock would change the stored values.
                stpComanda.setStatus(typeOfKioskOutOfStock.ordinal());
                // Records which cashier changed the status before the row is saved.
                stpComanda.setCassiereStatus(cassiere.getNominativo());
                DBHandler.getInstance(mContext).updateStpComandaStatus(stpComanda, cassiere);
                return 200;
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "KIOSK UPDATE OUT OF STOCK STATUS - ECCEZIONE " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            if (pd.isShowing())
                pd.dismiss();
            // On failure the object in data may already carry the new status, so the list is
            // reloaded from the database to show the stored state again.
            if (result != 200) {
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning,
                        R.string.generic_error);
                new GetDataWorker(mContext).execute();
                return;
            }
            // On success the edited element is already in data, so redrawing through the adapter
            // is enough and no reload is needed.
            stpStatusAdapter.notifyDataSetChanged();
        }
    }
}
