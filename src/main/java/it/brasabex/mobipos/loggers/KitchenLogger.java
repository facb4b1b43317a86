/*
 * Appends kitchen-related lines to kitchen.log through one shared instance, with optional operator
 * and table fields. The shorter overloads pass nulls into the three-argument writeLog, which
 * formats a four-field MAIN_LOG line and appends it.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class KitchenLogger extends Logger implements LoggerDefault {
    public final static String LOG_FILE = "kitchen.log";

    private static KitchenLogger instance;

    protected KitchenLogger(Context mContext) {
        super(mContext);
    }

    public static KitchenLogger getInstance(final Context context) {
        if (instance == null)
            instance = new KitchenLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        writeLog(null, null, str);
    }

    public void writeLog(final OperatoreAbstract operatore, String str) {
        writeLog(operatore, null, str);
    }

    public void writeLog(final OperatoreAbstract operatore, final Tavolo tavolo, String str) {
        try {
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            try {
                // Each null argument becomes an empty field. A table becomes a prefix chosen by
                // whether it is an Asporto, then its id, its getIdSala value and " | ". For
                // example, an Asporto with id 3 and sala 1 gives " ASPORTO : 3 - 1 | ".
                fw.write(String.format(MAIN_LOG, DateController.internToday(), operatore != null ? operatore.getNominativo() + " - " + operatore.getId() : "", tavolo != null ? (tavolo instanceof Asporto ? " ASPORTO : " : "TAV-SALA : ") + tavolo.getId() + " - " + tavolo.getIdSala() + " | " : "", str));
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
