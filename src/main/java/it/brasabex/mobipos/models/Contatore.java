/*
 * Serializable invoice number and counter date. With no constructor or setters here, the fields
 * start as 0 and null.
 */
package it.brasabex.mobipos.models;


public class Contatore implements java.io.Serializable {

    private int numeroFattura;
    private String dataContatoreFattura;

    public int getNumeroFattura() {
        return numeroFattura;
    }

    public String getDataContatoreFattura() {
        return dataContatoreFattura;
    }
}
