/*
 * Appends coupon-related lines to coupons.log through one shared instance, optionally tagged with
 * a cashier. The single-argument writeLog required by the base class delegates with a null
 * cashier. The Cassiere overload builds a three-field CASSIERE_LOG line and writes it in append
 * mode.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class GenerazioneCouponsLogger extends Logger implements LoggerDefault {
    public final static String LOG_FILE = "coupons.log";

    private static GenerazioneCouponsLogger instance;

    protected GenerazioneCouponsLogger(Context mContext) {
        super(mContext);
    }

    public static GenerazioneCouponsLogger getInstance(final Context context) {
        if (instance == null)
            instance = new GenerazioneCouponsLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        writeLog(null, str);
    }

    /**
     * A null cashier leaves the middle field empty, giving "time;;message". Otherwise the field
     * reads "name - id".
     */
    public void writeLog(Cassiere cassiere, String str) {
        try {
            File file = checkFile(LOG_FILE);
            // Try-with-resources closes the writer even when write throws; the explicit close
            // inside is then repeated by the block's own close.
            try (FileWriter fw = new FileWriter(file, true)) {
                fw.write(String.format(CASSIERE_LOG, DateController.internToday(), cassiere != null ? cassiere.getNominativo() + " - " + cassiere.getId() : "", str));
                fw.flush();
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
