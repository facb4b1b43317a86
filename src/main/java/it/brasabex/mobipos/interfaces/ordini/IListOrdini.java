/*
 * Generic callback that gives a list of orders of type T with a total count, or an HTTP code and a
 * message on failure.
 */
package it.brasabex.mobipos.interfaces.ordini;

import java.util.ArrayList;

public interface IListOrdini<T> {
    void completeOperation(ArrayList<T> ordini, int total);

    void errorResponse(int httpCode, String message);
}
