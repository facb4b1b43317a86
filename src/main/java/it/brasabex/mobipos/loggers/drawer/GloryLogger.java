/*
 * Writes timestamp;cashier;message lines to glory_logger.log through one stored instance. The
 * one-argument writeLog passes a null cashier to the two-argument form. That form opens the file
 * from the inherited checkFile in append mode for each line, then flushes and closes it.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class GloryLogger extends Logger {

    public static final String LOG_FILE = "glory_logger.log";

    private static GloryLogger instance;

    protected GloryLogger(Context context) {
        super(context);
    }

    /**
     * A context passed after the first call is ignored, since the stored instance is returned.
     */
    public static GloryLogger getInstance(Context context) {
        if (instance == null)
            instance = new GloryLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        // A null cashier keeps three fields with an empty middle one, e.g. "<ts>;;msg".
        writeLog(null, message);
    }

    public void writeLog(Cassiere cassiere, String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            // When a cashier is given, getNominativo() and getId() are joined with " - ", e.g.
            // "<ts>;N - 4;msg".
            fw.write(String.format("%s;%s;%s\n",
                    DateController.internToday(),
                    cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "",
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // The exception is printed and dropped; the line is lost without telling the caller.
            e.printStackTrace();
        }
    }
}
