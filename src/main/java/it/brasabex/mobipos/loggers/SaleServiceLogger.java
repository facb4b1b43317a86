/*
 * Writes sale service messages to sale_service.log, one timestamped line per call, through one
 * shared instance. writeLog gets the file from the inherited checkFile, appends the line, then
 * flushes and closes the writer before returning.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class SaleServiceLogger extends Logger{
    
    public static final String LOG_FILE = "sale_service.log";
    
    private static SaleServiceLogger instance;

    protected SaleServiceLogger(Context context) {
        super(context);
    }
    
    /**
     * The first call stores the object built from its context; every later call returns it and
     * ignores its own argument.
     */
    public static SaleServiceLogger getInstance(Context context){
        if(instance == null)
            instance = new SaleServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // Format: the internToday value, ";", the message and \n; a null message prints as
            // "null".
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // Any exception is printed rather than thrown, so logging never stops the caller's
            // flow.
            e.printStackTrace();
        }
    }
    
}
