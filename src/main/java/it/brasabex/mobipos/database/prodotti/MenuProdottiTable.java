package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The products of the menus (menu_prodotti.json): of a menu's section (id_sezione, 0 for the
 * menus without sections), the price they add to the menu, and whether they are an extra that
 * may be added beside the chosen product.
 */
public interface MenuProdottiTable extends TableScripts {

    String TABLE_NAME = "tb_menu_prodotti"; //TABELLA

    String CL_ID_MENU = "id_menu";
    String CL_ID_SEZIONE = "id_sezione";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_PREZZO = "prezzo";
    String CL_EXTRA = "extra";

    String[][] COLUMNS = {{CL_ID_MENU, "INTEGER"}, {CL_ID_SEZIONE, "INTEGER"}, {CL_ID_PRODOTTO, "INTEGER"}, {CL_PREZZO, "DOUBLE"}, {CL_EXTRA, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_menu and id_prodotto.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_MENU, CL_ID_PRODOTTO);
    }
}
