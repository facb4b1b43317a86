package it.brasabex.cashmaticalibray.interfaces;

/**
 * Progress of a CashMatic payment: the drawer accepted it, then the amount inserted so far.
 */
public interface UpdateAmountInsert {
    void startOperarition();

    void updateStatusAmount(double currentAmountInserted);
}
