package it.brasabex.mobipos.models.formepagamento;


public class FormaPagamentoOne extends FormePagamentoAbstract {

    private double formePagamentoSecondarie;
    private int id;
    private double taglioMinimo;
    private String corrispettivoNonRiscosso;
    private boolean presentFormeSecondarie;
    private int uiIndex;

    public double getFormePagamentoSecondarie() {
        return formePagamentoSecondarie;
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

    public boolean isPresentFormeSecondarie() {
        return presentFormeSecondarie;
    }

    public void setUiIndex(int uiIndex) {
        this.uiIndex = uiIndex;
    }
}
