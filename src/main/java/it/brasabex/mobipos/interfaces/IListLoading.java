package it.brasabex.mobipos.interfaces;

import java.util.ArrayList;

public interface IListLoading<T> {
    void completeOperation(ArrayList<T> items, boolean success);
}
