package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The price of a product in a price list (prezzi.json).
 */
public interface PrezziTable extends TableScripts {

    String TABLE_NAME = "tb_prezzi"; //TABELLA

    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_LISTINO = "id_listino";
    String CL_PREZZO = "prezzo";

    String[][] COLUMNS = {{CL_ID_PRODOTTO, "INTEGER"}, {CL_ID_LISTINO, "INTEGER"}, {CL_PREZZO, "DOUBLE"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static String[] createIndex() {
        return new String[]{"CREATE INDEX INDPR001 ON " + TABLE_NAME + "(" + CL_ID_PRODOTTO + "," + CL_ID_LISTINO + ");"};
    }

    /**
     * The item must contain id, id_prodotto, id_listino and prezzo.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PRODOTTO, CL_ID_LISTINO, CL_PREZZO);
    }
}
