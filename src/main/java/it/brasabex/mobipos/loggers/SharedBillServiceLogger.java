/*
 * Appends shared bill service events to mobi_shared_bill_service.log through a single stored
 * instance. Every writeLog call opens its own append-mode writer on the file from the inherited
 * checkFile, writes one line, flushes and closes it.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class SharedBillServiceLogger extends Logger{
    
    public static final String LOG_FILE = "mobi_shared_bill_service.log";
    
    private static SharedBillServiceLogger instance;

    protected SharedBillServiceLogger(Context context) {
        super(context);
    }
    
    /**
     * Only the first call builds the instance, using its context; later calls return the stored
     * object and their context is unused.
     */
    public static SharedBillServiceLogger getInstance(Context context){
        if(instance == null)
            instance = new SharedBillServiceLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String message) {
        FileWriter fw;
        File f;
        try{
            f = checkFile(LOG_FILE);
            fw = new FileWriter(f,true);
            
            // Example: "bill 12 split" becomes "<internToday value>;bill 12 split" followed by \n.
            fw.write(String.format("%s;%s\n",DateController.internToday(),message));
            fw.flush();
            fw.close();
        }catch(Exception e){
            // The exception is printed and dropped, so the caller receives no signal that the line
            // was not written.
            e.printStackTrace();
        }
    }
    
}
