/*
 * Activates this device as a point of sale and downloads its first full data set, as a background
 * task that reports its outcome as an integer code. On the UI thread, onPreExecute shows a
 * progress dialog. doInBackground then gets an API token, posts the auth code and device id for
 * activation, and builds an ActivationObject from the reply. It next requests the server's
 * revision numbers and checksum, downloads and verifies a zip, and hands it to SyncController.
 * Text passed to publishProgress reaches the dialog through onProgressUpdate. onPostExecute reads
 * the fields that doInBackground filled and either saves the activation or shows an error message
 * for the returned code.
 */
package it.brasabex.mobipos.workers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.SplashScreen;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.controllers.SyncController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.ISyncADV;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.LastUpdate;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input, publishes String progress messages and returns an Integer that is either a
 * negative internal code, an HTTP status, 500 after a JSON or I/O failure, or whatever
 * SyncController.syncByFile returns.
 */
@SuppressWarnings("deprecation")
public class SigninWorker extends AsyncTask<Void, String, Integer> {
    /**
     * Base URL prefixed to every sync, splash and advertising path below, and also passed to
     * MobiAPIController.getToken.
     */
    private final String EndPoint;
    private final int idPuntoVenditaSelezionato;
    private final int idPuntoCassaSelezionato;
    private final int moduloRistorazione;
    private final int moduloFidelity;
    private final int moduloKiosk;
    private final int moduloMagazzino;
    private final String authCode;
    private final FileManagerController fileManagerController;
    @SuppressLint("StaticFieldLeak")
    private final Context mContext;
    private final DBHandler dbHandler;
    /**
     * Set only after a 200 activation reply; onPostExecute saves it on a success code, so it is
     * non-null on every path that can return 0 from the sync branch.
     */
    private ActivationObject ao;
    /**
     * The server's checksum, stored only after the download so that the LastUpdate row records the
     * revision set the zip was checked against.
     */
    private String lastMD5;
    private String dbName;
    private long lastRevPagamenti;
    private long lastRevValoriNutrizionali;
    private long lastRevPromo;
    private long lastRevPromoArticoli;
    private long lastRevIntestazioni;
    private long lastRevCamerieri;
    private long lastRevCommenti;
    private long lastRevVarianti;
    private long lastRevSale;
    private long lastRevTavoli;
    private long lastRevStpProdotti;
    private long lastRevCategorieMerceologiche;
    private long lastRevSottoCategorieMerceologiche;
    private long lastRevCausaliScarto;
    private long lastRevComunicazioni;
    private long lastRevAdvs;
    private long lastRevAdvsScheduling;
    private long lastRevKitchenMonitors;
    private long lastRevKitchenMonitorsProducts;
    private long lstRevClienti;
    private long lstRevFidelity;
    private long lstRevCasse;
    private long lstRevCategorie;
    private long lstRevIva;
    private long lstRevListini;
    private long lstRevUom;
    private long lstRevCassieri;
    private long lstRevProdotti;
    private long lstRevNegozi;
    private long lastRevTipologie;
    private long lastRevContenitoriPreparazione;
    private final int moduloPresentationDisplay;
    private final int moduloEStore;
    private final int moduloBuoniPastoElettronici;
    private final int moduloPagamentiElettronici;
    private final int moduloValoriNutrizionali;
    private final int moduloKitchenMonitors;
    private final int moduloMonitorProduzione;
    private final int moduloPuntiPreparazione;
    private long lstrevEliminaCode;
    private long lastRevZone;
    private long lastRevStpComande;


    /**
     * Created in onPreExecute, so onProgressUpdate relies on that call having happened first.
     */
    private CustomProgressDialog pd;

    /**
     * Module flags arrive in a different order from the one ActivationObject expects, and
     * kitchenMonitors becomes moduloKitchenMonitors, so argument order here must be checked
     * against each caller.
     */
    public SigninWorker(Context mContext, String authCode, int idPuntoVenditaSelezionato, int idPuntoCassaSelezionato, int moduloRistorazione, int moduloFidelity, int moduloMagazzino, String EndPoint, int moduloPresentationDisplay, int moduloEStore, int moduloPagamentiElettronici, int moduloBuoniPastoElettronici, int kitchenMonitors, int moduloKiosk, int moduloMonitorProduzione, int moduloPuntiPreparazione, String dbName, int moduloValoriNutrizionali) {
        this.mContext = mContext;
        this.authCode = authCode;
        this.idPuntoVenditaSelezionato = idPuntoVenditaSelezionato;
        this.idPuntoCassaSelezionato = idPuntoCassaSelezionato;
        this.moduloRistorazione = moduloRistorazione;
        this.moduloFidelity = moduloFidelity;
        this.moduloKiosk = moduloKiosk;
        this.moduloMagazzino = moduloMagazzino;
        this.EndPoint = EndPoint;
        this.moduloPresentationDisplay = moduloPresentationDisplay;
        this.moduloEStore = moduloEStore;
        this.moduloBuoniPastoElettronici = moduloBuoniPastoElettronici;
        this.moduloPagamentiElettronici = moduloPagamentiElettronici;
        this.moduloValoriNutrizionali = moduloValoriNutrizionali;
        this.dbHandler = DBHandler.getInstance(mContext);
        this.dbName = dbName;
        lastRevZone = 0;
        lastRevValoriNutrizionali = 0;
        lastRevContenitoriPreparazione = 0;
        lastRevTipologie = 0;
        lastRevAdvsScheduling = 0;
        lastRevAdvs = 0;
        lastRevKitchenMonitorsProducts = 0;
        lastRevKitchenMonitors = 0;
        lastRevComunicazioni = 0;
        lastRevCausaliScarto = 0;
        lastRevSottoCategorieMerceologiche = 0;
        lastRevCategorieMerceologiche = 0;
        lastRevStpProdotti = 0;
        lastRevTavoli = 0;
        lastRevSale = 0;
        lastRevVarianti = 0;
        lastRevCommenti = 0;
        lastRevCamerieri = 0;
        lastRevIntestazioni = 0;
        lastRevPromoArticoli = 0;
        lastRevPromo = 0;
        lastRevPagamenti = 0;
        lstRevNegozi = 0;
        lstRevProdotti = 0;
        lstRevCassieri = 0;
        lstRevUom = 0;
        lstRevListini = 0;
        lstRevIva = 0;
        lstRevCategorie = 0;
        lstRevCasse = 0;
        lstRevFidelity = 0;
        lstRevClienti = 0;
        // Revision counters left out of the list above, such as lstrevEliminaCode and
        // lastRevStpComande, still start at 0 because that is the Java default for long fields.
        this.moduloKitchenMonitors = kitchenMonitors;
        this.moduloMonitorProduzione = moduloMonitorProduzione;
        this.moduloPuntiPreparazione = moduloPuntiPreparazione;

        fileManagerController = FileManagerController.getInstance(mContext);
    }


    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so the dialog exists before any progress
        // message is published.
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.activation_str3);
        pd.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Only the first published string is shown, and each message replaces the previous one.
        pd.setMessage(values[0]);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            String deviceId = Utils.getDeviceId(mContext);

            JSONObject postData = new JSONObject();

            // A null token ends activation at once with -3, which onPostExecute shows as its own
            // message.
            String token = MobiAPIController.getToken(EndPoint);

            if (token == null) {
                return -3;
            }

            postData.put("authCode", authCode);
            postData.put("deviceId", deviceId);

            HttpResponse response = HttpRequestMaker.getInstance().makeJPostRequest("https://admin.pos-vendor.example/api/web-service.php/punto-cassa/activation/new", postData, null);

            // Any status other than 200 is returned unchanged, so 403, 404 and 429 get their own
            // messages below.
            if (response.getHttpCode() == 200) {
                JSONObject jsonObject = response.getJsonObject();
                // Each getString or getInt throws JSONException when the key is missing, which
                // sends the task to the catch block and returns 500.
                ao = new ActivationObject(
                        jsonObject.getString("name"), jsonObject.getString("surname"), jsonObject.getString("ragioneSociale"),
                        jsonObject.getInt("customerId"), idPuntoVenditaSelezionato, idPuntoCassaSelezionato, jsonObject.getInt("isTrial"), moduloRistorazione, jsonObject.getInt("customSplash"),
                        jsonObject.getString("fineLicenza"), DateController.internTodayDate(), authCode, moduloFidelity, moduloMagazzino,
                        EndPoint, 0, moduloPresentationDisplay, moduloEStore, moduloPagamentiElettronici, moduloBuoniPastoElettronici, moduloKitchenMonitors,
                        moduloKiosk, "", moduloMonitorProduzione, moduloPuntiPreparazione, dbName, "", 0, 0, moduloValoriNutrizionali
                );

                publishProgress(mContext.getResources().getString(R.string.activation_str4));
                JSONObject params = new JSONObject();
                // The splash image is optional: any download or write failure is swallowed, and
                // activation continues without custom.jpg.
                if (ao.isCustomSplash()) {
                    try {
                        URL url = new URL(EndPoint + MobiAPIController.WREMOTE_SPLASH_FILE + ao.getClId() + ".jpg");
                        URLConnection coa = url.openConnection();
                        coa.connect();
                        // Streams in 1024-byte chunks through an 8 KB buffer; try-with-resources
                        // closes both streams even when a write fails.
                        try (InputStream in = new BufferedInputStream(url.openStream(), 8192);
                             OutputStream out = new FileOutputStream(fileManagerController.getStorageBasePath() + "custom.jpg")) {
                            byte data[] = new byte[1024];
                            int count;
                            while ((count = in.read(data)) != -1) {
                                out.write(data, 0, count);
                            }
                            out.flush();
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Callback handed to SyncController.syncByFile, which decides whether and when it
                // runs. It receives an object with a "files" array whose entries carry Filename
                // and AdvsId, and it saves each file under the advertising directory in a
                // subfolder named after AdvsId.
                ISyncADV deviceAdv = respAdv -> {
                    JSONArray ja = respAdv.getJSONArray("files");
                    for (int ix = 0; ix < ja.length(); ix++) {
                        JSONObject jo = ja.getJSONObject(ix);

                        publishProgress("Download Advertising " + jo.getString("Filename") + " ...");

                        File mDirADV = new File(fileManagerController.getAdvsDir());
                        // mkdir creates only the last path component, so the parent of the
                        // advertising directory must already exist.
                        if (!mDirADV.exists()) {
                            mDirADV.mkdir();
                        }

                        File mFileADV = new File(fileManagerController.getAdvsDir() + jo.getLong("AdvsId"));
                        if (!mFileADV.exists()) {
                            mFileADV.mkdir();
                        }

                        // Failures are caught per file, so one failed download skips only that
                        // entry and the loop moves on to the next one.
                        try {
                            File advFile = new File(mFileADV, jo.getString("Filename"));
                            // A Filename that resolves outside its AdvsId folder is skipped. For
                            // example, "../x.mp4" resolves to the advertising directory itself,
                            // which lacks the folder prefix plus separator, so it is never
                            // downloaded.
                            if (!advFile.getCanonicalPath().startsWith(mFileADV.getCanonicalPath() + File.separator)) {
                                continue;
                            }
                            URL url = new URL(EndPoint + MobiAPIController.WREMOTE_SYNC_DATA_FILE + ao.getClId() + "/Advs/" + jo.getLong("AdvsId") + "/" + jo.getString("Filename"));
                            URLConnection coa = url.openConnection();
                            coa.connect();
                            try (InputStream in = new BufferedInputStream(url.openStream(), 8192);
                                 OutputStream out = new FileOutputStream(advFile)) {
                                byte data[] = new byte[1024];
                                int count;
                                while ((count = in.read(data)) != -1) {
                                    out.write(data, 0, count);
                                }
                                out.flush();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                };

                // The database name from the ActivationObject is sent under the "authCode" key.
                params.put("authCode", ao.getDbName());
                params.put("token", token);
                params.put("idPuntoVendita", String.valueOf(ao.getIdPuntoVendita()));
                params.put("idPuntoCassa", String.valueOf(ao.getIdPuntoCassa()));
                params.put("customerId", String.valueOf(ao.getClId()));
                params.put("version", String.valueOf(1));
                params.put("locale", Locale.getDefault());

                Map<String, String> header = new HashMap<>();
                // Fetches the token a second time for the X-Token header instead of reusing the
                // value already in the body.
                header.put("X-Token", MobiAPIController.getToken(EndPoint));

                JSONObject allDataResponse = HttpRequestMaker.getInstance().makeJPostRequest(EndPoint + "/ws/punto-cassa-api.php/sync/all", params, header).getJsonObject();

                // Without a checksum the zip cannot be verified, so the server reply is treated as
                // an error and -23 is returned before any local file is touched.
                if (allDataResponse == null || !allDataResponse.has("checksum")) {
                    return -23;
                }
                String checksum = allDataResponse.getString("checksum");

                // These keys are read with getLong whatever modules are enabled, so a missing one
                // raises JSONException and ends with 500.
                lstRevClienti = allDataResponse.getLong("rev_clienti");
                lstRevFidelity = allDataResponse.getLong("rev_fidelity");
                lstRevCasse = allDataResponse.getLong("rev_casse");
                lstRevCategorie = allDataResponse.getLong("rev_categorie");
                lstRevIva = allDataResponse.getLong("rev_iva");
                lstRevListini = allDataResponse.getLong("rev_listini");
                lstRevUom = allDataResponse.getLong("rev_uom");
                lstRevCassieri = allDataResponse.getLong("rev_cassieri");
                lstRevProdotti = allDataResponse.getLong("rev_prodotti");
                lstRevNegozi = allDataResponse.getLong("rev_negozi");
                lastRevPagamenti = allDataResponse.getLong("rev_pagamenti");
                lastRevIntestazioni = allDataResponse.getLong("rev_intestazioni");
                lastRevCategorieMerceologiche = allDataResponse.getLong("rev_catmerceologica");
                lastRevSottoCategorieMerceologiche = allDataResponse.getLong("rev_sottocatmerceologica");
                lastRevCausaliScarto = allDataResponse.getLong("rev_causali_scarto");
                lstrevEliminaCode = allDataResponse.getLong("revEliminaCode");
                lastRevValoriNutrizionali = allDataResponse.getLong("revValoriNutrizionali");

                // Advertising revisions are read only when the presentation-display module is
                // exactly 1; otherwise they keep their initial 0.
                if (moduloPresentationDisplay == 1) {
                    lastRevAdvs = allDataResponse.getLong("rev_advs");
                    lastRevAdvsScheduling = allDataResponse.getLong("rev_advs_scheduling");
                }

                lastRevComunicazioni = allDataResponse.getLong("rev_comunicazioni");
                lastRevPromo = allDataResponse.getLong("rev_promo");
                lastRevPromoArticoli = allDataResponse.getLong("rev_promo_articoli");

                // revZone and revStpComande fall back to 0 when absent; the other restaurant keys
                // are required once the module is 1.
                if (moduloRistorazione == 1) {
                    lastRevZone = allDataResponse.has("revZone") ? allDataResponse.getLong("revZone") : 0;
                    lastRevCamerieri = allDataResponse.getLong("rev_camerieri");
                    lastRevCommenti = allDataResponse.getLong("rev_commenti");
                    lastRevVarianti = allDataResponse.getLong("rev_varianti");
                    lastRevSale = allDataResponse.getLong("rev_sale");
                    lastRevTavoli = allDataResponse.getLong("rev_tavoli");
                    lastRevStpProdotti = allDataResponse.getLong("rev_stp_prodotti");
                    lastRevKitchenMonitors = allDataResponse.getLong("revKitchenMonitors");
                    lastRevKitchenMonitorsProducts = allDataResponse.getLong("revKitchenMonitorsProducts");
                    lastRevStpComande = allDataResponse.has("revStpComande") ? allDataResponse.getLong("revStpComande") : 0;
                }

                // Unlike the other flags, this one is tested for non-zero, so a value of 2 also
                // reads revContenitoriPreparazione.
                if (moduloPuntiPreparazione != 0) {
                    lastRevContenitoriPreparazione = allDataResponse.getLong("revContenitoriPreparazione");
                }

                if (moduloMonitorProduzione == 1) {
                    lastRevTipologie = allDataResponse.getLong("revTipologie");
                }

                // Clears the direct entries of the root directory before the new zip is written,
                // so files left by an earlier activation are removed; File.delete does not empty
                // subdirectories.
                File rootDir = new File(fileManagerController.getRootDir());
                if (rootDir.isDirectory()) {
                    for (String child : rootDir.list()) {
                        new File(rootDir, child).delete();
                    }
                }

                // The zip path is built from the customer id, store id and register id, for
                // example ".../12/3/1/full/first-data.zip" for ids 12, 3 and 1.
                URL url = new URL(EndPoint + MobiAPIController.WREMOTE_SYNC_DATA_FILE + ao.getClId() + File.separator + ao.getIdPuntoVendita() + File.separator + ao.getIdPuntoCassa() + File.separator + "full" + File.separator + "first-data.zip");
                URLConnection coa = url.openConnection();
                coa.connect();
                try (InputStream in = new BufferedInputStream(url.openStream(), 8192)) {

                    // The root directory may not exist on a first install, so it is created before
                    // the output stream opens.
                    File file = new File(fileManagerController.getRootDir());

                    if (!file.exists()) {
                        file.mkdir();
                    }

                    try (OutputStream out = new FileOutputStream(fileManagerController.getRootDir() + "first-data.zip")) {
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = in.read(data)) != -1) {
                            out.write(data, 0, count);
                        }
                        out.flush();
                    }
                }

                // Hashes the file just written and keeps the server value in lastMD5 whatever the
                // outcome.
                String MD5Sum = Utils.md5Checksum(fileManagerController.getRootDir() + "first-data.zip");
                this.lastMD5 = checksum;

                // The comparison ignores case, so an upper-case server hex string still matches a
                // lower-case local one. A match runs the first-time sync, which reports progress
                // as string resources; a mismatch returns -9 without syncing.
                return (MD5Sum.equalsIgnoreCase(checksum)) ? SyncController.syncByFile(ao, mContext, FileManagerController.SyncData.FIRST_TIME, messageRes -> publishProgress(mContext.getString(messageRes)), deviceAdv, "") : -9;
            } else {
                return response.getHttpCode();
            }
        } catch (JSONException | IOException e) {
            // Only JSONException and IOException are caught here, and both fall through to return
            // 500; other exceptions are not caught in this method.
            e.printStackTrace();
        }
        return 500;
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            // The dialog is dismissed first on every result, so a message dialog never appears
            // behind it.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            switch (result) {
                // Both 0 and 200 count as success; no other code saves the activation.
                case 0:
                case 200:
                    // The revision numbers read in doInBackground are stored as LastUpdate row 1
                    // only after the activation row has been saved.
                    if (dbHandler.newActivation(ao, false)) {
                        LastUpdate lu = new LastUpdate(1, DateController.internToday(), lastMD5, "", lstRevClienti, lstRevFidelity, lstRevProdotti, lstRevCassieri, lstRevIva, lstRevListini, lstRevUom, lstRevNegozi, lstRevCategorie, lstRevCasse, 0, lastRevPagamenti, lastRevPromo, lastRevPromoArticoli, lastRevIntestazioni, lastRevCamerieri, lastRevCommenti, lastRevVarianti, lastRevSale, lastRevTavoli, lastRevStpProdotti, lastRevCategorieMerceologiche, lastRevSottoCategorieMerceologiche, lastRevCausaliScarto, lastRevComunicazioni, lastRevAdvs, lastRevAdvsScheduling, lastRevKitchenMonitors, lastRevKitchenMonitorsProducts, lastRevTipologie, lastRevContenitoriPreparazione, lstrevEliminaCode, lastRevZone, lastRevValoriNutrizionali, lastRevStpComande);
                        dbHandler.insertLastUpdate(lu, false);
                        // Casts the context to Activity; a plain Context throws ClassCastException
                        // here, and the outer catch turns that into the errorException message.
                        ActivityController.goTo((Activity) mContext, SplashScreen.class);
                    } else {
                        // A failed save is rolled back by deleting the activation, so no partial
                        // activation remains, and a generic error is shown.
                        dbHandler.deleteActivation();
                        MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    }
                    break;
                case -1:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str39);
                    break;
                case -3:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str42);
                    break;
                case -4:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str40);
                    break;
                case -5:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str41);
                    break;
                // HTTP 429 shares its message with -5, 403 with -1 and 404 with -4.
                case 429:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str41);
                    break;
                case 403:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str39);
                    break;
                case 404:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str40);
                    break;
                // -9 is the checksum mismatch from doInBackground; -10 shares its message.
                case -10:
                case -9:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str35);
                    break;
                case -16:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str32);
                    break;
                case -17:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str34);
                    break;
                case -18:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.activation_str33);
                    break;
                case -23:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.errorServer);
                    break;
                // Covers 500 from a caught exception as well as any other HTTP status or sync code
                // not listed above.
                default:
                    MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.generic_error);
                    break;
            }
        } catch (Exception e) {
            // Catches failures while saving or navigating, so an error during success handling
            // still ends with a message instead of a crash.
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.errorException);
        }
    }
}
