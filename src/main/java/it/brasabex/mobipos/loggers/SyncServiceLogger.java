/*
 * Logs sync service messages to mobi_sync_service.log through one shared instance. getInstance
 * builds the logger on first use. writeLog then appends a timestamped line to the file from the
 * inherited checkFile, opening and closing a writer on every call.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class SyncServiceLogger extends Logger{
    
    public static final String LOG_FILE = "mobi_sync_service.log";
    
    private static SyncServiceLogger instance;

    protected SyncServiceLogger(Context context) {
        super(context);
    }
    
    /**
     * After the first call, the stored instance is returned and the context argument is ignored.
     */
    public static SyncServiceLogger getInstance(Context context){
        if(instance == null)
            instance = new SyncServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // The line is "<internToday value>;" followed by the message and \n; a null message
            // becomes "null".
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // Any failure is printed and not rethrown, so that message is lost without the caller
            // knowing.
            e.printStackTrace();
        }
    }
    
}
