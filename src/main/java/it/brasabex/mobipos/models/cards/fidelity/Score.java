package it.brasabex.mobipos.models.cards.fidelity;

/**
 * Punti di una fidelity presi e usati in cassa e non ancora sincronizzati, con la data dell'ultimo movimento.
 */
public class Score {

    private final int puntiPresi;
    private final int puntiUsati;
    private final String data;

    public Score(int puntiPresi, int puntiUsati, String data) {
        this.puntiPresi = puntiPresi;
        this.puntiUsati = puntiUsati;
        this.data = data;
    }

    public int getPuntiPresi() {
        return puntiPresi;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    public String getData() {
        return data;
    }
}
