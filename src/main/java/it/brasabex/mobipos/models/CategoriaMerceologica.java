/*
 * Holds a category with a fixed id, description and turno, plus a quantity that increaseQty adds
 * to. It offers a shortened description, a printable quantity, and a comparator that orders
 * categories by turno.
 */
package it.brasabex.mobipos.models;

import it.brasabex.utilslibrary.Utils;

import java.util.Comparator;

public class CategoriaMerceologica {

    private final int id;
    private final String descrizione;
    private final int turno;
    private double qty;

    public CategoriaMerceologica(int id, String descrizione, int turno, double qty) {
        this.id = id;
        this.descrizione = descrizione;
        this.turno = turno;
        this.qty = qty;
    }

    /**
     * Starts with turno 0 and qty 0, so quantities can build up from zero through increaseQty.
     */
    public CategoriaMerceologica(int id, String descrizione) {
        this(id, descrizione, 0, 0);
    }

    public double getQty() {
        return qty;
    }

    public void increaseQty(double qty) {
        this.qty += qty;
    }

    public int getTurno() {
        return turno;
    }

    public int getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getDescrizione(int maxLength) {
        return Utils.substring(getDescrizione(), maxLength);
    }

    public String getQtyPrint() {
        // A whole quantity is printed with String.valueOf, so 2 prints as "2.0". Only a quantity
        // with a fractional part, such as 2.5, goes through Utils.threeDecimalFormat.
        return getQty() % 1 != 0 ? Utils.threeDecimalFormat(getQty()) : String.valueOf(getQty());
    }

    public static class TurnoComparator implements Comparator<CategoriaMerceologica> {
        @Override
        public int compare(CategoriaMerceologica o1, CategoriaMerceologica o2) {
            // Orders categories by ascending turno; for example, turno 1 sorts before turno 3.
            return o1.getTurno() - o2.getTurno();
        }
    }
}
