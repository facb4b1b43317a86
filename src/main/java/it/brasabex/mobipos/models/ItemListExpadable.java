package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.rapportofinanziario.ItemRFCategorie;
import java.util.ArrayList;

public class ItemListExpadable implements java.io.Serializable {

    private Object mainItem;
    private ArrayList<ItemRFCategorie> listOfItem;

    public Object getMainItem() {
        return mainItem;
    }

    public ArrayList<ItemRFCategorie> getListOfItem() {
        return listOfItem;
    }
}
