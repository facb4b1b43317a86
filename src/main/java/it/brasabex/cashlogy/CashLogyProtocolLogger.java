package it.brasabex.cashlogy;

/**
 * Receives the protocol log lines of the CashLogy library.
 */
public interface CashLogyProtocolLogger {
    void writeLog(String data);
}
