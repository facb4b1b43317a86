package it.brasabex.mobipos.models.products.menu;


public abstract class MenuAbstract implements java.io.Serializable {

    private int tipoMenu;

    public int getTipoMenu() {
        return tipoMenu;
    }
}
