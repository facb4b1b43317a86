/*
 * Serializable holder of a single double amount, set only by the constructor and exposed
 * read-only.
 */
package it.brasabex.mobipos.models.cards.payment;


public class ItemStoricoPayedCard implements java.io.Serializable {

    private double importo;

    public ItemStoricoPayedCard(double importo) {
        this.importo = importo;
    }

    public double getImporto() {
        return importo;
    }
}
