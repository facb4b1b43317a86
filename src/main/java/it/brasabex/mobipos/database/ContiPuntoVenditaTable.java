package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.ContiPuntoVendita;

/**
 * The numbered bills of the counter (conti.json); their lines are table lines with table and
 * room 0 and the bill's id as n_conto.
 */
public interface ContiPuntoVenditaTable extends TableScripts {

    String TABLE_NAME = "tb_conti_punto_vendita"; //TABELLA

    String CL_ID_CASSIERE = "id_cassiere";
    String CL_DESCRIZIONE = "descrizione";
    String CL_STAMPATO = "stampato";

    String[][] COLUMNS = {{CL_ID_CASSIERE, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_STAMPATO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and descrizione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_DESCRIZIONE);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static ContiPuntoVendita cursor(Cursor c) {
        return new ContiPuntoVendita(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getInt(c.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getInt(c.getColumnIndexOrThrow(CL_STAMPATO)) == 1);
    }
}
