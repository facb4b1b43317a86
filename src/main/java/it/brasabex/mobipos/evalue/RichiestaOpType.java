package it.brasabex.mobipos.evalue;

/**
 * When an operation (such as printing the cancellation of an order ticket) runs: always, on
 * request, never; the stored value is the ordinal.
 */
public enum RichiestaOpType {
    SEMPRE, A_RICHIESTA, MAI
}
