package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The menus (menu.json), one a product sold as a menu, id the product's: its type (0 exploded
 * into its products, 1 to 3 composed section by section, 4 a mix of products) and whether a
 * section's product may be taken more than once (multimax).
 */
public interface MenuTable extends TableScripts {

    String TABLE_NAME = "tb_menu"; //TABELLA

    String CL_TIPO_MENU = "tipo_menu";
    String CL_MULTIMAX = "multimax";

    String[][] COLUMNS = {{CL_TIPO_MENU, "INTEGER"}, {CL_MULTIMAX, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and tipo_menu.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_TIPO_MENU);
    }
}
