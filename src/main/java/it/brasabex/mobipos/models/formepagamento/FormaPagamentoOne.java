package it.brasabex.mobipos.models.formepagamento;


public class FormaPagamentoOne extends FormePagamentoAbstract {

    private java.util.ArrayList<FormaPagamentoTwo> formePagamentoSecondarie;
    private int id;
    private double taglioMinimo;
    private Double taglioMinimoIniziale;
    private int corrispettivoNonRiscosso;
    private boolean presentFormeSecondarie;
    private int uiIndex;

    /**
     * A main form of payment built by the payment screen (its fixed buttons) or from the meal
     * vouchers a terminal reports (taglioMinimo the voucher's value, qty how many).
     */
    /**
     * One of the till's own forms (cash, cards, cheques, credit), with no id of the sync file.
     */
    public FormaPagamentoOne(String descrizione, int codiceEcr, int resto, int tipo) {
        this(0, descrizione, codiceEcr, 0, resto, tipo, 0.0, null, 0, false, false, 0);
    }

    public FormaPagamentoOne(int id, String descrizione, int codiceEcr, int corrispettivoNonRiscosso, int resto, int tipo, double taglioMinimo,
                             java.util.ArrayList<FormaPagamentoTwo> formePagamentoSecondarie, int qty, boolean satispay, boolean escludiPe, int escludiCassettoAutomatico) {
        super(descrizione, codiceEcr, resto, tipo, qty, satispay, escludiPe, escludiCassettoAutomatico == 1);
        this.id = id;
        this.corrispettivoNonRiscosso = corrispettivoNonRiscosso;
        this.taglioMinimo = taglioMinimo;
        this.formePagamentoSecondarie = formePagamentoSecondarie;
        this.presentFormeSecondarie = formePagamentoSecondarie != null && !formePagamentoSecondarie.isEmpty();
    }

    public java.util.ArrayList<FormaPagamentoTwo> getFormePagamentoSecondarie() {
        return formePagamentoSecondarie;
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

    public boolean isPresentFormeSecondarie() {
        return presentFormeSecondarie;
    }

    public void setUiIndex(int uiIndex) {
        this.uiIndex = uiIndex;
    }
}
