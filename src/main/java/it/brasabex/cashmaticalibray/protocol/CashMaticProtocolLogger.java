package it.brasabex.cashmaticalibray.protocol;

/**
 * Receives the protocol log lines of the CashMatic library.
 */
public interface CashMaticProtocolLogger {
    void writeLog(String message);
}
