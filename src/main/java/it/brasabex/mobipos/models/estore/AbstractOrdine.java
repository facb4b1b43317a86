package it.brasabex.mobipos.models.estore;


public abstract class AbstractOrdine implements java.io.Serializable {

    private int id;
    private int displayId;

    public int getId() {
        return id;
    }

    public int getDisplayId() {
        return displayId;
    }
}
