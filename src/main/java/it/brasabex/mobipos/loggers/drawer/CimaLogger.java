/*
 * Appends three-field lines (timestamp, cashier, message) to cima.log using one shared instance.
 * The one-argument writeLog passes a null cashier to the two-argument form. For each call, that
 * form asks the inherited checkFile for the file, opens it in append mode, and writes and closes
 * one line.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class CimaLogger extends Logger {

    public static final String LOG_FILE = "cima.log";

    private static CimaLogger instance;

    protected CimaLogger(Context context) {
        super(context);
    }

    /**
     * The context is used only on the first call; afterwards the stored object is returned
     * unchanged.
     */
    public static CimaLogger getInstance(Context context) {
        if (instance == null)
            instance = new CimaLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        // With no cashier the middle field is empty: "<ts>;;msg".
        writeLog(null, message);
    }

    public void writeLog(Cassiere cassiere, String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            // A non-null cashier fills the middle field with getNominativo(), " - ", getId(), e.g.
            // "N - 2".
            fw.write(String.format("%s;%s;%s\n",
                    DateController.internToday(),
                    cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "",
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so callers never learn that a line was
            // dropped.
            e.printStackTrace();
        }
    }
}
