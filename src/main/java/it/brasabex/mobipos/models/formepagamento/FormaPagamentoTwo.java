package it.brasabex.mobipos.models.formepagamento;


public class FormaPagamentoTwo extends FormePagamentoAbstract {

    private int idFormaPagamentoPrimaria;
    private String formaPagamentoPrimaria;
    private int id;
    private double taglioMinimo;
    private Double taglioMinimoIniziale;
    private int corrispettivoNonRiscosso;
    private int uiIndex;

    public int getIdFormaPagamentoPrimaria() {
        return idFormaPagamentoPrimaria;
    }

    public String getFormaPagamentoPrimaria() {
        return formaPagamentoPrimaria;
    }

    public int getId() {
        return id;
    }

    public double getTaglioMinimo() {
        return taglioMinimo;
    }

    /** The payment screen writes here the value of one voucher it has worked out for this sale. */
    public void setTaglioMinimo(double taglioMinimo) {
        if (taglioMinimoIniziale == null)
            taglioMinimoIniziale = this.taglioMinimo;
        this.taglioMinimo = taglioMinimo;
    }

    /** Back to the value the form was loaded with, once the payments are cancelled. */
    public void resetTaglioMinimo() {
        if (taglioMinimoIniziale != null)
            taglioMinimo = taglioMinimoIniziale;
        taglioMinimoIniziale = null;
    }

    public int getCorrispettivoNonRiscosso() {
        return corrispettivoNonRiscosso;
    }

    public void setUiIndex(int uiIndex) {
        this.uiIndex = uiIndex;
    }
}
