/*
 * One payment-method line of the financial report. It holds whether the method is primary, its
 * amount, its name, a one-level flag, the receipt count and the unpaid amount, all fixed at
 * construction.
 */
package it.brasabex.mobipos.models.rapportofinanziario;


public class ItemRFFormePagamento implements java.io.Serializable {

    private boolean primaria;
    private float valore;
    private String tipoPagamento;
    private boolean oneLevelPayment;
    private int numScontrini;
    /**
     * A double, unlike the float amount in valore, so the two are kept at different precision.
     */
    private double corrispettivoNonPagato;

    public ItemRFFormePagamento(boolean primaria, float valore, String tipoPagamento, boolean oneLevelPayment, int numScontrini, double corrispettivoNonPagato) {
        this.primaria = primaria;
        this.valore = valore;
        this.tipoPagamento = tipoPagamento;
        this.oneLevelPayment = oneLevelPayment;
        this.numScontrini = numScontrini;
        this.corrispettivoNonPagato = corrispettivoNonPagato;
    }

    public boolean isPrimaria() {
        return primaria;
    }

    public float getValore() {
        return valore;
    }

    public boolean isOneLevelPayment() {
        return oneLevelPayment;
    }

    public int getNumScontrini() {
        return numScontrini;
    }

    public double getCorrispettivoNonPagato() {
        return corrispettivoNonPagato;
    }

    /** The same, cut to the given width for a printed line. */
    public String getTipoPagamento(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getTipoPagamento(), lunghezza);
    }

    /**
     * This untruncated getter is also what the width-limited variant reads.
     */
    public String getTipoPagamento() {
        return tipoPagamento;
    }
}
