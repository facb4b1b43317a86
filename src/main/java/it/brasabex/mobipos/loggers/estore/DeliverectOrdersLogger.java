/*
 * Appends timestamped lines to deliverect_service.log through one shared instance, which
 * getInstance creates on first use.
 */
package it.brasabex.mobipos.loggers.estore;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class DeliverectOrdersLogger extends Logger {
    public static final String LOG_FILE = "deliverect_service.log";
    private static DeliverectOrdersLogger instance;

    protected DeliverectOrdersLogger(Context context) {
        super(context);
    }

    /**
     * Only the Context from the first call is used; later calls return the stored instance and
     * ignore their argument.
     */
    public static DeliverectOrdersLogger getInstance(Context context) {
        if (instance == null)
            instance = new DeliverectOrdersLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String stringToLog) {
        try {
            // Each call reopens the file that the base class's checkFile returns, in append mode.
            // It writes one line made of DateController.internToday(), a semicolon, the message
            // and a newline. Any exception is printed and then dropped, so callers get no sign
            // that the write failed.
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
