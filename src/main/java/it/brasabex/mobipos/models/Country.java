/*
 * Serializable pair of a numeric id and a description, both set only by the constructor.
 */
package it.brasabex.mobipos.models;


public class Country implements java.io.Serializable {

    private String description;
    private int id;

    public Country(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }
}
