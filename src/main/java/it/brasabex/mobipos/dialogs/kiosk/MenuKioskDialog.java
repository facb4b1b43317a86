/*
 * A full-screen dialog that lists kiosks from a remote web service and sends commands to the kiosk
 * the user picks. On creation, and whenever refresh is pressed, a KioskLoader posts the shop's id
 * and stores the returned "kiosk" array in jKiosk, which then feeds the list adapter. Tapping a
 * row stores that kiosk's id as the list's tag and opens a quick-action menu built from the
 * cashier's permissions and the row's device fields. Picking an action opens a confirmation whose
 * buttons start a KioskCommandWorker with a numeric command type. After a successful command the
 * list is reloaded.
 */
package it.brasabex.mobipos.dialogs.kiosk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.adapters.kiosk.KioskAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.kiosk.Kiosk;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.ActionItem;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.utilslibrary.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status codes handled here mix HTTP codes with local ones: -3 means no internet was found
 * before any request, and 500 is also returned for token or exception failures.
 */
public class MenuKioskDialog extends BasicDialog {
    /**
     * Supplies the permission flags that decide which menu actions appear, and is passed to every
     * log entry.
     */
    private final Cassiere cassiere;
    /**
     * Supplies the service endpoint, the database name sent as authCode, and the shop id used by
     * the loader.
     */
    private final ActivationObject ao;
    private ListView listView;
    private ImageButton closeButton;
    private ImageButton refreshButton;
    /**
     * Shared between the loader and the item listener: list positions index straight into this
     * array because the adapter is built from the same array. It stays null until a load stores
     * one, and a later load that fails leaves the previous array in place.
     */
    private JSONArray jKiosk;

    public MenuKioskDialog(Context context, Cassiere cassiere) {
        super(context);
        this.cassiere = cassiere;
        ao = MobiPOSApplication.getAo(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_menu_kiosk);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        closeButton.setOnClickListener(clickListenerEvent);
        refreshButton.setOnClickListener(clickListenerEvent);
        listView.setOnItemClickListener(onItemClickListener);

        // Loads the list as soon as the dialog is built, so it is not empty on first show.
        new KioskLoader(getMContext()).execute();
    }

    @Override
    protected void bindView() {
        listView = findViewById(R.id.listView);
        closeButton = findViewById(R.id.close);
        refreshButton = findViewById(R.id.refresh);
    }

    /**
     * Runs after a row tap, by which time the row handler has already put the chosen kiosk id in
     * the list's tag; each lambda reads it back with a cast to long. Only the worker started by
     * the chosen confirmation button sends anything.
     */
    private final QuickAction.OnActionItemClickListener onActionItemClickListener = (source, pos, actionId) -> {
        ConfirmDialog dialog = new ConfirmDialog(getMContext(), R.string.warning);
        dialog.setNegativeButton(R.string.cancel, null);
        switch (actionId) {
            // The offline-mode entry gives two outcomes rather than yes or cancel: the positive
            // button sends command type 10 and the negative button, set a second time here, sends
            // command type 0.
            case 0:
                dialog.activeCloseButton();
                dialog.setTitle(R.string.kioskTypeOperative);
                dialog.setSubtitle(R.string.kioskSelectTypeOperative);
                dialog.setPositiveButton(R.string.kioskOperativeAdv, v -> {
                    // The tag is read only when the button is pressed, so it uses whatever kiosk
                    // id the last row tap stored.
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 10, (long) listView.getTag());
                    kcw.execute();
                });
                dialog.setNegativeButton(R.string.kioskOperativeAdvOrder, view -> {
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 0, (long) listView.getTag());
                    kcw.execute();
                });
                break;
            // Cases 1 to 4 ask a plain yes or cancel question and send command types 20, 21, 22
            // and 0 in that order.
            case 1:
                dialog.setSubtitle(R.string.kioskRequestCloseFiscal);
                dialog.setPositiveButton(R.string.yesnext, v -> {
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 20, (long) listView.getTag());
                    kcw.execute();
                });
                break;
            case 2:
                dialog.setSubtitle(R.string.kioskRequestNotCloseFiscal);
                dialog.setPositiveButton(R.string.yesnext, v -> {
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 21, (long) listView.getTag());
                    kcw.execute();
                });
                break;
            case 3:
                dialog.setSubtitle(R.string.kioskRequestClosePos);
                dialog.setPositiveButton(R.string.yesnext, v -> {
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 22, (long) listView.getTag());
                    kcw.execute();
                });
                break;
            case 4:
                dialog.setSubtitle(R.string.kioskRequestClear);
                dialog.setPositiveButton(R.string.yesnext, v -> {
                    KioskCommandWorker kcw = new KioskCommandWorker(getMContext(), 0, (long) listView.getTag());
                    kcw.execute();
                });
                break;
        }
        dialog.show();
    };

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            try {
                // Gets the row's JSON object by the same position the adapter shows, so the menu
                // and the id refer to the tapped row.
                JSONObject jObject = jKiosk.getJSONObject(position);

                QuickAction quick = new QuickAction(getMContext(), 1);
                quick.setOnActionItemClickListener(onActionItemClickListener);

                // Each action's id (0 to 4) is the actionId later switched on in
                // onActionItemClickListener, so the ids here and the cases there must stay in
                // step.
                if (cassiere.isKioskOfflineMode())
                    quick.addActionItem(new ActionItem(0, getString(R.string.kioskTypeOperative), getMContext().getDrawable(R.drawable.ic_kiosk_offline_mode)));

                if (cassiere.isKioskRemoteCommands()) {
                    // Fiscal close actions appear only when the kiosk has a nonzero idModelloEcr.
                    // A row missing this key or "idModelloPos" makes getInt throw, so the catch
                    // below skips the menu for that row.
                    if (jObject.getInt("idModelloEcr") != 0) {
                        quick.addActionItem(new ActionItem(1, getString(R.string.closeFiscal), getMContext().getDrawable(R.drawable.ic_fiscal_receipt)));
                        quick.addActionItem(new ActionItem(2, getString(R.string.closeNotFiscal), getMContext().getDrawable(R.drawable.ic_receipt)));
                    }
                    if (jObject.getInt("idModelloPos") != 0) {
                        quick.addActionItem(new ActionItem(3, getString(R.string.closePos), getMContext().getDrawable(R.drawable.ic_fiscal_receipt)));
                    }
                    // The clear-request action is offered to any cashier with remote commands,
                    // whatever devices the kiosk has.
                    quick.addActionItem(new ActionItem(4, getString(R.string.clearRequest), getMContext().getDrawable(R.drawable.ic_delete)));
                }
                // Stored before the menu is shown so any action picked from it can read this id.
                listView.setTag(jObject.getLong("id"));
                quick.show(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only the refresh button is matched by id; any other view using this listener, such as the
     * close button, dismisses the dialog.
     */
    final View.OnClickListener clickListenerEvent = (v) -> {
        switch (v.getId()) {
            case R.id.refresh:
                KioskLoader kl = new KioskLoader(getMContext());
                kl.execute();
                break;
            default:
                dismiss();
                break;
        }
    };

    /**
     * Runs on the UI thread after KioskLoader. A 200 with a null jKiosk happens when no load has
     * yet stored an array, for example when the first response had HTTP 200 but no JSON body.
     */
    private void manageKioskLoaderRemoteStatusResponse(int status) {
        switch (status) {
            case 200:
                if (jKiosk != null)
                    listView.setAdapter(new KioskAdapter(getMContext(), jKiosk));
                else
                    MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                break;
            case -3:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.connectivity_check);
                break;
            case 403:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.noAuth);
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                break;
        }
    }

    /**
     * The status here is usually the service's own "code" field, not the HTTP code, because the
     * worker returns that field whenever it gets a 200 reply with a JSON body.
     */
    private void manageCommandKioskRemoteStatusResponse(int status, JSONObject jResponse) throws JSONException {
        switch (status) {
            case 200:
                // Reloads the list once the success message is acknowledged, so the kiosk's new
                // request state is shown.
                MessageController.generateMessage(getMContext(), DialogType.SUCCESS, R.string.kioskRequestCompleted, (v) -> new KioskLoader(getMContext()).execute());
                break;
            case 404:
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noAuthOrder);
                break;
            case 406:
                // Reads "typeOfRequest" from the reply to name the command already pending. A
                // JSONException here is thrown to the worker's onPostExecute, which shows it as an
                // error message.
                MessageController.generateMessage(getMContext(), DialogType.WARNING, getString(R.string.kioskRequestAlready, Kiosk.getCommand(jResponse.getInt("typeOfRequest"), true)));
                break;
            case -3:
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.connectivity_check);
                break;
            case 403:
                MessageController.generateMessage(getMContext(), DialogType.WARNING, R.string.noAuth);
                break;
            default:
                MessageController.generateMessage(getMContext(), DialogType.ERROR, R.string.warning, R.string.generic_error);
                break;
        }
    }

    /**
     * Posts one command for one kiosk. Results pass from the background thread to onPostExecute
     * through the return value and the jResponse field.
     */
    private class KioskCommandWorker extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private final long kioskId;
        private final int commandType;
        private CustomProgressDialog pd;
        private JSONObject jResponse;

        public KioskCommandWorker(Context mContext, int commandType, long kioskId) {
            this.mContext = mContext;
            this.commandType = commandType;
            this.kioskId = kioskId;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                // Checks connectivity before asking for a token, so the offline case returns -3
                // with no network call.
                if (Utils.internetAvailability()) {
                    JSONObject pData = new JSONObject();
                    // A null token stops the request and reports 500, the same code used for
                    // exceptions.
                    String token = MobiAPIController.getToken(ao.getWSEndpoint());
                    HttpResponse r;
                    if (token != null) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Token", token);
                        pData.put("authCode", ao.getDbName());
                        pData.put("IdKiosk", String.valueOf(kioskId));
                        pData.put("CommandType", String.valueOf(commandType));
                        MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO COMANDO KIOSK " + commandType);
                        r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/kiosk/commands", pData, headers);
                    } else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO COMANDO KIOSK- FAILED - TOKEN GENERATION");
                        return 500;
                    }

                    // Only an HTTP 200 with a parsable JSON body is replaced by the body's "code".
                    // For example, HTTP 200 with {"code":406,...} returns 406, while HTTP 200 with
                    // no JSON, or any other HTTP code, returns the HTTP code.
                    if (r.getHttpCode() == 200) {
                        jResponse = r.getJsonObject();
                        if (jResponse != null) {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "RICEVUTO " + jResponse.toString());
                            // A body without "code" throws here and is reported as 500 by the
                            // catch below.
                            return jResponse.getInt("code");
                        }
                    }
                    return r.getHttpCode();
                } else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO COMANDO KIOSK - FAILED - NO INTERNET CONNECTION");
                    return -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "INVIO COMANDO KIOSK- FAILED - EXCEPTION " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingKiosk);
            pd.show();
        }

        @Override
        public void onPostExecute(Integer result) {
            // The progress dialog is closed before the result message, so the two are not shown
            // together.
            if (pd.isShowing()) pd.dismiss();
            try {
                manageCommandKioskRemoteStatusResponse(result, jResponse);
            } catch (Exception e) {
                e.printStackTrace();
                MessageController.generateMessage(mContext, DialogType.ERROR, mContext.getResources().getString(R.string.warning), mContext.getString(R.string.errorExceptionMsg, e.getMessage()));
            }

        }
    }

    /**
     * Loads the kiosk list for the shop in the activation data. It writes jKiosk from the
     * background thread, and onPostExecute then reads it on the UI thread.
     */
    private class KioskLoader extends AsyncTask<Void, Integer, Integer> {

        private final Context mContext;
        private CustomProgressDialog pd;

        public KioskLoader(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public Integer doInBackground(Void... voids) {
            try {
                if (Utils.internetAvailability()) {
                    JSONObject pData = new JSONObject();
                    String token = MobiAPIController.getToken(ao.getWSEndpoint());
                    HttpResponse r;
                    if (token != null) {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("X-Token", token);
                        pData.put("authCode", ao.getDbName());
                        pData.put("IdPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                        r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/kiosk/get", pData, headers);
                    } else {
                        MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO ELENCO KIOSK- FAILED - TOKEN GENERATION");
                        return 500;
                    }

                    // Only HTTP 200 with a JSON body updates jKiosk. A body without a "kiosk"
                    // array throws, and the catch returns 500 and leaves the old array unchanged.
                    if (r.getHttpCode() == 200) {
                        JSONObject jResponse = r.getJsonObject();
                        if (jResponse != null) {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO ELENCO KIOSK " + jResponse);
                            jKiosk = jResponse.getJSONArray("kiosk");
                            // Returns 200 directly, so any "code" field in the body is not
                            // checked, unlike in the command worker.
                            return 200;
                        }
                    }
                    // For HTTP 200 with no JSON body this still returns 200, and the handler then
                    // shows the previously loaded array or, if there is none, a generic error.
                    return r.getHttpCode();
                } else {
                    MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO ELENCO KIOSK - FAILED - NO INTERNET CONNECTION");
                    return -3;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainLogger.getInstance(mContext).writeLog(cassiere, "RECUPERO ELENCO KIOSK- FAILED - EXCEPTION " + e.getMessage());
                return 500;
            }
        }

        @Override
        public void onPreExecute() {
            pd = new CustomProgressDialog(mContext);
            pd.setTitle(R.string.waiting);
            pd.setMessage(R.string.loadingKiosk);
            pd.show();
        }

        @Override
        public void onPostExecute(Integer result) {
            if (pd.isShowing()) pd.dismiss();
            // Rebuilds the adapter only on 200. Every other status leaves the current list as it
            // is and shows a message.
            manageKioskLoaderRemoteStatusResponse(result);
        }
    }
}
