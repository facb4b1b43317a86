package it.brasabex.library.network.Implement;

/**
 * Told how a file download goes: its length at the start, the percentage so far, and any error.
 */
public interface IDownloadProgress {
    void downloadStart(int length);

    void downloadProgress(int percentage);

    void writeExcption(Exception ex);
}
