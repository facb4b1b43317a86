package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * The units of measure of the products (uom.json): the code shown beside a price (PZ, KG).
 */
public interface UomTable extends TableScripts {

    String TABLE_NAME = "tb_uom"; //TABELLA

    String CL_CODICE = "codice";
    String CL_DESCRIZIONE = "descrizione";

    String[][] COLUMNS = {{CL_CODICE, "TEXT"}, {CL_DESCRIZIONE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and codice.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_CODICE);
    }
}
