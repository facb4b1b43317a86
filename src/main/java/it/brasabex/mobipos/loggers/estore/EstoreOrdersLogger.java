/*
 * Appends timestamped lines to estore_service.log through one shared instance, which getInstance
 * creates on first use.
 */
package it.brasabex.mobipos.loggers.estore;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class EstoreOrdersLogger extends Logger {
    public static final String LOG_FILE = "estore_service.log";
    private static EstoreOrdersLogger instance;

    protected EstoreOrdersLogger(Context context) {
        super(context);
    }

    /**
     * The instance is built from the first Context passed in; the argument of any later call has
     * no effect.
     */
    public static EstoreOrdersLogger getInstance(Context context) {
        if (instance == null)
            instance = new EstoreOrdersLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String stringToLog) {
        try {
            // Opens the file from checkFile for appending, writes "internToday;message" plus a
            // newline, then flushes and closes it. Exceptions are only printed, so a failed write
            // is silent to the caller.
            File logFile = checkFile(LOG_FILE);
            FileWriter fileWriter = new FileWriter(logFile, true);
            fileWriter.write(String.format("%s;%s\n", DateController.internToday(), stringToLog));
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
