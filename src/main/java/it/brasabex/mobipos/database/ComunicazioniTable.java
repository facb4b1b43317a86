package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.Comunicazione;

/**
 * Messages for the cashiers (comunicazioni.json): for one cashier (id_cassiere) or, with
 * id_cassiere 0, for all of them.
 */
public interface ComunicazioniTable extends TableScripts {

    String TABLE_NAME = "tb_comunicazioni"; //TABELLA

    String CL_ID_CASSIERE = "id_cassiere";
    String CL_TITOLO = "titolo";
    String CL_MESSAGGIO = "messaggio";

    String[][] COLUMNS = {{CL_ID_CASSIERE, "INTEGER"}, {CL_TITOLO, "TEXT"}, {CL_MESSAGGIO, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and messaggio.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_MESSAGGIO);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Comunicazione cursor(Cursor c) {
        return new Comunicazione(c.getLong(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_TITOLO)),
                c.getString(c.getColumnIndexOrThrow(CL_MESSAGGIO)));
    }
}
