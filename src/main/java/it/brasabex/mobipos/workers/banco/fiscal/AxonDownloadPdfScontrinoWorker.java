/*
 * Runs a receipt PDF download off the UI thread. onPreExecute optionally shows a progress dialog,
 * then doInBackground has SF20Printer fetch the PDF for the sale's venban and unique id into
 * fileToSave. onPostExecute hands the dialog and the file to the IDownloadFile callback. The pd
 * and fileDownload fields carry state from the earlier steps to that callback. The Boolean result
 * is not passed on, so the callback sees only the dialog and the file, which stays null when the
 * download throws.
 */
package it.brasabex.mobipos.workers.banco.fiscal;

import android.content.Context;
import android.os.AsyncTask;

import it.brasabex.library.network.Implement.IDownloadProgress;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.interfaces.IDownloadFile;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.printers.axon.SF20Printer;

import java.io.File;
import java.util.Arrays;

public class AxonDownloadPdfScontrinoWorker extends AsyncTask<Void, Integer, Boolean> {
    private final IDownloadFile operationDo;
    private final ItemDigitalVenban itemDigitalVenban;
    private final String fileToSave;
    private final Context mContext;
    /**
     * Assigned on the background thread and read in onPostExecute; AsyncTask makes the background
     * write visible there.
     */
    private File fileDownload;
    private final boolean showDialog;
    /**
     * Stays null when showDialog is false, and completeOperation then receives null.
     */
    private CustomProgressDialog pd;
    private final ModelPrinter modelloFiscale;

    public AxonDownloadPdfScontrinoWorker(Context mContext, ModelPrinter modelloFiscale, ItemDigitalVenban itemDigitalVenban, String fileToSave, boolean showDialog, IDownloadFile operationDo){
        this.mContext = mContext;
        this.itemDigitalVenban = itemDigitalVenban;
        this.modelloFiscale = modelloFiscale;
        this.operationDo = operationDo;
        this.fileToSave = fileToSave;
        this.showDialog = showDialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if(showDialog){
            pd = new CustomProgressDialog(mContext);
            pd.setTitle("Attendere");
            pd.setMessage("Generazione file pdf in corso...");
            pd.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    public Boolean doInBackground(Void... voids) {
        try {
            SF20Printer sf20Printer = new SF20Printer(mContext, modelloFiscale);
            fileDownload = sf20Printer.downloadPDFScontrino(fileToSave, itemDigitalVenban.getVenban(), itemDigitalVenban.getUniqueId(), new IDownloadProgress() {
                @Override
                public void downloadStart(int length) {
                    // The length is ignored; the progress value reaches onProgressUpdate, which
                    // does nothing with it.
                    publishProgress(0);
                }

                @Override
                public void downloadProgress(int percentage) {
                }

                @Override
                public void writeExcption(Exception ex) {
                    // Errors reported through this listener are only logged, and doInBackground
                    // still returns true unless downloadPDFScontrino itself throws.
                    MainLogger.getInstance(mContext)
                            .writeLog("DOWNLOAD - Exception " + ex.getMessage() +
                                    " | " + Arrays.toString(ex.getStackTrace()));
                }
            });
            return true;
        }catch (Exception e){
            MainLogger.getInstance(mContext)
                    .writeLog("DOWNLOAD - Exception " + e.getMessage() +
                            " | " + Arrays.toString(e.getStackTrace()));
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean success) {
        // The success flag is not used here.
        operationDo.completeOperation(pd, fileDownload);
    }
}
