/*
 * Pairs a text with an int behaviour; the constructor accepts any int, not only the three
 * Behaviour constants.
 */
package it.brasabex.mobipos.models;

public class PiePagina {

    public static final short BehaviourTesto = 0;
    public static final short BehaviourQrCode = 1;
    public static final short BehaviourBarcode = 2;

    private final String pie;
    private final int behaviour;

    public PiePagina(String pie, int behaviour) {
        this.pie = pie;
        this.behaviour = behaviour;
    }

    public String getPie() {
        // Trims on every read; check isEmpty first, because a null pie makes this throw.
        return pie.trim();
    }

    public int getBehaviour() {
        return behaviour;
    }

    public boolean isEmpty() {
        return pie == null || pie.isEmpty();
    }
}
