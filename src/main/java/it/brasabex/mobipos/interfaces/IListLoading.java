package it.brasabex.mobipos.interfaces;

import java.util.ArrayList;

public interface IListLoading<T> {
    void completeOperation(ArrayList<T> items, boolean success);

    /**
     * The list could not be loaded: the error code and the message to show.
     */
    default void errorResponse(int code, String message) {
    }
}
