/*
 * Holds an order's id, state code and two printed flags. The constructor takes the flags as ints
 * where only 1 means true, so 0 or 2 both give false. isPrintedComanda turns its flag back into 1
 * or 0, while isPrinted returns a boolean.
 */
package it.brasabex.mobipos.models.estore;

public class Ordine{

    protected long id;
    protected int stato;
    protected boolean printed;
    protected boolean printedComanda;

    public Ordine(long id, int stato,int printed, int printedComanda) {
        this.id = id;
        this.stato = stato;
        this.printed = printed == 1;
        this.printedComanda = printedComanda == 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int isPrintedComanda() {
        return printedComanda ? 1 : 0;
    }

    public boolean isPrinted() {
        return printed;
    }

    public String getDisplayId() {
        return String.valueOf(id);
    }

    public int getStato() {
        return stato;
    }
}
