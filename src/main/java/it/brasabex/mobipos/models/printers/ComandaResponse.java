package it.brasabex.mobipos.models.printers;

import java.util.ArrayList;

public class ComandaResponse implements java.io.Serializable {

    private int errorCode;
    private ArrayList<ComandaResponseItem> responseItems;

    public ComandaResponse(int errorCode, ArrayList<ComandaResponseItem> responseItems) {
        this.errorCode = errorCode;
        this.responseItems = responseItems;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setResponseItems(ArrayList<ComandaResponseItem> responseItems) {
        this.responseItems = responseItems;
    }

    public ArrayList<ComandaResponseItem> getResponseItems() {
        return responseItems;
    }
}
