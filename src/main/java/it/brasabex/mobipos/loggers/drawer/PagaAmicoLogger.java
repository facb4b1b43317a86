/*
 * Appends timestamp;cashier;message lines to paga_amico.log through one shared instance. It also
 * implements IPagamicoLogger, so it can be passed where that interface is expected. The
 * two-argument writeLog does the writing: it opens the file from the inherited checkFile in append
 * mode and writes one line. The one-argument override passes a null cashier to it.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.pagaamicolibrary.protocol.IPagamicoLogger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class PagaAmicoLogger extends Logger implements IPagamicoLogger{

    public static final String LOG_FILE = "paga_amico.log";

    private static PagaAmicoLogger instance;

    protected PagaAmicoLogger(Context context) {
        super(context);
    }

    /**
     * The first call builds the instance from its context; later calls return it regardless of
     * their argument.
     */
    public static PagaAmicoLogger getInstance(Context context) {
        if (instance == null)
            instance = new PagaAmicoLogger(context);
        return instance;
    }

    /**
     * cassiere may be null, which leaves an empty middle field; otherwise it becomes
     * getNominativo(), " - ", getId(), e.g. "<ts>;N - 9;msg".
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
            // Failures are printed and swallowed, so nothing reaches the caller.
            e.printStackTrace();
        }
    }

    @Override
    public void writeLog(String message) {
        // Messages with no cashier produce "<ts>;;msg".
        writeLog(null, message);
    }
}
