/*
 * Writes the main log, mobi.log, through one shared instance, with optional operator and table
 * context on each line. Every overload leads into the three-argument writeLog, which gets the file
 * through checkFile and appends a four-field MAIN_LOG line. writeVersion, avviatoPos and
 * writePostazione build banners by calling writeLog once per line, so each banner line reopens the
 * file and carries its own timestamp.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;
import android.os.Build;

import it.brasabex.library.printerlibrary.interfaces.LoggerDefault;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

public class MainLogger extends Logger implements LoggerDefault {
    public final static String LOG_FILE = "mobi.log";

    private static MainLogger instance;

    protected MainLogger(Context mContext) {
        super(mContext);
    }

    /**
     * The context from the first call is kept for the life of the process; later arguments are
     * ignored.
     */
    public static MainLogger getInstance(final Context context) {
        if (instance == null)
            instance = new MainLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        writeLog(null, null, str);
    }

    public void writeLog(final OperatoreAbstract operatore, String str) {
        writeLog(operatore, null, str);
    }

    public void writeLog(final Tavolo tavolo, String str) {
        writeLog(null, tavolo, str);
    }

    public void writeLog(final OperatoreAbstract operatore, final Tavolo tavolo, String str) {
        try {
            File file = checkFile(LOG_FILE);
            FileWriter fw = new FileWriter(file, true);
            // A null operator or table leaves that field empty. A table becomes its kind prefix,
            // id, getIdSala value and getnConto in parentheses, so table 5 in sala 2 with conto 1
            // gives "TAV-SALA : 5 - 2 | (1)".
            fw.write(String.format(MAIN_LOG,
                    DateController.internToday(),
                    operatore != null ? operatore.getNominativo() + " - " + operatore.getId() : "",
                    tavolo != null ? (tavolo instanceof Asporto ? " ASPORTO : " : "TAV-SALA : ") + tavolo.getId() + " - " + tavolo.getIdSala() + " | (" + tavolo.getnConto() + ")" : "",
                    str));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Exceptions are printed and not rethrown, so callers are never told that a line was
            // lost.
            e.printStackTrace();
        }
    }

    public void writeVersion() {
        writeLog("******************************************");
        // Centred to width 42 to match the 42 asterisks of the border lines; the app name is read
        // from resources.
        writeLog(Utils.centerString(mContext.getResources().getString(R.string.app_name) + " Versione 2.0.3.1", 42));
        writeLog("******************************************");
        writeLog("Compilata : 250422.0535");
        // Records the default locale's country and language codes, then the Android release
        // string.
        writeLog("Lingua : " + Locale.getDefault().getCountry() + " - " + Locale.getDefault().getLanguage());
        writeLog("Versione Android : " + Build.VERSION.RELEASE);

    }

    public void avviatoPos() {
        writeLog("******************************************");
        writeLog(Utils.centerString("DISPOSITIVO AVVIATO", 42));
        writeLog(Utils.centerString("AVVIO DEI SERVIZI", 42));
        writeLog("******************************************");
    }

    /**
     * Both arguments are dereferenced without checks, so callers must pass a non-null PuntoCassa
     * and PuntoVendita.
     */
    public void writePostazione(PuntoCassa posLoadedStruct, PuntoVendita puntoVenditaStruct) {
        writeLog("******************************************");
        writeLog(Utils.centerString("PV : " + puntoVenditaStruct.getId() + " - " + puntoVenditaStruct.getDescrizione(), 42));
        writeLog(Utils.centerString("PC : " + posLoadedStruct.getId() + " - " + posLoadedStruct.getDescrizione(), 42));
        writeLog("******************************************");
    }
}
