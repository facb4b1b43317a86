package it.brasabex.mobipos.database.tavoli;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The take-away time slots (fasce_asporto.json): from ora_inizio to ora_fine (HH:mm), at most qty
 * pieces of kitchen-made products (0 no limit).
 */
public interface FasceAsportoTable extends TableScripts {

    String TABLE_NAME = "tb_fasce_asporto"; //TABELLA

    String CL_ORA_INIZIO = "ora_inizio";
    String CL_ORA_FINE = "ora_fine";
    String CL_QTY = "qty";

    String[][] COLUMNS = {{CL_ORA_INIZIO, "TEXT"}, {CL_ORA_FINE, "TEXT"}, {CL_QTY, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, ora_inizio and ora_fine.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ORA_INIZIO, CL_ORA_FINE);
    }
}
