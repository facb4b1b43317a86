/*
 * Appends timestamped lines to backup_service.log through one shared instance. Each writeLog call
 * gets the file from checkFile, then opens it in append mode, writes a two-field BASE_LOG line and
 * closes the writer.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class BackupServiceLogger extends Logger {
    public final static String LOG_FILE = "backup_service.log";

    private static BackupServiceLogger instance;

    protected BackupServiceLogger(Context mContext) {
        super(mContext);
    }

    /**
     * Creates the instance lazily; the context passed on the first call is the one kept.
     */
    public static BackupServiceLogger getInstance(final Context context) {
        if (instance == null)
            instance = new BackupServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        try {
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            fw.write(String.format(BASE_LOG, DateController.internToday(), str));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
