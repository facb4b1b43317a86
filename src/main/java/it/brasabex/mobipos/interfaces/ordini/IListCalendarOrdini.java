/*
 * Callback for a load that returns two lists together, the OrdineEstore orders and the
 * OrdineDeliverect orders, or else the HTTP status code and a message on failure.
 */
package it.brasabex.mobipos.interfaces.ordini;

import java.util.ArrayList;

import it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;

public interface IListCalendarOrdini {
    void completeOperation(ArrayList<OrdineEstore> ordiniEstore, ArrayList<OrdineDeliverect> ordiniDeliverect);

    void errorResponse(int httpCode, String message);
}
