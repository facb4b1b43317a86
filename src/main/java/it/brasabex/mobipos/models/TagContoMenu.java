package it.brasabex.mobipos.models;

/**
 * Tag of a channel button in the recall dialog: tipo 0 the operator's bills, 1 the shared bills of
 * this till, 2 the bills of another till.
 */
public class TagContoMenu {

    private final PuntoCassa puntoCassa;
    private final int tipo;

    public TagContoMenu(PuntoCassa puntoCassa, int tipo) {
        this.puntoCassa = puntoCassa;
        this.tipo = tipo;
    }

    public PuntoCassa getPuntoCassa() {
        return puntoCassa;
    }

    public int getTipo() {
        return tipo;
    }
}
