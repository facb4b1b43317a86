package it.brasabex.mobipos.epayments.argentea;

/**
 * Buoni pasto dematerializzati di uno stesso emittente (descrizione): numero di buoni e importo
 * totale.
 */
public class ArgenteaPayment {
    private int numOfTicket;
    private double importoTotale;
    private final String descrizione;

    public ArgenteaPayment(int numOfTicket, double importoTotale, String descrizione) {
        this.numOfTicket = numOfTicket;
        this.importoTotale = importoTotale;
        this.descrizione = descrizione;
    }

    /**
     * Aggiunge un buono dello stesso emittente.
     */
    public void addImporto(double importo) {
        this.numOfTicket++;
        this.importoTotale += importo;
    }

    public int getNumOfTicket() {
        return numOfTicket;
    }

    public double getImportoTotale() {
        return importoTotale;
    }

    public void setImportoTotale(double importoTotale) {
        this.importoTotale = importoTotale;
    }

    public String getDescrizione() {
        return descrizione;
    }
}
