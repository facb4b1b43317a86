package it.brasabex.pagaamicolibrary.protocol;

/**
 * Receives the protocol log lines of the PagAmico library.
 */
public interface IPagamicoLogger {
    void writeLog(String message);
}
