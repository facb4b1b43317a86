/*
 * Appends timestamped lines to database.log through one shared instance. Each writeLog call gets
 * the file from checkFile, opens it in append mode, writes a BASE_LOG line and closes the writer.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class DatabaseLogger extends Logger {
    public final static String LOG_FILE = "database.log";

    private static DatabaseLogger instance;

    protected DatabaseLogger(Context mContext) {
        super(mContext);
    }

    /**
     * Only the first call's context is used; every later call returns that same instance.
     */
    public static DatabaseLogger getInstance(final Context context) {
        if (instance == null)
            instance = new DatabaseLogger(context);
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
