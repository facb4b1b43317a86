package it.brasabex.pagaamicolibrary.amicodenomination;

/**
 * Pieces of a denomination to pay out, with the stacker (0-5) that holds it for banknotes.
 */
public class AmicoDenomination {
    private final IAmicoDenomination denomination;
    private final int piece;
    private final int stacker;

    public AmicoDenomination(IAmicoDenomination denomination, int piece, int stacker) {
        this.denomination = denomination;
        this.piece = piece;
        this.stacker = stacker;
    }

    /**
     * Value in euro cents.
     */
    public int getValue() {
        return denomination.getValue();
    }

    public int getPiece() {
        return piece;
    }

    public int getStacker() {
        return stacker;
    }
}
