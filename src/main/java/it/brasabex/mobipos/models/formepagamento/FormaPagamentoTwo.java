package it.brasabex.mobipos.models.formepagamento;


public class FormaPagamentoTwo extends FormePagamentoAbstract {

    private int idFormaPagamentoPrimaria;
    private String formaPagamentoPrimaria;
    private int id;
    private double taglioMinimo;
    private String corrispettivoNonRiscosso;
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

    public void setTaglioMinimo(double taglioMinimo) {
        this.taglioMinimo = taglioMinimo;
    }

    public String getCorrispettivoNonRiscosso() {
        return corrispettivoNonRiscosso;
    }

    public void setUiIndex(int uiIndex) {
        this.uiIndex = uiIndex;
    }
}
