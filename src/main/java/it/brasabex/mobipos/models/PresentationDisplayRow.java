/*
 * Carries one sale line in the form the customer display reads it, built either from raw values or
 * copied from a RigaVenditaAbstract. Every field is set once in a constructor and is only read
 * afterwards.
 */
package it.brasabex.mobipos.models;


public class PresentationDisplayRow implements java.io.Serializable {

    private String descrizione;
    private String qtyToPrint;
    private double prezzoScontato;
    private double totale;
    private double prezzo;
    private double sconto;
    private int qty;
    private double totaleScontato;
    private String tipo;

    /**
     * The row as the customer display shows it: totale and totaleScontato are both the row's
     * total, which the display sets beside the undiscounted price times qty.
     */
    public PresentationDisplayRow(String descrizione, String tipo, double qty, double prezzo, double prezzoScontato, double sconto) {
        this.descrizione = descrizione;
        this.tipo = tipo;
        // Truncates toward zero, so a weighed 1.5 becomes 1; the exact amount survives only in
        // qtyToPrint and the totals.
        this.qty = (int) qty;
        // Same rule as RigaVenditaAbstract.getQtyToPrint: 2.0 prints as "2", and 0.75 prints as
        // "0,750" with the Italian decimal comma.
        this.qtyToPrint = qty == Math.rint(qty) ? String.valueOf((long) qty) : String.format(java.util.Locale.ITALY, "%.3f", qty);
        this.prezzo = prezzo;
        this.prezzoScontato = prezzoScontato;
        this.sconto = sconto;
        // Uses the unrounded qty, so 0.75 at 4.00 gives 3.0 even though the qty field holds 0.
        this.totale = prezzoScontato * qty;
        this.totaleScontato = this.totale;
    }

    public PresentationDisplayRow(RigaVenditaAbstract riga) {
        this.descrizione = riga.getDescrizioneProdotto();
        this.qtyToPrint = riga.getQtyToPrint();
        this.prezzoScontato = riga.getPrezzoScontato();
        this.totale = riga.getTotale();
        this.prezzo = riga.getPrezzo();
        this.sconto = riga.getSconto();
        this.qty = (int) riga.getQty();
        // Copies the row's total into both total fields, as the other constructor does.
        this.totaleScontato = riga.getTotale();
        this.tipo = riga.getTipo();
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getQtyToPrint() {
        return qtyToPrint;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public double getTotale() {
        return totale;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public double getSconto() {
        return sconto;
    }

    public int getQty() {
        return qty;
    }

    public double getTotaleScontato() {
        return totaleScontato;
    }

    public String getTipo() {
        return tipo;
    }
}
