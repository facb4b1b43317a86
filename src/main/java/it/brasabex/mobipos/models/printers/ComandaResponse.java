package it.brasabex.mobipos.models.printers;

import java.util.ArrayList;

public class ComandaResponse implements java.io.Serializable {

    private ArrayList<ComandaResponseItem> responseItems;

    public void setResponseItems(ArrayList<ComandaResponseItem> responseItems) {
        this.responseItems = responseItems;
    }

    public ArrayList<ComandaResponseItem> getResponseItems() {
        return responseItems;
    }
}
