package it.brasabex.pagaamicolibrary.interfaces;

/**
 * Progress of a cash payment: the device accepted it, then each amount inserted so far.
 */
public interface UpdateAmountInsert {
    void startOperation();

    void updateStatusAmount(double amount);
}
