/*
 * Base for the file loggers. It holds the context and the shared FileManagerController, and
 * supplies checkFile, which subclasses call before each append. Subclasses format lines with
 * BASE_LOG, CASSIERE_LOG or MAIN_LOG, all semicolon-separated fields ending in a newline.
 */
package it.brasabex.mobipos.loggers;

import android.content.Context;

import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.io.IOException;

public abstract class Logger {
    protected static final String BASE_LOG = "%s;%s\n";
    protected static final String CASSIERE_LOG = "%s;%s;%s\n";
    protected static final String MAIN_LOG = "%s;%s;%s;%s\n";

    protected final Context mContext;
    protected final FileManagerController fileManagerController;

    protected Logger(final Context context) {
        this.mContext = context;
        this.fileManagerController = FileManagerController.getInstance(context);
    }

    public abstract void writeLog(String str);

    /**
     * Paths are joined by plain concatenation with no separator added. A missing file under
     * basePath is created, and if a same-named file exists in the root directory its content is
     * copied in and the old file deleted. An existing file over 200 MiB (209715200 bytes) is
     * deleted and recreated empty.
     */
    protected File checkFile(final String fileName) throws IOException {
        File file = new File(basePath() + fileName);

        if (!file.exists()) {
            File oldFile = new File(fileManagerController.getRootDir() + fileName);

            file.createNewFile();

            if (oldFile.exists()) {
                Utils.copyFile(oldFile, file);
                oldFile.delete();
            }
        } else {
            if (file.length() > 200 * 1024 * 1024) {
                file.delete();
                file.createNewFile();
            }
        }

        return file;
    }

    /**
     * The default location is the logs directory; a subclass can override this to move its file.
     */
    protected String basePath() {
        return fileManagerController.getLogsDir();
    }
}
