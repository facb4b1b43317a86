/*
 * Appends trimmed, timestamped lines ending in \r\n to safemoney.log through one shared instance.
 * writeLog gets the file from the inherited checkFile and opens it in append mode. It closes the
 * writer in a finally block, so the writer is released even when writing fails.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class SafeMoneyLogger extends Logger{
    
    public static final String LOG_FILE = "safemoney.log";
    
    /**
     * Protected, so subclasses can reach the stored instance as well.
     */
    protected static SafeMoneyLogger instance;

    protected SafeMoneyLogger(Context context) {
        super(context);
    }

    /**
     * Only the first call builds the instance; later contexts are ignored.
     */
    public static SafeMoneyLogger getInstance(Context context) {
        if (instance == null)
            instance = new SafeMoneyLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String data) {
        try {
            File log = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(log, true);
            try {
                // Example: " 10.00 " becomes "<internToday value>; 10.00" followed by \r\n. If
                // data is null, trim throws, finally closes the writer, and nothing is written.
                fw.write(DateController.internToday() + "; " + data.trim() + "\r\n");

                fw.flush();
            } finally {
                fw.close();
            }

        } catch (Exception e) {
            // The exception is printed, not thrown, so callers are not told the line is missing.
            e.printStackTrace();
        }
    }
    
}
