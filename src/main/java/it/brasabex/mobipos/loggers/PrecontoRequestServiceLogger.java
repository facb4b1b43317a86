/*
 * Writes preconto request events to mobi_preconto_request.log through one lazily created shared
 * instance. Each writeLog call asks the inherited checkFile for the file, opens a writer in append
 * mode, and writes, flushes and closes one line.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class PrecontoRequestServiceLogger extends Logger{
    
    public static final String LOG_FILE = "mobi_preconto_request.log";
    
    private static PrecontoRequestServiceLogger instance;

    protected PrecontoRequestServiceLogger(Context context) {
        super(context);
    }
    
    /**
     * Only the first caller's context is used to build the instance; each later call returns the
     * stored object whatever context it passes.
     */
    public static PrecontoRequestServiceLogger getInstance(Context context){
        if(instance == null)
            instance = new PrecontoRequestServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // The line is the internToday value, a semicolon, then the message unchanged, ending
            // in \n; for example "<ts>;sent".
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // The exception is only printed, so a failed write leaves no line and raises nothing
            // to the caller.
            e.printStackTrace();
        }
    }
    
}
