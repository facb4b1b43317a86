/*
 * Appends timestamped lines to punti_preparazione_service.log through a single stored instance.
 * The instance is built by the first getInstance call, and writeLog opens the file from the
 * inherited checkFile in append mode for every message.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class PuntiPreparazioneLogger extends Logger {
    
    public static final String LOG_FILE = "punti_preparazione_service.log";
    
    private static PuntiPreparazioneLogger instance;

    protected PuntiPreparazioneLogger(Context context) {
        super(context);
    }
    
    /**
     * Later calls skip construction and return the stored object, so a different context passed
     * here has no effect.
     */
    public static PuntiPreparazioneLogger getInstance(Context context){
        if(instance == null)
            instance = new PuntiPreparazioneLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // Example: "start" is written as "<internToday value>;start" plus \n. A message that
            // already contains semicolons is written as is, so that line has extra fields.
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // Errors while checking or writing the file are printed and swallowed; the caller
            // cannot tell the line was lost.
            e.printStackTrace();
        }
    }
}
