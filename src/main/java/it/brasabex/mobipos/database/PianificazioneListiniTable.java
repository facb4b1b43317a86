/*
 * Stores in tb_pianificazione_listini which listino applies where, packing the platform markers
 * and room ids into one comma-separated text column. createResyncContentValues builds that text
 * from server JSON. cursor reads a row back as a PianificazioneListini, and createJson reads it as
 * a JSON object keyed by column names.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import it.brasabex.mobipos.models.PianificazioneListini;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

interface PianificazioneListiniTable extends BaseColumns {
    String TABLE_NAME = "tb_pianificazione_listini";
    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_LISTINO = "id_listino";
    String CL_ID_SALE = "id_sale";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_ID_LISTINO,
            CL_ID_SALE,
    };

    static String createTableScript() {
        // id_sale is TEXT because it holds a joined list such as "0,-1,5", not a single id.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} INTEGER NOT NULL,{4} TEXT NOT NULL);",
                TABLE_NAME, _ID, CL_DESCRIZIONE, CL_ID_LISTINO, CL_ID_SALE);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static PianificazioneListini cursor(Cursor c) {
        // Ids are read as long, and the raw id_sale string is passed to the model without being
        // split.
        return new PianificazioneListini(
                c.getLong(c.getColumnIndexOrThrow(_ID)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_LISTINO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getString(c.getColumnIndexOrThrow(CL_ID_SALE))
        );
    }

    static ContentValues createResyncContentValues(ContentValues cv, JSONObject jsnob) throws JSONException {
        cv.put(_ID, jsnob.getInt("id"));
        // A missing descrizione falls back to the literal PIANIFICAZIONE. A missing id, idListino,
        // applicazione or sale throws JSONException instead.
        cv.put(CL_DESCRIZIONE, jsnob.has("descrizione") ? jsnob.getString("descrizione") : "PIANIFICAZIONE");
        cv.put(CL_ID_LISTINO, jsnob.getInt("idListino"));
        JSONArray applicazione = jsnob.getJSONArray("applicazione");
        List<Integer> ids = new ArrayList<>();
        // platform "C" is stored as 0, platform "A" as -1, next to the room ids
        for (int i = 0; i < applicazione.length(); i++) {
            // equalsIgnoreCase also accepts lower-case codes. Any other platform adds nothing, and
            // duplicates are kept.
            if (applicazione.getJSONObject(i).getString("platform").equalsIgnoreCase("C")) {
                ids.add(0);
            } else if (applicazione.getJSONObject(i).getString("platform").equalsIgnoreCase("A")) {
                ids.add(-1);
            }
        }
        JSONArray sala = jsnob.getJSONArray("sale");
        for (int i = 0; i < sala.length(); i++) {
            // Room ids follow the platform markers, so applicazione [C, A] with sale 5 and 7 gives
            // "0,-1,5,7".
            ids.add(sala.getJSONObject(i).getInt("id_sala"));
        }
        cv.put(CL_ID_SALE, TextUtils.join(",", ids));
        // Returns the same cv that was passed in, now filled, so callers can use it inline.
        return cv;
    }

    static JSONObject createJson(Cursor cursor) throws JSONException {
        JSONObject object = new JSONObject();
        // Keys are the column names themselves, so the id appears under _id and the packed list
        // under id_sale as a string.
        object.put(_ID, cursor.getLong(cursor.getColumnIndexOrThrow(_ID)));
        object.put(CL_ID_LISTINO, cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_LISTINO)));
        object.put(CL_DESCRIZIONE, cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));
        object.put(CL_ID_SALE, cursor.getString(cursor.getColumnIndexOrThrow(CL_ID_SALE)));
        return object;
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDLI006 ON " + TABLE_NAME + "(" + CL_ID_LISTINO + ");",
                "CREATE INDEX INDLI007 ON " + TABLE_NAME + "(" + CL_ID_SALE + ");"
        };
    }
}
