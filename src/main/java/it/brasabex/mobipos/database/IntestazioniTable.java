package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.Intestazione;

/**
 * Headers and footers of the printed documents (intestazioni.json): one row a till and kind of
 * document (tipo, as the printers ask for it).
 */
public interface IntestazioniTable extends TableScripts {

    String TABLE_NAME = "tb_intestazioni"; //TABELLA

    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_TIPO = "tipo";

    String[] RIGHE = {"row1", "row2", "row3", "row4", "row5", "inte1", "inte2", "pie1", "pie2", "pie3", "pie4", "pie5"};

    String[][] COLUMNS = {{CL_ID_PUNTO_CASSA, "INTEGER"}, {CL_TIPO, "INTEGER"}, {"row1", "TEXT"}, {"row2", "TEXT"}, {"row3", "TEXT"},
            {"row4", "TEXT"}, {"row5", "TEXT"}, {"inte1", "TEXT"}, {"inte2", "TEXT"}, {"pie1", "TEXT"}, {"pie2", "TEXT"}, {"pie3", "TEXT"},
            {"pie4", "TEXT"}, {"pie5", "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_punto_cassa and tipo; a row left out is empty.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PUNTO_CASSA, CL_TIPO);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Intestazione cursor(Cursor c) {
        String[] r = new String[RIGHE.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = c.getString(c.getColumnIndexOrThrow(RIGHE[i]));
            r[i] = r[i] == null ? "" : r[i];
        }
        return new Intestazione(r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[8], r[9], r[10], r[11]);
    }
}
