package it.brasabex.eletronicpayment.protocol17.evalue;

/**
 * The command that a response answers.
 */
public enum OperationCode {
    PAGAMENTO,
    CHIUSURA
}
