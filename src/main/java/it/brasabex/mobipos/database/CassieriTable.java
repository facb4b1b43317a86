package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.users.Cassiere;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema constants and row mapping for the cashiers table. The permissions are kept as the JSON
 * object the sync file carries, read back by Cassiere(JSONObject).
 */
public interface CassieriTable extends BaseColumns {

    String TABLE_NAME = "tb_cassieri";

    String CL_NOMINATIVO = "nominativo";
    String CL_PASSWORD = "password";
    String CL_PERMESSI = "permessi";
    String CL_LOGGED_IN = "logged_in";

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} TEXT NOT NULL,"
                        + "{5} INTEGER NOT NULL DEFAULT 0);", TABLE_NAME, _ID, CL_NOMINATIVO, CL_PASSWORD, CL_PERMESSI, CL_LOGGED_IN);
    }

    /**
     * The item must contain id, nominativo and password; every other key is a permission.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) throws Exception {
        cv.put(_ID, item.get("id").getAsInt());
        cv.put(CL_NOMINATIVO, item.get("nominativo").getAsString());
        cv.put(CL_PASSWORD, item.get("password").getAsString());
        cv.put(CL_PERMESSI, item.toString());
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Cassiere cursor(Cursor c) throws JSONException {
        return new Cassiere(new JSONObject(c.getString(c.getColumnIndexOrThrow(CL_PERMESSI))));
    }
}
