package it.brasabex.mobipos.interfaces;

import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;

import java.io.File;

/**
 * End of a file download: the progress dialog (null when none was shown) and the file, null when
 * the download failed.
 */
public interface IDownloadFile {
    void completeOperation(CustomProgressDialog pd, File file);
}
