package it.brasabex.ditronsafemoney.interfaces;

/**
 * Progress of a SafeMoney operation: started, amount inserted so far, ended.
 */
public interface UpdateAmountInsert {
    void startOperation();

    void updateStatusAmount(double totale);

    void completeOperation();
}
