/*
 * Base for order-row variants: it holds immutable ids, a description, a quantity and a unit price,
 * and computes the rounded row total. Subclasses supply the movement type and movement
 * description.
 */
package it.brasabex.mobipos.models.estore;

import it.brasabex.utilslibrary.Precision;

public abstract class AbstractOrdineRowVariante {
    protected final long idVariante, idOrdine;
    protected final String descrizioneRow;
    protected final int qty;
    protected final double prezzo;

    public AbstractOrdineRowVariante(long idVariante, long idOrdine, String descrizioneRow, int qty, double prezzo) {
        this.idVariante = idVariante;
        this.idOrdine = idOrdine;
        this.descrizioneRow = descrizioneRow;
        this.qty = qty;
        this.prezzo = prezzo;
    }

    public long getIdVariante() {
        return idVariante;
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public String getDescrizioneRow() {
        return descrizioneRow;
    }

    public int getQty() {
        return qty;
    }

    public double getPrezzo() {
        return prezzo;
    }

    /**
     * Multiplies quantity by unit price and then rounds: qty 3 and prezzo 2.375 give 7.125,
     * returned as 7.13. A negative quantity yields a negative total.
     */
    public double getTotale() {
        // 4 = round half up
        return Precision.round(qty * prezzo, 2, 4);
    }

    public abstract String getTipoMov();
    public abstract String getDescrizioneMov();
}
