package it.brasabex.mobipos.models.products.menu;

import android.content.Context;

import java.util.List;

import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.models.products.Prodotto;

/**
 * Exploded menu (type 0): selling it writes the menu row and, under it at price 0, each of the
 * products it is made of.
 */
public class MenuEsplosioneComposizione extends MenuAbstract {

    public MenuEsplosioneComposizione(long idProdotto) {
        super(idProdotto, 0);
    }

    public List<Prodotto> getMenuProdotti(Context context) {
        return DBHandler.getInstance(context).getProdottiMenuEsplosione(getIdProdotto());
    }
}
