/*
 * Appends timestamped lines to menu_digitale_service.log through one shared instance, which
 * getInstance creates on first use.
 */
package it.brasabex.mobipos.loggers.menudigitale;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class MenuDigitaleOrdersLogger extends Logger {
    public static final String LOG_FILE = "menu_digitale_service.log";
    private static MenuDigitaleOrdersLogger instance;

    protected MenuDigitaleOrdersLogger(Context context) {
        super(context);
    }

    /**
     * The first call fixes the Context the logger keeps. Every later call returns that same object
     * whatever Context it is given.
     */
    public static MenuDigitaleOrdersLogger getInstance(Context context) {
        if (instance == null)
            instance = new MenuDigitaleOrdersLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String stringToLog) {
        try {
            // The file is reopened for appending on every call, and each call adds exactly one
            // line, "internToday;message". Errors are caught and printed, never rethrown, so
            // logging cannot interrupt the caller.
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
