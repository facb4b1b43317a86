package it.brasabex.mobipos.models.tavoli;

import java.io.Serializable;

/**
 * What a sale is made on (a table, a take-away order): named by its description in lists such as
 * the tables of a booking.
 */
public abstract class BancoAbstract implements Serializable {

    public abstract int getId();

    public abstract String getDescrizione();
}
