package it.brasabex.mobipos.models;


public class Country implements java.io.Serializable {

    private String description;
    private int id;

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }
}
