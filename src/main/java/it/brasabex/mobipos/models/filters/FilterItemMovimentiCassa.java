/*
 * Mutable holder for receipt-search criteria: barcode, receipt number, fidelity card, date and a
 * numeric receipt type. getTipo turns the numeric type into the short code used for lookups, and
 * the other accessors only get and set fields.
 */
package it.brasabex.mobipos.models.filters;

public class FilterItemMovimentiCassa {
    private String barcodeScontrino;
    private String numeroScontrino;
    private String fidelityCard;
    private int tipoScontrino;
    private String dataScontrino;

    /**
     * The parameter order differs from the field order because dataScontrino comes before
     * tipoScontrino here, so swapping the arguments does not compile only because their types
     * differ.
     */
    public FilterItemMovimentiCassa(String barcodeScontrino, String numeroScontrino, String fidelityCard, String dataScontrino, int tipoScontrino) {
        this.barcodeScontrino = barcodeScontrino;
        this.numeroScontrino = numeroScontrino;
        this.fidelityCard = fidelityCard;
        this.tipoScontrino = tipoScontrino;
        this.dataScontrino = dataScontrino;
    }

    public String getBarcodeScontrino() {
        return barcodeScontrino;
    }

    public void setBarcodeScontrino(String barcodeScontrino) {
        this.barcodeScontrino = barcodeScontrino;
    }

    public String getNumeroScontrino() {
        return numeroScontrino;
    }

    public void setNumeroScontrino(String numeroScontrino) {
        this.numeroScontrino = numeroScontrino;
    }

    public String getFidelityCard() {
        return fidelityCard;
    }

    public void setFidelityCard(String fidelityCard) {
        this.fidelityCard = fidelityCard;
    }

    public String getDataScontrino() {
        return dataScontrino;
    }

    public void setDataScontrino(String dataScontrino) {
        this.dataScontrino = dataScontrino;
    }

    public int getTipoScontrino() {
        return tipoScontrino;
    }

    public void setTipoScontrino(int tipoScontrino) {
        this.tipoScontrino = tipoScontrino;
    }

    /**
     * Maps 1 to "SC", 2 to "PR" and 3 to "CR"; any other value, including 0 or a negative number,
     * yields "" rather than an error.
     */
    public String getTipo() {
        switch (getTipoScontrino()) {
            case 1:
                return "SC";
            case 2:
                return "PR";
            case 3:
                return "CR";
            default:
                return "";
        }
    }
}
