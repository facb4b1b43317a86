package it.brasabex.mobipos.models;

import java.util.ArrayList;

/**
 * A main item with the list of its sub items: a category with its subcategories, a sale with its
 * rows.
 */
public class ItemListExpadable<M, I> implements java.io.Serializable {

    private M mainItem;
    private ArrayList<I> listOfItem;

    public ItemListExpadable(M mainItem, ArrayList<I> listOfItem) {
        this.mainItem = mainItem;
        this.listOfItem = listOfItem;
    }

    public M getMainItem() {
        return mainItem;
    }

    public ArrayList<I> getListOfItem() {
        return listOfItem;
    }
}
