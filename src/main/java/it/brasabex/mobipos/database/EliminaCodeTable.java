package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The queue displays of the shop (elimina_code.json), each with the preparation points whose
 * numbers it calls (preparazioni: the JSON array of the points, kept as text).
 */
public interface EliminaCodeTable extends TableScripts {

    String TABLE_NAME = "tb_elimina_code"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_IP = "ip";
    String CL_PORT = "port";
    String CL_PREPARAZIONI = "preparazioni";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_IP, "TEXT"}, {CL_PORT, "INTEGER"}};

    static String createTableScript() {
        return "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CL_DESCRIZIONE + " TEXT DEFAULT '',"
                + CL_IP + " TEXT DEFAULT ''," + CL_PORT + " INTEGER NOT NULL DEFAULT 0," + CL_PREPARAZIONI + " TEXT DEFAULT '[]');";
    }

    /**
     * The item must contain id.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id");
        JsonElement preparazioni = item.get(CL_PREPARAZIONI);
        cv.put(CL_PREPARAZIONI, preparazioni == null || preparazioni.isJsonNull() ? "[]" : preparazioni.isJsonArray() ? preparazioni.toString() : preparazioni.getAsString());
    }
}
