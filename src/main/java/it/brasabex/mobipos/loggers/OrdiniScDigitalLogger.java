/*
 * Keeps a single shared logger that appends one timestamped line per writeLog call to
 * ordini_sc_digitale.log. The file comes from the inherited checkFile and is opened in append
 * mode, so earlier lines are kept.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class OrdiniScDigitalLogger extends Logger{
    
    public static final String LOG_FILE = "ordini_sc_digitale.log";
    
    private static OrdiniScDigitalLogger instance;

    protected OrdiniScDigitalLogger(Context context) {
        super(context);
    }
    
    /**
     * The context matters only on the first call, which builds and stores the instance; later
     * calls ignore their argument and return that same object.
     */
    public static OrdiniScDigitalLogger getInstance(Context context){
        if(instance == null)
            instance = new OrdiniScDigitalLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // Example: message "ok" becomes "<internToday value>;ok" followed by \n. A null
            // message is formatted as the text "null".
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // A failure from checkFile, opening or writing is printed here and not passed to the
            // caller, so that log line is lost.
            e.printStackTrace();
        }
    }
    
}
