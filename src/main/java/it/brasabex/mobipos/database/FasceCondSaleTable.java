package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * The daily time bands (hours HH:mm) in which a till shares its rooms with the other tills
 * (fasce_condivisione_sale.json).
 */
public interface FasceCondSaleTable extends TableScripts {

    String TABLE_NAME = "tb_fasce_cond_sale"; //TABELLA

    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_ORA_INIZIO = "ora_inizio";
    String CL_ORA_FINE = "ora_fine";

    String[][] COLUMNS = {{CL_ID_PUNTO_CASSA, "INTEGER"}, {CL_ORA_INIZIO, "TEXT"}, {CL_ORA_FINE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PUNTO_CASSA, CL_ORA_INIZIO, CL_ORA_FINE);
    }
}
