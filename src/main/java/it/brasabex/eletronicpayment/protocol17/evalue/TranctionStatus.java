package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * Outcome of a command sent to the terminal.
 */
public enum TranctionStatus {
    COMPLETE,
    COMPLETWERR
}
