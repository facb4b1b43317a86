package it.brasabex.mobipos.models.products.menu;

/**
 * Guided composed menu (types 1 to 3): one product to choose in each section. With multimax a
 * section's product may be taken more than once, and the quantity chosen is the row's quantity.
 */
public class MenuComposizioneGuidata extends MenuAbstract {

    private final boolean multimax;

    public MenuComposizioneGuidata(long idProdotto, int tipoMenu, boolean multimax) {
        super(idProdotto, tipoMenu);
        this.multimax = multimax;
    }

    public boolean isMultimax() {
        return multimax;
    }
}
