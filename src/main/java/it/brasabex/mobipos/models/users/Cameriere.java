package it.brasabex.mobipos.models.users;

/**
 * L'operatore di sala (il cameriere), che le comande distinguono dal cassiere.
 */
public class Cameriere extends OperatoreAbstract {
    public Cameriere(int id, String nominativo) {
        super(id, nominativo);
    }
}
