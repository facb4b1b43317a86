package it.brasabex.mobipos.models.products.menu;

import java.util.ArrayList;

/**
 * Section of a composed menu (starter, main course, ...): its products to choose from and the
 * extra products that can be added to it.
 */
public class Sezione {

    private final long id;
    private final String descrizione;
    private final Integer ordinamento;
    private final ArrayList<SezioneProdotto> prodotti;
    private final ArrayList<SezioneProdotto> prodottiExtra;

    public Sezione(long id, String descrizione, Integer ordinamento) {
        this.id = id;
        this.descrizione = descrizione;
        this.ordinamento = ordinamento;
        this.prodotti = new ArrayList<>();
        this.prodottiExtra = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public Integer getOrdinamento() {
        return ordinamento;
    }

    /**
     * The products to choose from in this section.
     */
    public ArrayList<SezioneProdotto> getProdotti() {
        return prodotti;
    }

    /**
     * The products that may be added to this section beside the chosen one.
     */
    public ArrayList<SezioneProdotto> getProdottiExtra() {
        return prodottiExtra;
    }
}
