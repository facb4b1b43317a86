/*
 * Downloads the update package and starts its installation. onPreExecute shows a progress dialog,
 * and doInBackground streams the file into the apk folder from a URL built from the endpoint, the
 * sync-data path and the customer id. onPostExecute either reports failure or fires an install
 * intent. The listener is told of success right after the installer is launched, not after the
 * package is installed.
 */
package it.brasabex.mobipos.workers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.activities.MobiPOSApplication;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MobiAPIController;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads the app's update from the till's cloud export folder into the app's apk folder and
 * hands it to the package installer; the listener then learns how it went.
 */
public class DownloadAPKWorker extends AsyncTask<Void, Void, File> {

    /**
     * Used both in the remote path and as the name of the local copy.
     */
    public static final String APK_FILE = "mobipos.apk";

    public interface IDownloadApk {
        void completeDownload(String message, boolean isError);
    }

    private final Context mContext;
    private final IDownloadApk iDownloadApk;
    private CustomProgressDialog pd;

    public DownloadAPKWorker(Context mContext, IDownloadApk iDownloadApk) {
        this.mContext = mContext;
        this.iDownloadApk = iDownloadApk;
    }

    @Override
    protected void onPreExecute() {
        pd = new CustomProgressDialog(mContext);
        pd.setTitle(R.string.waiting);
        pd.setMessage(R.string.downloadApk);
        pd.show();
    }

    @Override
    protected File doInBackground(Void... voids) {
        ActivationObject ao = MobiPOSApplication.getAo(mContext);
        File dir = new File(FileManagerController.getInstance(mContext).getApkDir());
        File apk = new File(dir, APK_FILE);
        try {
            // mkdirs returns false when the folder already exists; the result is ignored, and a
            // real failure surfaces as an exception from Files.copy.
            dir.mkdirs();
            try (InputStream in = new URL(ao.getWSEndpoint() + MobiAPIController.WREMOTE_SYNC_DATA_FILE + ao.getClId() + "/Apk/" + APK_FILE).openStream()) {
                // REPLACE_EXISTING overwrites a package left by an earlier download instead of
                // failing on it.
                Files.copy(in, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return apk;
        } catch (Exception e) {
            MainLogger.getInstance(mContext).writeLog("DOWNLOAD APK - " + e.getMessage());
            // Removes a partial file, so a broken package is never handed to the installer.
            apk.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File apk) {
        if (pd != null && pd.isShowing())
            pd.dismiss();
        if (apk == null) {
            iDownloadApk.completeDownload(mContext.getString(R.string.errorDownloadApk), true);
            return;
        }
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The file is shared through a FileProvider whose authority is the package name plus
        // .fileprovider. getUriForFile throws if that provider's paths do not cover the apk
        // folder.
        install.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apk), "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK allows starting the
        // activity from a context that is not an activity.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(install);
        iDownloadApk.completeDownload(mContext.getString(R.string.completed), false);
    }
}
