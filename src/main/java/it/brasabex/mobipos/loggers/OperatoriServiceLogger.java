package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

/**
 * Appends timestamped lines to mobi_gestione_operatori_service.log through one shared instance.
 * Each writeLog call gets the file from checkFile, opens it in append mode, writes a BASE_LOG line
 * and closes the writer.
 */
public class OperatoriServiceLogger extends Logger {
    public final static String LOG_FILE = "mobi_gestione_operatori_service.log";

    private static OperatoriServiceLogger instance;

    protected OperatoriServiceLogger(Context mContext) {
        super(mContext);
    }

    /**
     * Created lazily with the first caller's context, which is kept for every later call.
     */
    public static OperatoriServiceLogger getInstance(final Context context) {
        if (instance == null)
            instance = new OperatoriServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        try {
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            fw.write(String.format(BASE_LOG, DateController.internToday(), str));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
