package it.brasabex.mobipos.models.products.menu;

/**
 * Fractioning of a variant's price: with confVariante 1 the price is scaled by
 * frazionato / frazionamento and rounded as confArrondamento says.
 */
public class ItemCfFrazVar {

    private final int confVariante;
    private final int frazionato;
    private final int frazionamento;
    private final int confArrondamento;

    public ItemCfFrazVar(int confVariante, int frazionato, int frazionamento, int confArrondamento) {
        this.confVariante = confVariante;
        this.frazionato = frazionato;
        this.frazionamento = frazionamento;
        this.confArrondamento = confArrondamento;
    }

    public int getConfVariante() {
        return confVariante;
    }

    public int getFrazionato() {
        return frazionato;
    }

    public int getFrazionamento() {
        return frazionamento;
    }

    public int getConfArrondamento() {
        return confArrondamento;
    }
}
