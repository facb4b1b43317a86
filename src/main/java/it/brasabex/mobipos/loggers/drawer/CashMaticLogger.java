/*
 * Appends timestamp;cashier;message lines to cash_matic.log through one stored instance.
 * writeLog(String) passes a null cashier to the two-argument form. That form opens the file from
 * the inherited checkFile in append mode, writes one line, and flushes and closes the writer.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class CashMaticLogger extends Logger {

    public static final String LOG_FILE = "cash_matic.log";

    private static CashMaticLogger instance;

    protected CashMaticLogger(Context context) {
        super(context);
    }

    /**
     * Only the first caller's context builds the instance; later calls get the stored object.
     */
    public static CashMaticLogger getInstance(Context context) {
        if (instance == null)
            instance = new CashMaticLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        // The null cashier produces an empty middle field, so every line has the same three-field
        // shape.
        writeLog(null, message);
    }

    public void writeLog(Cassiere cassiere, String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            // Example: a cashier with nominativo "N" and id 5 and message "paid" give "<ts>;N -
            // 5;paid" and \n.
            fw.write(String.format("%s;%s;%s\n",
                    DateController.internToday(),
                    cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "",
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Any exception is printed and not thrown, so the line is lost without notice.
            e.printStackTrace();
        }
    }
}
