/*
 * Describes a product promotion: the offer kind, an amount for each of the two kinds, and whether
 * only loyalty customers get it. Values are fixed at construction, and both amounts are stored
 * whatever the kind.
 */
package it.brasabex.mobipos.models.products;


public class PromozioneProdotto implements java.io.Serializable {

    /**
     * OFFERTAEURO: scontoEuro is the offer price; OFFERTAPERCENTUALE: percentualeSconto comes off
     * the list price.
     */
    public enum TipoOfferta {OFFERTAEURO, OFFERTAPERCENTUALE}

    /**
     * When true, the promotion is limited to loyalty customers.
     */
    private boolean soloFidelizzati;
    private TipoOfferta tipoOfferta;
    private double scontoEuro;
    private double percentualeSconto;

    public PromozioneProdotto(boolean soloFidelizzati, TipoOfferta tipoOfferta, double scontoEuro, double percentualeSconto) {
        this.soloFidelizzati = soloFidelizzati;
        this.tipoOfferta = tipoOfferta;
        this.scontoEuro = scontoEuro;
        this.percentualeSconto = percentualeSconto;
    }

    public boolean isSoloFidelizzati() {
        return soloFidelizzati;
    }

    public TipoOfferta getTipoOfferta() {
        return tipoOfferta;
    }

    public double getScontoEuro() {
        return scontoEuro;
    }

    public double getPercentualeSconto() {
        return percentualeSconto;
    }
}
