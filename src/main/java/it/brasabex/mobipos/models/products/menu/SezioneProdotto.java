/*
 * Keeps one chosen product of a menu section. The product and price are final, while the section,
 * quantity, turn, the three flags and the stored row id change through setters as the menu is
 * edited. The minimum sale quantity is read from the product on each call rather than stored. The
 * list of associated rows starts empty and callers fill it through the returned list.
 */
package it.brasabex.mobipos.models.products.menu;

import java.util.ArrayList;

import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.RigaVenditaAbstract;

/**
 * A product chosen in a section of a composed menu, with its price in the menu, quantity, turn and
 * the rows (variants, comments) tied to it. A printed one keeps the id of its stored row.
 */
public class SezioneProdotto {

    private final Prodotto prodotto;
    /**
     * Not final, so setSezione can move the product to another section after construction.
     */
    private Sezione sezione;
    private final double prezzo;
    private double qty;
    private int nTurno;
    /**
     * The three flags start false and change only through their setters.
     */
    private boolean stampato;
    private boolean hasExtra;
    private boolean checked;
    /**
     * Stays 0 until a stored row id is set with setIdVenbanRow.
     */
    private long idVenbanRow;
    /**
     * Final, so the list itself is never replaced; callers add and remove rows through
     * getMovimentiAssociati.
     */
    private final ArrayList<RigaVenditaAbstract> movimentiAssociati = new ArrayList<>();

    public SezioneProdotto(Prodotto prodotto, Sezione sezione, double prezzo, double qty, int nTurno) {
        this.prodotto = prodotto;
        this.sezione = sezione;
        this.prezzo = prezzo;
        this.qty = qty;
        this.nTurno = nTurno;
    }

    public Prodotto getProdotto() {
        return prodotto;
    }

    public Sezione getSezione() {
        return sezione;
    }

    public void setSezione(Sezione sezione) {
        this.sezione = sezione;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    /**
     * Needs a non-null product; with a null one this call throws NullPointerException.
     */
    public int getQtaMinVendita() {
        return prodotto.getQtaMinVendita();
    }

    public int getnTurno() {
        return nTurno;
    }

    public void setnTurno(int nTurno) {
        this.nTurno = nTurno;
    }

    public boolean isStampato() {
        return stampato;
    }

    public void setStampato(boolean stampato) {
        this.stampato = stampato;
    }

    public boolean isHasExtra() {
        return hasExtra;
    }

    public void setHasExtra(boolean hasExtra) {
        this.hasExtra = hasExtra;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public long getIdVenbanRow() {
        return idVenbanRow;
    }

    public void setIdVenbanRow(long idVenbanRow) {
        this.idVenbanRow = idVenbanRow;
    }

    public ArrayList<RigaVenditaAbstract> getMovimentiAssociati() {
        return movimentiAssociati;
    }
}
