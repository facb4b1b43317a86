package it.brasabex.mobipos.models.formepagamento;


public abstract class FormePagamentoAbstract implements java.io.Serializable {

    private String codiceEcr;
    private String tipo;
    private boolean descrizione;
    private double resto;
    private int qty;
    private boolean escludiPe;
    private boolean satispay;
    private boolean escludiCassettoAutomatico;
    private String typeSatispay;

    public String getCodiceEcr() {
        return codiceEcr;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean getDescrizione() {
        return descrizione;
    }

    public double getResto() {
        return resto;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public int getQty() {
        return qty;
    }

    public boolean isEscludiPe() {
        return escludiPe;
    }

    public boolean isSatispay() {
        return satispay;
    }

    public boolean isEscludiCassettoAutomatico() {
        return escludiCassettoAutomatico;
    }

    public String getTypeSatispay() {
        return typeSatispay;
    }
}
