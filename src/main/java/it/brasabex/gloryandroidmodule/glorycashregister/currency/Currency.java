package it.brasabex.gloryandroidmodule.glorycashregister.currency;

/**
 * An amount paid outside the drawer, in cents, reported with a manual deposit update.
 */
public class Currency {

    public enum TypeCurrency {
        COIN, NOTE, CREDICARD, OTHER
    }

    private final int value;
    private final int piece;
    private final TypeCurrency type;

    public Currency(int value, int piece, TypeCurrency type) {
        this.value = value;
        this.piece = piece;
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public int getPiece() {
        return piece;
    }

    public TypeCurrency getType() {
        return type;
    }
}
