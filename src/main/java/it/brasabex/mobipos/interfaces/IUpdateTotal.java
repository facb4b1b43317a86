package it.brasabex.mobipos.interfaces;

/**
 * The total still to be paid, as the payment screen shows it.
 */
public interface IUpdateTotal {
    void update(double tot);

    double getCurrentTotale();
}
