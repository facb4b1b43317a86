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
}
