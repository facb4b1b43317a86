/*
 * Writes lines to a per-day file named from the current month and day, placed in the root
 * directory rather than under basePath. It bypasses checkFile, so no migration or size reset
 * applies. Old content is dropped only by the date check below.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.utilslibrary.DateController;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

public class EreasedRowLogger extends Logger {
    private static EreasedRowLogger instance;

    protected EreasedRowLogger(final Context context) {
        super(context);
    }

    public static EreasedRowLogger getInstance(final Context context) {
        if (instance == null)
            instance = new EreasedRowLogger(context);
        return instance;
    }

    @Override
    public void writeLog(String str) {
        try {
            // The name holds only month and day, so the same name recurs each year.
            final String fileName = "er_" + DateController.currentMoth() + "_" + DateController.currentDay() + ".log";
            File file = new File(fileManagerController.getRootDir() + fileName);

            if (file.exists()) {
                // Compares the file's full last-modified date with today in yyyy_MM_dd form. A
                // file with the same month and day but a different year is therefore deleted and
                // recreated, while today's file keeps growing.
                if (!new SimpleDateFormat("yyyy_MM_dd").format(file.lastModified()).equalsIgnoreCase(DateController.todayFile("yyyy_MM_dd"))) {
                    file.delete();
                    file.createNewFile();
                }
            } else {
                file.createNewFile();
            }

            FileWriter fw = new FileWriter(file, true);
            fw.write(String.format(BASE_LOG, DateController.internToday(), str));
            fw.flush();
            fw.close();
        } catch (Exception e) {
            // Exceptions are printed and not rethrown.
            e.printStackTrace();
        }
    }
}
