/*
 * Menu for the e-store's other sales channels. It shows whether the point of sale is open on them,
 * lets the user switch that state and opens the product availability dialog, while the cashier's
 * flags decide which rows appear. On open and on refresh, CheckAvailabilityShopWorker asks the web
 * service for the status, and ChangeStatusShopWorker sends a new one. Both reduce their outcome to
 * a code that manageRemoteStatusResponse turns into the status label, icon and enabled rows, or
 * into a warning message. The rows stay disabled until a 200 or 503 outcome arrives.
 */
package it.brasabex.mobipos.dialogs.estore.deliverect;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuEstoreOtherChannelsDialog extends BasicDialog{

    private ActivationObject ao;
    private Cassiere cassiere;
    /**
     * Labels for the shop state: index 0 is shown when unavailable and index 1 when available.
     * Spinner positions in changeStatusShopHandler index this same array, so it needs at least two
     * entries in that order.
     */
    private final String[] statePV;

    private ImageButton closeButton;
    private ImageButton refreshStatusButton;
    private LinearLayout llShop;
    private LinearLayout llProducts;
    private LinearLayout llStatusPuntoVendita;
    private TextView txtStatusPuntoVendita;
    private ImageView iconStatusPuntoVendita;

    public MenuEstoreOtherChannelsDialog(Context context, Cassiere cassiere, ActivationObject ao) {
        super(context);
        this.cassiere = cassiere;
        this.ao = ao;
        statePV = context.getResources().getStringArray(R.array.statoPV);
    }

    @Override
    protected void bindView() {
        txtStatusPuntoVendita = findViewById(R.id.textStatusPuntoVendita);
        closeButton = findViewById(R.id.close);
        llShop = findViewById(R.id.llShop);
        refreshStatusButton = findViewById(R.id.refreshStatus);
        llProducts = findViewById(R.id.llProducts);
        llStatusPuntoVendita = findViewById(R.id.llStatusPuntoVendita);
        iconStatusPuntoVendita = findViewById(R.id.iconStatusPuntoVendita);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_estore_other_channels);

        closeButton.setOnClickListener(clickListenerEvent);
        refreshStatusButton.setOnClickListener(clickListenerEvent);
        llShop.setOnClickListener(clickListenerEvent);
        // Each row is shown only when its cashier flag is set, so a hidden row never receives
        // clicks.
        llShop.setVisibility(cassiere.isDeliverectShopAvailability() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        llProducts.setOnClickListener(clickListenerEvent);
        llProducts.setVisibility(cassiere.isDeliverectProductsAvailability() ? LinearLayout.VISIBLE : LinearLayout.GONE);

        // The status row follows the shop flag, not a flag of its own.
        llStatusPuntoVendita.setVisibility(cassiere.isDeliverectShopAvailability() ? LinearLayout.VISIBLE : LinearLayout.GONE);
        iconStatusPuntoVendita.setVisibility(LinearLayout.GONE);
        txtStatusPuntoVendita.setText("");
        // Starts as unknown with both rows disabled, so neither can be used before the first check
        // answers.
        setUnknownStatus();
        new CheckAvailabilityShopWorker(getMContext()).execute();
    }

    /**
     * Close and any id not listed fall through to dismiss. The products row opens the availability
     * dialog and closes this menu.
     */
    final View.OnClickListener clickListenerEvent = view -> {
        switch (view.getId()){
            case R.id.close:
            default:
                dismiss();
                break;
            case R.id.llShop:
                changeStatusShopHandler();
                break;
            case R.id.refreshStatus:
                // A new worker is made each time, since an AsyncTask can be executed only once.
                new CheckAvailabilityShopWorker(getMContext()).execute();
                break;
            case R.id.llProducts:
                new AvailabilityProductsOtherChannelsDialog(getMContext(), cassiere, ao).show();
                dismiss();
                break;
        }
    };

    private void changeStatusShopHandler(){
        // Maps spinner position to the IsActive value sent: position 0 sends 0 and position 1
        // sends 1, matching statePV's order.
        final int[] selectedState = {0, 1};

        // The dialog body is built in code: a heading above a spinner, both with MATCH_PARENT
        // params.
        ArrayAdapter adapter = new ArrayAdapter(MenuEstoreOtherChannelsDialog.this.getContext(), R.layout.simple_spinner_item, statePV);
        LinearLayout ll = new LinearLayout(getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        SpinnerView statoPuntaVenditaSpinner  = new SpinnerView(getContext());
        statoPuntaVenditaSpinner.setLayoutParams(params);
        statoPuntaVenditaSpinner.setAdapter(adapter);

        TextView textView = new TextView(getContext());
        textView.setText(R.string.newStatePv);
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextColor(getMContext().getResources().getColor(R.color.WhiteSmoke,getTheme()));
        textView.setBackgroundColor(getMContext().getResources().getColor(R.color.colorPrimary,getTheme()));
        textView.setPadding(5,5,5,5);
        textView.setTextSize(14f);
        textView.setLayoutParams(params);

        ll.addView(textView);
        ll.addView(statoPuntaVenditaSpinner);

        CustomOperationDialog dialog = new CustomOperationDialog(getMContext());
        dialog.setView(ll);
        dialog.setTitle(R.string.statePv);
        // preselect the opposite of the current state
        statoPuntaVenditaSpinner.setSelection(txtStatusPuntoVendita.getText().toString().equalsIgnoreCase(statePV[1]) ? 0 : 1);
        dialog.setPositiveButton(R.string.changeStato, v -> {
            // The spinner is read when the button is pressed, so position 1 sends IsActive "1";
            // the worker's result then updates the label.
            new ChangeStatusShopWorker(getMContext(), selectedState[statoPuntaVenditaSpinner.getSelectedItemPosition()]).execute();
        });
        dialog.setNegativeButton(null);
        dialog.show();
    }

    /**
     * Only 200 and 503 change the display, to available and unavailable. 403, -3 and every other
     * code show a warning and leave the label as it was.
     */
    private void manageRemoteStatusResponse(int response){
        switch (response){
            case 200:
                setAvailableStatus();
                break;
            case 403: // anonimo non autorizzato
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noAuth);
                break;
            case 503: // Not Available
                setUnAvailableStatus();
                break;
            case -3: // no connection
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.connectivity_check);
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.generic_error);
        }
    }

    /**
     * Posts authCode and IdPuntoVendita with the X-Token header to the status endpoint and reduces
     * the reply to 200 or 503 for manageRemoteStatusResponse. A non-200 reply or a missing body
     * also yields 503, so the label then shows unavailable rather than a warning.
     */
    private class CheckAvailabilityShopWorker extends AsyncTask<Void, Integer, Integer>{

        private final Context mContext;
        private CustomProgressDialog pd;

        public CheckAvailabilityShopWorker(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (!Utils.internetAvailability()) {
                    MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED - NO INTERNET CONNECTION");
                    // -3 is the no-connection code matched in manageRemoteStatusResponse.
                    return -3;
                }

                JSONObject request = new JSONObject();

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Token", token);
                request.put("authCode", ao.getDbName());
                request.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));

                HttpResponse r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/shop/status/get", request, headers);

                if(r.getHttpCode() == 200){
                    JSONObject rJSO = r.getJsonObject();

                    if(rJSO != null) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - SUCCESS - STATUS IS NOW "+ rJSO.getInt("status"));
                        // A status of 1 gives 200 and any other value gives 503, so {"status":0}
                        // shows the red icon. A missing status key makes getInt throw, which ends
                        // in 500.
                        return rJSO.getInt("status") == 1 ? 200 : 503;
                    }
                    else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED");
                        return 503;
                    }
                }
                else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED");
                    return 503;
                }
            }catch (Exception e){
                e.printStackTrace();

                MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED - EXCEPTION "+e.getMessage());
                // 500 falls to the default case, so the user sees the generic error.
                return 500;
            }
        }

        @Override
        public void onPreExecute() {
            // Created on the UI thread before the request starts; onPostExecute dismisses it
            // before handling the result.
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.checkingLoading);
            pd.show();
        }

        @Override
        public void onPostExecute(Integer r) {
            // Dismisses the progress dialog only if it is still showing, then hands the code over.
            // onPostExecute runs on the UI thread, so the view updates that follow are allowed
            // there.
            if(pd.isShowing())
                pd.dismiss();

            manageRemoteStatusResponse(r);
        }
    }

    /**
     * Sends the same fields as the status check, plus IsActive, to the change endpoint.
     */
    private class ChangeStatusShopWorker extends AsyncTask<Void, Integer, Integer>{

        private final Context mContext;
        private final int isActive;
        private CustomProgressDialog pd;

        public ChangeStatusShopWorker(Context mContext, int isActive) {
            this.mContext = mContext;
            this.isActive = isActive;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (!Utils.internetAvailability()) {
                    MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED - NO INTERNET CONNECTION");
                    return -3;
                }

                JSONObject request = new JSONObject();

                String token = MobiAPIController.getToken(ao.getWSEndpoint());
                Map<String, String> headers = new HashMap<>();

                headers.put("X-Token", token);
                request.put("authCode", ao.getDbName());
                request.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                request.put("IsActive", String.valueOf(isActive));

                HttpResponse r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/estore/shop/status/change", request, headers);

                if(r.getHttpCode() == 200){
                    JSONObject rJSO = r.getJsonObject();

                    if(rJSO != null) {
                        MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - SUCCESS - STATUS CHANGED TO "+ isActive);
                        // The result comes from the requested value, not from the reply body: 1
                        // gives 200 (available) and 0 gives 503 (unavailable).
                        return isActive == 1 ? 200 : 503;
                    }
                    else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED");
                        // A 200 with no JSON body counts as a failure and is shown as the generic
                        // error.
                        return 500;
                    }
                }
                else {
                    // Other HTTP codes pass through unchanged, so a 403 shows the no-authorisation
                    // message and a 503 marks the shop unavailable.
                    return r.getHttpCode();
                }
            }catch (Exception e){
                e.printStackTrace();

                MainLogger.getInstance(mContext).writeLog(cassiere, " DELIVERECT CHECK SHOP STATUS - FAILED - EXCEPTION "+e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.changeStatoPvLoading);
            pd.show();
        }

        @Override
        public void onPostExecute(Integer r) {
            if(pd.isShowing())
                pd.dismiss();

            manageRemoteStatusResponse(r);
        }
    }

    /**
     * Uses a fixed "Unknown" text, which does not match statePV[1], so the change dialog then
     * preselects position 1.
     */
    public void setUnknownStatus() {
        txtStatusPuntoVendita.setText("Unknown");
        txtStatusPuntoVendita.setTextColor(getMContext().getResources().getColor(R.color.Black, getMContext().getTheme()));
        iconStatusPuntoVendita.setBackground(null);
        iconStatusPuntoVendita.setVisibility(LinearLayout.GONE);
        llProducts.setEnabled(false);
        llShop.setEnabled(false);
    }

    /**
     * Enables both rows; the label text set here is what changeStatusShopHandler compares to
     * choose the preselected state.
     */
    public void setAvailableStatus() {
        iconStatusPuntoVendita.setImageDrawable(getMContext().getDrawable(R.drawable.ic_green_circle));
        iconStatusPuntoVendita.setVisibility(LinearLayout.VISIBLE);
        txtStatusPuntoVendita.setText(statePV[1]);
        txtStatusPuntoVendita.setTextColor(getMContext().getResources().getColor(R.color.success, getTheme()));
        llProducts.setEnabled(true);
        llShop.setEnabled(true);
    }

    /**
     * Mirror of setAvailableStatus using index 0 and the red icon, with the rows enabled again.
     */
    public void setUnAvailableStatus() {
        iconStatusPuntoVendita.setImageDrawable(getMContext().getDrawable(R.drawable.ic_red_circle));
        txtStatusPuntoVendita.setText(statePV[0]);
        iconStatusPuntoVendita.setVisibility(LinearLayout.VISIBLE);
        txtStatusPuntoVendita.setTextColor(getMContext().getResources().getColor(R.color.DarkRed, getTheme()));
        llProducts.setEnabled(true);
        llShop.setEnabled(true);
    }
}
