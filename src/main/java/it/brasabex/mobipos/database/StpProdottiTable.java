package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * Which order-ticket printer prints which product (stp_prodotti.json).
 */
public interface StpProdottiTable extends TableScripts {

    String TABLE_NAME = "tb_stp_prodotti"; //TABELLA

    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_STP = "id_stp";

    String[][] COLUMNS = {{CL_ID_PRODOTTO, "INTEGER"}, {CL_ID_STP, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_prodotto and id_stp.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PRODOTTO, CL_ID_STP);
    }
}
