/*
 * Describes tb_prezzi_varianti, which holds one importo per id_variante and id_listino pair, and
 * gathers the SQL and mapping helpers around it. createResyncContentValues copies a Gson resync
 * row into ContentValues. createQueryDeleteAll empties the table. Rows read through select() are
 * turned into org.json objects with capitalised keys by cursorToJson.
 */
package it.brasabex.mobipos.database.varianti;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.utilslibrary.DateController;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public interface VariantiPriceTable extends BaseColumns {

    String TABLE_NAME = "tb_prezzi_varianti"; //TABELLA

    String CL_ID_VARIANTE = "id_variante";
    String CL_ID_LISTINO = "id_listino";
    String CL_IMPORTO = "importo";
    String CL_UPDATED = "updated";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_VARIANTE,
            CL_ID_LISTINO,
            CL_IMPORTO,
            CL_UPDATED
    };

    /**
     * _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite assigns a rowid when none is
     * supplied. updated falls back to CURRENT_TIMESTAMP only when an insert leaves it out.
     */
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} DOUBLE NOT NULL," +
                        "{5} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP);",
                TABLE_NAME,
                _ID,
                CL_ID_VARIANTE,
                CL_ID_LISTINO,
                CL_IMPORTO,
                CL_UPDATED
        );
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVR0010 ON " + TABLE_NAME + "(" + CL_ID_VARIANTE + ");",
                "CREATE INDEX INDVR011 ON " + TABLE_NAME + "(" + CL_ID_LISTINO + ");"
        };
    }

    /**
     * Each field is read with get(...).getAs...; a key missing from row gives null from Gson, so
     * the call throws and no partial row is returned. updated is always overwritten with the
     * internToday value instead of being left to the column default.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject row) throws Exception {
        cv.put(CL_ID_VARIANTE, row.get("id_variante").getAsInt());
        cv.put(CL_ID_LISTINO, row.get("id_listino").getAsInt());
        cv.put(CL_IMPORTO, row.get("importo").getAsDouble());
        cv.put(CL_UPDATED, DateController.internToday());
    }

    static String createQueryDeleteAll() {
        // Only rows whose _id is greater than zero match; a row stored with _id zero or negative
        // is kept.
        return "DELETE FROM " + TABLE_NAME + " WHERE " + TABLE_NAME + "." + _ID + " > 0";
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * The cursor must sit on a row that has all five columns; getColumnIndexOrThrow throws
     * IllegalArgumentException for any that is absent. _id comes out as Id and the other columns
     * as IdVariante, IdListino, Importo and Updated.
     */
    static JSONObject cursorToJson(Cursor cursor) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("Id", cursor.getInt(cursor.getColumnIndexOrThrow(_ID)));
        obj.put("IdVariante", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_VARIANTE)));
        obj.put("IdListino", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_LISTINO)));
        obj.put("Importo", cursor.getDouble(cursor.getColumnIndexOrThrow(CL_IMPORTO)));
        obj.put("Updated", cursor.getString(cursor.getColumnIndexOrThrow(CL_UPDATED)));

        return obj;
    }

}
