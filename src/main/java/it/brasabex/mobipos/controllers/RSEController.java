/*
 * Packages diagnostic files into a single zip archive and returns its path. getRseFile first
 * copies the live database into the root directory through createBackupMobiPOSDatabase. It then
 * asks getFilesToAddToRSE for every file that currently exists from a fixed list of relative
 * paths, plus the root-directory files whose names start with "er_".
 * Utils.createZipFromListOfFiles writes the collected files to RSE_<dateToMark>.zip. Each step
 * only runs if the one before it succeeded, and any failure ends in a null result.
 */
package it.brasabex.mobipos.controllers;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.loggers.OperationGloryLogger;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The only state is the context and the FileManagerController taken in the constructor, and
 * neither is ever reassigned.
 */
public class RSEController {

    private final Context mContext;
    /**
     * Supplies the base paths used here. getRootDir is the destination for the zip and the
     * database copy and is joined with no separator, so it must already end with one.
     * getStorageBasePath is the base for every entry in the fixed list, and getNameDir is the
     * folder prefixed to most of those entries.
     */
    private final FileManagerController fileManagerController;

    public RSEController(final Context context){
        mContext = context;
        fileManagerController = FileManagerController.getInstance(context);
    }

    /**
     * Returns the zip path, or null if the database copy fails, no file is found, or zipping
     * fails. dateToMark only shapes the file name: for example, 1700000000000 gives getRootDir() +
     * "RSE_1700000000000.zip".
     */
    public String getRseFile(long dateToMark){
        String rse = null;
        // creo il backup del database di MobiPos
        if(createBackupMobiPOSDatabase()) {
            // prendo tutti i file da inserire nel RSE
            ArrayList<File> filesToAddToRSE = getFilesToAddToRSE();
            // An empty list means no archive is attempted, so the result stays null even after a
            // successful database copy.
            if(!filesToAddToRSE.isEmpty()) {
                // creo il file RSE
                String pathRSEZip = fileManagerController.getRootDir() + "RSE_" + dateToMark + ".zip";
                if(Utils.createZipFromListOfFiles(filesToAddToRSE, pathRSEZip))
                    rse = pathRSEZip;
            }
        }
        return rse;
    }

    /**
     * Resolves localPath under the storage base path and adds the file only if it exists. A log
     * that was never written, such as a missing kitchen.log, is skipped silently instead of
     * failing the archive.
     */
    private void addToArrayListOfFiles(ArrayList<File> arrayList, String localPath) {
        File file = new File(fileManagerController.getStorageBasePath() + File.separator + localPath);
        if (file.exists())
            arrayList.add(file);
    }

    /**
     * Never returns null. If an exception occurs partway, the files collected up to that point are
     * still returned.
     */
    private ArrayList<File> getFilesToAddToRSE() {
        ArrayList<File> arrayList = new ArrayList<>();
        try {

            // Every entry is relative to getStorageBasePath. The array order is the order in which
            // files are added to the list. The dated EPP2 log name is built from today's date in
            // yyyyMMdd form, so only today's file of that series can be included.
            String[] allFiles = new String[]{
                    fileManagerController.getNameDir() + File.separator + mContext.getResources().getString(R.string.dbName),
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "vne.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "cash_logy.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "cash_matic.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "cima.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "cash_matic_protocol.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "glory_event_logger.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "glory_logger.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "paga_amico.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "safemoney.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "deliverect_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "estore_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "menu_digitale_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "asporto.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "backup_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "database.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "kitchen.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobi.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "order.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "monitor_produzione_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobi_gestione_operatori_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobi_preconto_request.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + OperationGloryLogger.LOG_FILE,
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "punti_preparazione_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "sale_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobi_shared_bill_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobi_sync_service.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "coupons.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "mobikiosk.log",
                    fileManagerController.getNameDir() + File.separator + "logs" + File.separator + "ordini_sc_digitale.log",
                    "EPP2" + File.separator + DateController.todayFile("yyyyMMdd") + "_Monetica_Android.log",
                    "EPP2" + File.separator + "MONETICA.INI",
                    "EPP2" + File.separator + "GiftCardConfig.ini"
            };

            for (String fileName : allFiles) {
                addToArrayListOfFiles(arrayList, fileName);
            }

            // Scans only the top level of the root directory, with no recursion. The prefix test
            // is on the name alone, so an entry that is a directory but whose name starts with
            // "er_" is added as well.
            File dataDir = new File(fileManagerController.getRootDir());
            File[] dataDirFiles = dataDir.listFiles();
            // listFiles returns null when the path is not a readable directory, and in that case
            // no "er_" files are added.
            if (dataDirFiles != null)
                for (File file : dataDirFiles)
                    if (file.getName().startsWith("er_"))
                        arrayList.add(file);

        } catch (Exception e) {
            // Failures such as a resource lookup error are printed and swallowed, and the caller
            // gets the partial list.
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Copies the database file byte for byte to getRootDir() under the same file name. Returns
     * true only when the whole copy completes without an exception.
     */
    private boolean createBackupMobiPOSDatabase() {
        boolean success = false;
        try {

            // getDatabasePath resolves the app's private database location for the file name held
            // in the dbName string resource.
            File currentDB = mContext.getDatabasePath(mContext.getString(R.string.dbName));

            File backupDB = new File(fileManagerController.getRootDir() + mContext.getString(R.string.dbName));
            // The result of delete is ignored. FileOutputStream truncates an existing file anyway,
            // so a failed delete does not corrupt the copy.
            if(backupDB.exists())
                backupDB.delete();

            // Try-with-resources closes both streams even when reading or writing throws. A
            // missing database file raises FileNotFoundException here, which leads to a false
            // result.
            try (InputStream is = new FileInputStream(currentDB);
                 OutputStream os = new FileOutputStream(backupDB)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 only at end of stream, and only the bytes actually read are written.
            // For example, a 2500-byte file is copied as 1024, 1024 and 452 bytes, so the last
            // chunk is not padded.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            }
            // Reached only after the copy loop and flush have finished without an exception.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

}
