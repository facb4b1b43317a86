/*
 * Holds what every form of payment shares: description, ECR code, resto, tipo, quantity, the flags
 * satispay, escludiPe and escludiCassettoAutomatico, and how Satispay is collected. Subclasses
 * pass these values through the protected constructor and supply their own getId.
 */
package it.brasabex.mobipos.models.formepagamento;


public abstract class FormePagamentoAbstract implements java.io.Serializable {

    private int codiceEcr;
    private int tipo;
    private String descrizione;
    private int resto;
    private int qty;
    private boolean escludiPe;
    private boolean satispay;
    private boolean escludiCassettoAutomatico;
    /**
     * Starts as NONE, so a form whose setTypeSatispay is never called reports NONE.
     */
    private it.brasabex.mobipos.evalue.SatisPayType typeSatispay = it.brasabex.mobipos.evalue.SatisPayType.NONE;

    /**
     * Leaves every other field at its Java default: null description, zero numbers and false
     * flags.
     */
    protected FormePagamentoAbstract() {
    }

    protected FormePagamentoAbstract(String descrizione, int codiceEcr, int resto, int tipo, int qty, boolean satispay, boolean escludiPe, boolean escludiCassettoAutomatico) {
        this.descrizione = descrizione;
        this.codiceEcr = codiceEcr;
        this.resto = resto;
        this.tipo = tipo;
        this.qty = qty;
        this.satispay = satispay;
        this.escludiPe = escludiPe;
        this.escludiCassettoAutomatico = escludiCassettoAutomatico;
    }

    public int getCodiceEcr() {
        return codiceEcr;
    }

    public int getTipo() {
        return tipo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getResto() {
        return resto;
    }

    /**
     * qty and typeSatispay are the only fields here that can change after construction.
     */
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

    public it.brasabex.mobipos.evalue.SatisPayType getTypeSatispay() {
        return typeSatispay;
    }

    /** How a Satispay form is collected: the ordinal of SatisPayType, 0 (NONE) when not configured. */
    public void setTypeSatispay(int typeSatispay) {
        // The int indexes SatisPayType.values() directly, so a negative value, or one equal to or
        // above the number of constants, throws ArrayIndexOutOfBoundsException.
        this.typeSatispay = it.brasabex.mobipos.evalue.SatisPayType.values()[typeSatispay];
    }

    public abstract int getId();
}
