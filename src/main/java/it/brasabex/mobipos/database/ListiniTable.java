/*
 * Moves tb_listini rows between server JSON, SQLite and the Listino model. The resync path fills
 * ContentValues from a Gson object keyed by the server's field names.
 * createQueryDeleteWhereIdNotIn then removes local rows whose ids the server did not send. cursor
 * reads a row back as a Listino, and cursorJs reads it as a small org.json object.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.Listino;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface ListiniTable extends BaseColumns {
    String TABLE_NAME = "tb_listini";
    String CL_DESCRIZIONE = "descrizione";
    String CL_SCONTO1 = "sconto1";
    String CL_SCONTO2 = "sconto2";
    String CL_SCONTO3 = "sconto3";
    String CL_SCONTO4 = "sconto4";
    String CL_IVATO = "ivato";
    String CL_DECIMALI = "decimali";
    String CL_ID_VALUTA = "id_valuta";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_SCONTO1,
            CL_SCONTO2,
            CL_SCONTO3,
            CL_SCONTO4,
            CL_IVATO,
            CL_DECIMALI,
            CL_ID_VALUTA
    };

    static String createTableScript() {
        // _id is a plain INTEGER PRIMARY KEY with no AUTOINCREMENT, because
        // createResyncContentValues copies its value from the server's id. sconto1 to sconto4 are
        // DOUBLE, and ivato, decimali and id_valuta are INTEGER.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} TEXT NOT NULL,{3} DOUBLE NOT NULL,{4} DOUBLE NOT NULL,{5} DOUBLE NOT NULL,{6} DOUBLE NOT NULL,{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL,{9} INTEGER NOT NULL);", TABLE_NAME, _ID, CL_DESCRIZIONE, CL_SCONTO1, CL_SCONTO2,
                CL_SCONTO3, CL_SCONTO4, CL_IVATO, CL_DECIMALI, CL_ID_VALUTA);
    }

    static void createResyncContentValues(ContentValues cv, JsonObject jsnob) throws Exception {
        // Gson's get returns null for a missing key, so an absent field ends in a
        // NullPointerException, and getAsDouble or getAsShort throw on values of the wrong kind.
        // In either case cv may already hold the fields put before the failure.
        cv.put(_ID, jsnob.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, jsnob.get("descrizione").getAsString());
        cv.put(CL_SCONTO1, jsnob.get("sconto1").getAsDouble());
        cv.put(CL_SCONTO2, jsnob.get("sconto2").getAsDouble());
        cv.put(CL_SCONTO3, jsnob.get("sconto3").getAsDouble());
        cv.put(CL_SCONTO4, jsnob.get("sconto4").getAsDouble());
        cv.put(CL_IVATO, jsnob.get("ivato").getAsShort());
        cv.put(CL_DECIMALI, jsnob.get("decimali").getAsShort());
        cv.put(CL_ID_VALUTA, jsnob.get("id_valuta").getAsInt());
    }

    static String createQueryDeleteWhereIdNotIn(JSONArray arrayId) {
        // The ids joined from arrayId go straight into the NOT IN list, so every local row whose
        // id the array lacks is deleted and only the sent ids remain.
        return "delete from tb_listini where " + _ID + " not in ("
                + Utils.JSONArrayToJoinString(arrayId)
                + ")";
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Listino cursor(Cursor c) {
        // Constructor arguments follow the column order; ivato and decimali come back as int.
        return new Listino(
                c.getInt(c.getColumnIndexOrThrow(_ID)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO1)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO2)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO3)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO4)),
                c.getInt(c.getColumnIndexOrThrow(CL_IVATO)),
                c.getInt(c.getColumnIndexOrThrow(CL_DECIMALI)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_VALUTA))
        );
    }

    static JSONObject cursorJs(Cursor c) throws JSONException {
        JSONObject listino = new JSONObject();
        listino.put("Id", c.getInt(c.getColumnIndexOrThrow(ListiniTable._ID)));
        listino.put("Descrizione", c.getString(c.getColumnIndexOrThrow(ListiniTable.CL_DESCRIZIONE)));
        // decimali is an INTEGER column but is read with getString, so the JSON carries it as
        // text, for example "2" rather than 2. The keys are capitalised, unlike the column names.
        listino.put("Decimali", c.getString(c.getColumnIndexOrThrow(ListiniTable.CL_DECIMALI)));
        return listino;
    }


    static String[] createIndex() {
        // INDLI001 and INDLI002 share their prefix with INDLI006 and INDLI007 on
        // tb_pianificazione_listini, so new index numbers must stay unique across both tables.
        return new String[]{
                "CREATE INDEX INDLI001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDLI002 ON " + TABLE_NAME + "(" + CL_ID_VALUTA + ");"
        };
    }
}
