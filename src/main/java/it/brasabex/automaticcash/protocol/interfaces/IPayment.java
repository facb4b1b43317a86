package it.brasabex.automaticcash.protocol.interfaces;

/**
 * Progress of a payment: the id the drawer gave it, then the amount inserted at each poll.
 */
public interface IPayment {
    void StartPagamento(String id);

    void UpdatePagamento(double importoInserito);
}
