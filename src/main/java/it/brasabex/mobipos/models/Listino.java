/*
 * Immutable Listino record whose values are set once in the constructor and only read back through
 * getters; nothing here computes with the four sconto values.
 */
package it.brasabex.mobipos.models;

public class Listino {

    private final int id;
    private final String descrizione;
    private final double sconto1;
    private final double sconto2;
    private final double sconto3;
    private final double sconto4;
    private final int ivato;

    private final int decimali;
    private final int idValuta;

    /**
     * Arguments are stored as given, with no range checks, and a null descr prints as null in
     * toString.
     */
    public Listino(int id, String descr, double s1, double s2, double s3, double s4, int ivato, int decimali, int idValuta) {
        this.id = id;
        this.descrizione = descr;
        this.sconto1 = s1;
        this.sconto2 = s2;
        this.sconto3 = s3;
        this.sconto4 = s4;
        this.ivato = ivato;
        this.decimali = decimali;
        this.idValuta = idValuta;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getSconto1() {
        return sconto1;
    }

    public double getSconto2() {
        return sconto2;
    }

    public double getSconto3() {
        return sconto3;
    }

    public double getSconto4() {
        return sconto4;
    }

    public int getIvato() {
        return ivato;
    }

    public int getDecimali() {
        return decimali;
    }

    public int getIdValuta() {
        return idValuta;
    }

    /**
     * Shows only id, descrizione and decimali. The sconto values, ivato and idValuta are left out,
     * so two different instances can give the same text.
     */
    @Override
    public String toString() {
        return "Listino {" +
                "id=" + id +
                ", descrizione='" + descrizione + '\'' +
                ", decimali=" + decimali +
                '}';
    }
}
