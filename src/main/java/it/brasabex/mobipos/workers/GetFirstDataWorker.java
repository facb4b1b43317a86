/*
 * Runs the activation login against the remote service and, on success, hands the returned shops
 * and licensed modules to the shop choice dialog. doInBackground sends either a username and
 * password or an eight-character setup code. From a 200 response it copies the auth code, database
 * name, endpoint, module flags and shops into fields; it returns the HTTP code or a negative local
 * code. onPostExecute reads those fields, so they only hold data when the code is 200, and every
 * other code selects an error message.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.controllers.UIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.utilslibrary.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetFirstDataWorker extends AsyncTask<Void, Integer, Integer> {
    private final Context mContext;
    private CustomProgressDialog pd;
    /**
     * When password is null the first argument is treated as a setup code rather than a username.
     */
    private final String usernameOrSetupCode,
                        password;
    /**
     * Set from the response's axonmicrelec field; true limits activation to devices that pass
     * MobiposController.canRunOnAxonMicrelecProducts.
     */
    private boolean axonMicrelecOnly;
    private String authCode,
            dbName,
            endpoint;
    /**
     * License flags copied as integers from a 200 response and passed unchanged to the shop choice
     * dialog; they stay 0 for any other response.
     */
    private int moduloFidelity,
            moduloMagazzino,
            moduloPresentationDisplay,
            moduloBuoniPastoElettronici,
            moduloPagamentiElettronici,
            moduloEStore,
            moduloKiosk,
            moduloMonitorProduzione,
            moduloPuntiPreparazione,
            moduloKitchenMonitors,
            moduloValoriNutrizionali;
    /**
     * Shops offered for activation; stays null unless the response was 200, and a null or empty
     * list ends in the activation_str34 message.
     */
    private JSONArray shops;

    public GetFirstDataWorker(Context mContext, String usernameOrSetupCode, String password) {
        this.mContext = mContext;
        this.usernameOrSetupCode = usernameOrSetupCode;
        this.password = password;
    }

    @Override
    protected void onPreExecute(){
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loading);
        pd.show();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try{
            // Without connectivity no request is made and -3 is returned, which onPostExecute maps
            // to the connectivity warning.
            if(Utils.checkConnectivity(mContext)) {
                JSONObject json = new JSONObject();

                json.put("platform","0");
                if(password != null){
                    json.put("username",usernameOrSetupCode);
                    json.put("password",password);
                }else{
                    // The setup code holds the store number in its first four characters and the
                    // till number in the next four. Both are parsed as integers, so "00120003"
                    // sends puntoVendita "12" and puntoCassa "3" together with the full code. A
                    // code shorter than eight characters, or one with non-digits in those
                    // positions, throws and the method returns 500.
                    int puntoVendita = Integer.parseInt(usernameOrSetupCode.substring(0,4));
                    int puntoCassa = Integer.parseInt(usernameOrSetupCode.substring(4,8));
                    json.put("codiceInstallazione", usernameOrSetupCode);
                    json.put("puntoVendita",String.valueOf(puntoVendita));
                    json.put("puntoCassa",String.valueOf(puntoCassa));
                }

                HttpResponse resp = HttpRequestMaker.getInstance()
                        .makeJPostRequest("https://activation-server.example/api/web-service.php/punto-cassa/activation/login", json, null);
                // Only a 200 response is parsed. Every key read here except
                // modulo_valori_nutrizionali must be present; otherwise getString or getInt throws
                // JSONException, the catch returns 500, and the user sees a generic error.
                if(resp.getHttpCode() == 200){
                    this.authCode = resp.getJsonObject().getString("authcode");
                    this.moduloFidelity = resp.getJsonObject().getInt("modulo_fidelity");
                    this.moduloMagazzino = resp.getJsonObject().getInt("modulo_magazzino");
                    this.moduloPresentationDisplay = resp.getJsonObject().getInt("modulo_presentation_display");
                    this.moduloBuoniPastoElettronici = resp.getJsonObject().getInt("modulo_buoni_pasto_elettronici");
                    this.moduloKitchenMonitors = resp.getJsonObject().getInt("modulo_kitchen_monitors");
                    this.moduloKiosk = resp.getJsonObject().getInt("modulo_kiosk");
                    this.moduloPagamentiElettronici = resp.getJsonObject().getInt("modulo_pagamenti_elettronici");
                    this.moduloEStore = resp.getJsonObject().getInt("modulo_estore");
                    this.axonMicrelecOnly = resp.getJsonObject().getInt("axonmicrelec") == 1; //1 canRunOnAxonMicrelec, 0 tutti i dispositivi
                    this.moduloMonitorProduzione = resp.getJsonObject().getInt("modulo_monitor_produzione");
                    this.moduloPuntiPreparazione = resp.getJsonObject().getInt("modulo_punti_preparazione");
                    // Optional key: when it is absent the nutritional values module is treated as
                    // off (0).
                    this.moduloValoriNutrizionali = resp.getJsonObject().has("modulo_valori_nutrizionali") ? resp.getJsonObject().getInt("modulo_valori_nutrizionali"): 0;
                    this.dbName = resp.getJsonObject().getString("dbname");
                    this.endpoint = resp.getJsonObject().getString("endpoint");
                    this.shops = resp.getJsonObject().getJSONArray("shops");
                }
                // Non-200 codes pass through untouched, so 401 and 404 reach their own messages in
                // onPostExecute.
                return resp.getHttpCode();
            }else return -3;
        }catch (Exception e){
            // Any failure here, including code parsing, request and JSON errors, is reported as
            // 500 and falls to the generic error message.
            return 500;
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        if(pd.isShowing())
            pd.dismiss();

        switch (responseCode){
            case -4:
            case 404:
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.activation_str40);
                break;

            case -3:
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.connectivity_check);
                break;

            case -1:
            case 401:
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.activation_str39);
                break;

            case 0:
            case 200:
                // Checked first, so an unsupported device never reaches the shop choice even when
                // shops were returned.
                if(axonMicrelecOnly && !MobiposController.canRunOnAxonMicrelecProducts())//Se l'installazione può essere usata solo su terminali axon e microelec e non è un dispositivo supportato allora non posso procedere con l'attivazione.
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning,
                    R.string.deviceNotSupported);
                else if(this.shops != null && this.shops.length() > 0){
                    try {
                        // A JSONException thrown while building the dialog is shown as a generic
                        // error.
                        UIController.showActivationChoiceShopDialog(mContext, this.shops, this.authCode, this.moduloFidelity,
                                this.moduloMagazzino, this.endpoint, this.moduloPresentationDisplay, this.moduloEStore, this.moduloPagamentiElettronici,
                                this.moduloBuoniPastoElettronici, this.moduloKitchenMonitors, this.moduloKiosk, this.moduloMonitorProduzione,
                                this.moduloPuntiPreparazione, this.dbName, this.moduloValoriNutrizionali);
                    } catch (JSONException e) {
                        MessageController.generateMessage(mContext, DialogType.ERROR,
                                R.string.warning, R.string.generic_error);
                    }
                }else MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.activation_str34);
                break;

            default:
                MessageController.generateMessage(mContext, DialogType.ERROR,
                        R.string.warning, R.string.generic_error);
                break;
        }
    }
}
