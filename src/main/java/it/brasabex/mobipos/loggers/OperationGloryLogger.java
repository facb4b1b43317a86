/*
 * Appends operation lines to glory_op.log through one shared instance, optionally tagged with a
 * cashier. The base-class writeLog delegates with a null cashier to the Cassiere overload. That
 * overload writes a three-field CASSIERE_LOG line in append mode.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class OperationGloryLogger extends Logger {
    public static String LOG_FILE = "glory_op.log";

    private static OperationGloryLogger instance;

    protected OperationGloryLogger(Context mContext) {
        super(mContext);
    }

    /**
     * The first call's context is kept; every later call returns the same instance.
     */
    public static OperationGloryLogger getInstance(final Context context) {
        if (instance == null)
            instance = new OperationGloryLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        writeLog(null, str);
    }

    public void writeLog(final Cassiere cassiere, String str) {
        try {
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            // A null cashier gives an empty middle field, as in "time;;message". Otherwise the
            // field holds "name - id".
            fw.write(String.format(CASSIERE_LOG, DateController.internToday(), cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "", str));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
