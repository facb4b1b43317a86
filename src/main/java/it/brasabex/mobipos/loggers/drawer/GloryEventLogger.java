/*
 * Appends two-field lines, timestamp and message, to glory_event_logger.log through a single
 * shared instance. It has no cashier field. Each writeLog call asks the inherited checkFile for
 * the file, opens an append-mode writer, and writes, flushes and closes one line.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class GloryEventLogger extends Logger {

    public static final String LOG_FILE = "glory_event_logger.log";

    private static GloryEventLogger instance;

    protected GloryEventLogger(Context context) {
        super(context);
    }

    /**
     * Only the first call's context builds the instance; each later call returns it.
     */
    public static GloryEventLogger getInstance(Context context) {
        if (instance == null)
            instance = new GloryEventLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            // Example: "door open" is written as "<internToday value>;door open" followed by \n;
            // null is written as "null".
            fw.write(String.format("%s;%s\n",
                    DateController.internToday(),
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Any failure is printed here instead of reaching the caller, so the event is not
            // recorded.
            e.printStackTrace();
        }
    }

}
