/*
 * Appends three-field lines (timestamp, cashier, message) to vne.log through one shared instance.
 * The one-argument writeLog passes a null cashier to the two-argument form. That form does the
 * work: it asks the inherited checkFile for the file, opens it in append mode, and writes, flushes
 * and closes one line.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class AutomaticCashLogger extends Logger {

    public static final String LOG_FILE = "vne.log";

    private static AutomaticCashLogger instance;

    protected AutomaticCashLogger(Context context) {
        super(context);
    }

    public static AutomaticCashLogger getInstance(Context context) {
        // The context is used only when the instance is first built; later calls return the stored
        // object.
        if (instance == null)
            instance = new AutomaticCashLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        // A null cashier leaves the middle field empty, so the line keeps three fields, e.g.
        // "<ts>;;msg".
        writeLog(null, message);
    }

    /**
     * cassiere may be null. When present, its getNominativo() and getId() are joined by " - ",
     * e.g. "N - 7", giving "<ts>;N - 7;msg".
     */
    public void writeLog(Cassiere cassiere, String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            fw.write(String.format("%s;%s;%s\n",
                    DateController.internToday(),
                    cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "",
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // The exception is printed and not rethrown, so a failed write is invisible to the
            // caller.
            e.printStackTrace();
        }
    }

}
