package it.brasabex.mobipos.models;

/**
 * Tag of a bill button in the recall dialog: the till that holds the bill and the bill itself.
 */
public class ItemTagConto {

    private final int selectedPuntoCassa;
    private final ContiPuntoVendita selectedConto;

    public ItemTagConto(int selectedPuntoCassa, ContiPuntoVendita selectedConto) {
        this.selectedPuntoCassa = selectedPuntoCassa;
        this.selectedConto = selectedConto;
    }

    public int getSelectedPuntoCassa() {
        return selectedPuntoCassa;
    }

    public ContiPuntoVendita getSelectedConto() {
        return selectedConto;
    }
}
