/*
 * Stores the reasons for a waste and maps them to ScartoCausale objects: resync writes each sync
 * item, and select with cursor reads the rows back.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.magazzino.ScartoCausale;

/**
 * The reasons of a waste (scarto_causali.json).
 */
public interface ScartoCausaliTable extends TableScripts {

    String TABLE_NAME = "tb_scarto_causali"; //TABELLA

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

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * The query must keep both _id and descrizione, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    static ScartoCausale cursor(Cursor c) {
        return new ScartoCausale(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)));
    }
}
