/*
 * Logs device data to cash_logy.log through one shared instance that also implements
 * CashLogyProtocolLogger, so it can be passed where that interface is expected. Each writeLog call
 * appends a line to the file from the inherited checkFile. It uses "; " with a space as separator,
 * trims the data and ends the line in \r\n.
 */
package it.brasabex.mobipos.loggers.drawer;

import android.content.Context;

import it.brasabex.cashlogy.CashLogyProtocolLogger;
import it.brasabex.mobipos.loggers.Logger;
import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;

public class CashlogyLogger extends Logger implements CashLogyProtocolLogger{
    
    public static final String LOG_FILE = "cash_logy.log";
    
    /**
     * Protected, so subclasses can also read or replace the stored instance.
     */
    protected static CashlogyLogger instance;

    protected CashlogyLogger(Context context) {
        super(context);
    }
    
    /**
     * The first call builds the instance from its context; later calls return the same object.
     */
    public static CashlogyLogger getInstance(Context context){
        if(instance == null){
            instance = new CashlogyLogger(context);
        }
        return instance;
    }

    @Override
    public void writeLog(String data) {
        try {
            File log = checkFile(LOG_FILE);
            // The writer is opened in a try-with-resources block, so it is closed even if the
            // write throws.
            try (FileWriter fw = new FileWriter(log, true)) {

                // Example: data "  OK \n" becomes "<internToday value>; OK" plus \r\n. A null data
                // makes trim throw, which the outer catch prints, and no line is written.
                fw.write(DateController.internToday() + "; " + data.trim() + "\r\n");

                fw.flush();
                fw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
