package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The sections of the composed menus (menu_sezioni.json): starter, main course ..., in their
 * order.
 */
public interface MenuSezioniTable extends TableScripts {

    String TABLE_NAME = "tb_menu_sezioni"; //TABELLA

    String CL_ID_MENU = "id_menu";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ORDINAMENTO = "ordinamento";

    String[][] COLUMNS = {{CL_ID_MENU, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_ORDINAMENTO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and id_menu.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_MENU);
    }
}
