/*
 * Holds a tara amount and its bloccaTara flag as one serializable value. The no-argument
 * constructor leaves tara at 0.0 and bloccaTara false until the setters fill them.
 */
package it.brasabex.mobipos.models;


public class TaraObj implements java.io.Serializable {

    private double tara;
    private boolean bloccaTara;

    public TaraObj() {
    }

    public TaraObj(double tara, boolean bloccaTara) {
        this.tara = tara;
        this.bloccaTara = bloccaTara;
    }

    public double getTara() {
        return tara;
    }

    public void setTara(double tara) {
        this.tara = tara;
    }

    public boolean isBloccaTara() {
        return bloccaTara;
    }

    public void setBloccaTara(boolean bloccaTara) {
        this.bloccaTara = bloccaTara;
    }
}
