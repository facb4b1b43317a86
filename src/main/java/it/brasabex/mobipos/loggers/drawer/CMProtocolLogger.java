/*
 * Writes protocol traffic to cash_matic_protocol.log as timestamp;cashier;message lines through a
 * single shared instance. It also implements CashMaticProtocolLogger, so the same object can be
 * handed to code expecting that interface. The one-argument writeLog passes a null cashier to the
 * two-argument form, which appends one line per call to the file from the inherited checkFile.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.cashmaticalibray.protocol.CashMaticProtocolLogger;
import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class CMProtocolLogger extends Logger implements CashMaticProtocolLogger {

    public static final String LOG_FILE = "cash_matic_protocol.log";

    private static CMProtocolLogger instance;

    protected CMProtocolLogger(Context context) {
        super(context);
    }

    /**
     * The first call builds and stores the instance with its context; each later call returns that
     * object and ignores the context passed.
     */
    public static CMProtocolLogger getInstance(Context context) {
        if (instance == null)
            instance = new CMProtocolLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        // Calls without a cashier still produce three fields, with an empty middle one:
        // "<ts>;;msg".
        writeLog(null, message);
    }

    public void writeLog(Cassiere cassiere, String message) {
        FileWriter fw;
        File f;
        try {
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f, true);

            // With a cashier, the middle field is getNominativo(), " - ", getId(), e.g. "<ts>;N -
            // 3;ACK".
            fw.write(String.format("%s;%s;%s\n",
                    DateController.internToday(),
                    cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "",
                    message));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Failures from checkFile or the writer are printed and swallowed here.
            e.printStackTrace();
        }
    }

}
