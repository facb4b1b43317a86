package it.brasabex.mobipos.models.products.menu;

import java.util.ArrayList;

/**
 * A composed menu being edited: its quantity, base price, the menu, the turn, the products
 * available in its sections (menuItems) and those chosen (adapterMenu).
 */
public class ItemListaMenuComposizione {

    private double qty;
    private final double prezzo;
    private final MenuAbstract menu;
    private final int nTurno;
    private ArrayList<SezioneProdotto> menuItems;
    private final ArrayList<SezioneProdotto> adapterMenu = new ArrayList<>();

    public ItemListaMenuComposizione(double qty, double prezzo, MenuAbstract menu, int nTurno) {
        this.qty = qty;
        this.prezzo = prezzo;
        this.menu = menu;
        this.nTurno = nTurno;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public MenuAbstract getMenu() {
        return menu;
    }

    public ArrayList<SezioneProdotto> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(ArrayList<SezioneProdotto> menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * The products already chosen for an existing menu row are the ones read with it.
     */
    public void popolaAdapterMenu() {
        adapterMenu.clear();
        if (menuItems != null)
            adapterMenu.addAll(menuItems);
    }

    public ArrayList<SezioneProdotto> getAdapterMenu() {
        return adapterMenu;
    }

    /**
     * The chosen products, each written as a row under the menu row.
     */
    public ArrayList<SezioneProdotto> getAdapterMenuMov() {
        return adapterMenu;
    }

    /**
     * The menu row takes the earliest turn of its products, or its own when it has none.
     */
    public int checkTurno() {
        int turno = Integer.MAX_VALUE;
        for (SezioneProdotto sp : adapterMenu)
            turno = Math.min(turno, sp.getnTurno());
        return turno == Integer.MAX_VALUE ? nTurno : turno;
    }

    /**
     * Price of one menu: the base price plus the section prices times their quantity.
     */
    public double getTotaleMenuQty1() {
        double totale = prezzo;
        for (SezioneProdotto sp : adapterMenu)
            totale += sp.getPrezzo() * sp.getQty();
        return totale;
    }

    public double getTotaleMenuQty() {
        return getTotaleMenuQty1() * qty;
    }
}
