/*
 * Uploads the saved layout of each selected room to the web service, or clears it there, reading
 * the layout from one local JSON file per room. Rooms are handled one at a time in list order.
 * After each 200 reply the local backup date is set or reset and that room's file is remembered.
 * The first non-200 reply stops the loop, so rooms already handled stay processed. onPostExecute
 * then deletes the remembered files in delete mode and shows a dialog chosen from the result code.
 */
package it.brasabex.mobipos.workers.risto.gestsale;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import it.brasabex.library.network.HttpRequestMaker;
import it.brasabex.library.network.HttpResponse;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.CustomDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.configurazione.sala.CFSala;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BackupSalaConfigurationWorker extends AsyncTask<Void, Void, Integer> {
    private final Context mContext;
    private final DialogInterface.OnDismissListener dismissListener;
    private final ArrayList<CFSala> cfSale;
    private final boolean allCasse;
    private final DBHandler dbHandler;
    private final ActivationObject ao;
    private final boolean delete;
    private CustomProgressDialog pd;
    /**
     * Filled in doInBackground with the files of rooms the server accepted. In delete mode
     * onPostExecute removes only these, so after a partial failure the files of rooms not reached
     * are kept.
     */
    private ArrayList<File> files;

    public BackupSalaConfigurationWorker(Context c, ArrayList<CFSala> cfSale, boolean allCasse, DialogInterface.OnDismissListener dismissListener) {
        // Defaults to backup mode, with delete set to false.
        this(c, cfSale, false, allCasse, dismissListener);
    }

    public BackupSalaConfigurationWorker(Context c, ArrayList<CFSala> cfSale, boolean delete, boolean allCasse, DialogInterface.OnDismissListener dismissListener) {
        mContext = c;
        dbHandler = DBHandler.getInstance(c);
        this.cfSale = cfSale;
        ao = MobiPOSApplication.getAo(mContext);
        this.dismissListener = dismissListener;
        this.delete = delete;
        this.allCasse = allCasse;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.loadingSale);
        pd.show();
    }

    @Override
    protected void onPostExecute(Integer integer) {
        pd.dismiss();
        CustomDialog dialog = new CustomDialog(mContext);
        // ERROR is the default; only the 200 case switches the dialog to SUCCESS.
        dialog.setType(DialogType.ERROR);
        if (delete) {
            // files is assigned at the very start of doInBackground, so it is non-null here even
            // when the task returned -3 or 500.
            for (File f : files) {
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        switch (integer) {
            case 200:
                dialog.setType(DialogType.SUCCESS);
                dialog.setSubtitle(delete ? R.string.deleteSettingSala : R.string.savedSettingsSale);
                break;
            case 403:
                dialog.setSubtitle(R.string.noAuth);
                break;
            case 404:
                dialog.setSubtitle(R.string.salaNotFound);
                break;
            case 500:
                dialog.setSubtitle(R.string.connectivity_check);
                break;
            // -3 is what doInBackground returns without connectivity, and it shows the same
            // message as 500.
            case -3:
                dialog.setSubtitle(R.string.connectivity_check);
                break;
            default:
                dialog.setSubtitle(R.string.generic_error);
        }

        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        files = new ArrayList<>();
        try {
            FileManagerController fileManagerController = FileManagerController.getInstance(mContext);

            if (Utils.checkConnectivity(mContext)) {
                for (CFSala cfSala : cfSale) {
                    JSONObject jPost = new JSONObject();
                    jPost.put("idSala", cfSala.getIdSala());
                    // allCasse is sent as the integer 1 or 0.
                    jPost.put("clone", allCasse ? 1 : 0);
                    jPost.put("idPuntoCassa", ao.getIdPuntoCassa());
                    jPost.put("authCode", ao.getDbName());
                    // The path is built by plain concatenation: for idSala 7 it is getSaleDir()
                    // followed by jsSala7.json. The file is read and parsed even in delete mode,
                    // so content that is not a JSON object throws and the task returns 500.
                    File f = new File(fileManagerController.getSaleDir() + "jsSala" + cfSala.getIdSala() + ".json");
                    JSONObject jMap = new JSONObject(Utils.readJSONFileContent(f));

                    if (!delete) {
                        // In backup mode the map is stamped with today's date before sending. That
                        // same value is read back from jPost and stored in the database after a
                        // 200 reply.
                        jMap.put("dataBackup", DateController.internToday());
                        jPost.put("jMap", jMap);
                        jPost.put("dataUltimaModificajMap", jMap.getString("dataUltimaModifica"));
                    } else {
                        // In delete mode no jMap is sent, and today's date replaces the
                        // modification date stored in the file.
                        jPost.put("dataUltimaModificajMap", DateController.internToday());
                    }

                    Map<String, String> headers = new HashMap<>();
                    headers.put("X-Token", MobiAPIController.getToken(ao.getWSEndpoint()));
                    HttpResponse r = HttpRequestMaker.getInstance().makeJPostRequest(ao.getWSEndpoint() + "/ws/punto-cassa-api.php/sala/jmap", jPost, headers);

                    if (r.getHttpCode() == 200) {
                        if (!delete) {
                            dbHandler.updateBackupDataMapSala(cfSala.getIdSala(), jPost.getJSONObject("jMap").getString("dataBackup"));
                        } else {
                            dbHandler.resetBackupSala(cfSala.getIdSala());
                        }
                        files.add(f);
                    } else {
                        // Returns at the first failing room with the server's HTTP code, for
                        // example 403 or 404, and onPostExecute maps each to its own message.
                        return r.getHttpCode();
                    }
                }
            } else {
                return -3;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 500;
        }

        return 200;
    }
}
