package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * The kitchen comments a row can take (commenti.json).
 */
public interface CommentiTable extends TableScripts {

    String TABLE_NAME = "tb_commenti"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and descrizione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_DESCRIZIONE);
    }
}
