package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * The shop's discount buttons (negozi_sconti.json): a label, the discount and its kind (0 a
 * percentage, 1 an amount).
 */
public interface NegoziScontiTable extends TableScripts {

    String TABLE_NAME = "tb_negozi_sconti"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_SCONTO = "sconto";
    String CL_TIPO_SCONTO = "tipo_sconto";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_SCONTO, "DOUBLE"}, {CL_TIPO_SCONTO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and sconto.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_SCONTO);
    }
}
