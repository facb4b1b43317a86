/*
 * Models a priced variant extra. The amount can change through its setter, while the custom flag
 * is fixed when the object is built.
 */
package it.brasabex.mobipos.models.extra;

public class Variante extends ExtraAbstract {

    private double importo;
    private final boolean isPersonalizzata;

    /**
     * Builds an unsaved variant with id 0.
     */
    public Variante(String descrizione, double importo, int personalizzata) {
        this(0, descrizione, importo, personalizzata);
    }

    public Variante(long id, String desc, double importo, int personalizzata) {
        super(id, desc);
        this.importo = importo;
        // Only the value 1 marks the variant as custom; 0, 2 or any other value gives false.
        this.isPersonalizzata = personalizzata == 1;
    }

    public double getImporto() {
        return importo;
    }

    public void setImporto(double importo) {
        this.importo = importo;
    }

    public boolean isPersonalizzata() {
        return isPersonalizzata;
    }
}
