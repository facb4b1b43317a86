/*
 * Holds descrizione, descrizioneScontrino, idIva, a value and a TypeInserimento. Every field but
 * valore is final, so setValore is the only way to change an instance.
 */
package it.brasabex.mobipos.models;

public class Mancia {

    private final String descrizione;
    private final String descrizioneScontrino;
    private final int idIva;
    private double valore;
    private final TypeInserimento type;

    public Mancia(String descrizione, String descrizioneScontrino, int idIva, double valore, int elemento) {
        // Maps the int by ordinal: 0 is PERSONALIZZATO, 1 is PERCENTUALE and 2 is VALORE. Any
        // other number throws ArrayIndexOutOfBoundsException, and reordering the enum changes what
        // stored ints mean.
        this(descrizione, descrizioneScontrino, idIva, valore, TypeInserimento.values()[elemento]);
    }

    public Mancia(String descrizione, String descrizioneScontrino, int idIva, double valore, TypeInserimento elemento) {
        this.descrizione = descrizione;
        this.descrizioneScontrino = descrizioneScontrino;
        this.idIva = idIva;
        this.valore = valore;
        this.type = elemento;
    }

    public void setValore(double valore) {
        this.valore = valore;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizioneScontrino() {
        return descrizioneScontrino;
    }

    public int getIdIva() {
        return idIva;
    }

    public double getValore() {
        return valore;
    }

    public TypeInserimento getType() {
        return type;
    }

    public enum TypeInserimento {
        PERSONALIZZATO, PERCENTUALE, VALORE
    }
}
