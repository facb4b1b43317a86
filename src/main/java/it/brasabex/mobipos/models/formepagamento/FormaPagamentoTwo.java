package it.brasabex.mobipos.models.formepagamento;


public class FormaPagamentoTwo extends FormePagamentoAbstract {

    private int idFormaPagamentoPrimaria;
    private String formaPagamentoPrimaria;
    private int id;
    private double taglioMinimo;
    private Double taglioMinimoIniziale;
    private int corrispettivoNonRiscosso;
    private int uiIndex;

    /**
     * A secondary form of payment, under the main form idFormaPagamentoPrimaria (its description
     * formaPagamentoPrimaria).
     */
    public FormaPagamentoTwo(int id, int idFormaPagamentoPrimaria, String formaPagamentoPrimaria, String descrizione, int codiceEcr, int corrispettivoNonRiscosso,
                             int resto, int tipo, double taglioMinimo, boolean satispay, boolean escludiPe, boolean escludiCassettoAutomatico) {
        super(descrizione, codiceEcr, resto, tipo, 0, satispay, escludiPe, escludiCassettoAutomatico);
        this.id = id;
        this.idFormaPagamentoPrimaria = idFormaPagamentoPrimaria;
        this.formaPagamentoPrimaria = formaPagamentoPrimaria;
        this.corrispettivoNonRiscosso = corrispettivoNonRiscosso;
        this.taglioMinimo = taglioMinimo;
    }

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
