package it.brasabex.mobipos.models.epayment;

/**
 * Conferma di un buono pasto dematerializzato: importo in euro, emittente, tipo del buono e
 * codice della transazione, come li restituisce Argentea.
 */
public class ArgenteaBPAck {
    private final double importo;
    private final String issuerOfBuono;
    private final String tipoBuono;
    private final String codiceTransazione;

    public ArgenteaBPAck(double importo, String issuerOfBuono, String tipoBuono, String codiceTransazione) {
        this.importo = importo;
        this.issuerOfBuono = issuerOfBuono;
        this.tipoBuono = tipoBuono;
        this.codiceTransazione = codiceTransazione;
    }

    public double getImporto() {
        return importo;
    }

    public String getIssuerOfBuono() {
        return issuerOfBuono;
    }
}
