package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * The product categories of the summary tickets (categorie_merceologiche.json).
 */
public interface CategorieMerceologicheTable extends TableScripts {

    String TABLE_NAME = "tb_categorie_merceologiche"; //TABELLA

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
