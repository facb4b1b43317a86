package it.brasabex.mobipos.models.products.menu;


public abstract class MenuAbstract implements java.io.Serializable {

    private long idProdotto;
    private int tipoMenu;

    protected MenuAbstract(long idProdotto, int tipoMenu) {
        this.idProdotto = idProdotto;
        this.tipoMenu = tipoMenu;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public int getTipoMenu() {
        return tipoMenu;
    }

    /**
     * The kind of a product as the channel product lists show it: a menu, a product that is part
     * of a menu, or nothing for a plain product. The menu type only tells menus apart (0 menu,
     * other types a composed menu).
     */
    public static String getLiteralMenuType(boolean menu, int menuType, boolean prodottoMenu) {
        if (menu)
            return menuType == 0 ? "Menu" : "Menu composto";
        return prodottoMenu ? "Prodotto menu" : "";
    }
}
