package it.brasabex.gloryandroidmodule.glorycashregister.denomination;

/**
 * Pieces of a denomination as the Glory drawer reports them, with their status and category.
 */
public class Denomination {
    private final IDenomination denomination;
    private final int piece;
    private final int status;
    private final String category;

    public Denomination(IDenomination denomination, int piece, int status, String category) {
        this.denomination = denomination;
        this.piece = piece;
        this.status = status;
        this.category = category;
    }

    public IDenomination getDenomination() {
        return denomination;
    }

    /**
     * Value in cents.
     */
    public int getValue() {
        return denomination.getValue();
    }

    public int getPiece() {
        return piece;
    }

    public int getStatus() {
        return status;
    }

    public String getCateogry() {
        return category;
    }
}
