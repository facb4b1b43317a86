/*
 * Holds the schema and helpers for tb_varianti, where each variant has a descrizione, a negativo
 * value, an importo and up to nine category ids. Resync input from Gson fills only the id, the
 * descrizione and the first category, leaving every other column to its default.
 * createQueryDeleteWhereIdNotIn removes variants whose id is absent from a received list. select()
 * and cursotoJson read rows back as org.json objects covering all thirteen columns, and
 * VariantiProdottiTable uses TABLE_NAME and _ID from here in its cleanup query.
 */
package it.brasabex.mobipos.database.varianti;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface VariantiTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_NEGATIVO = "negativo";
    String CL_IMPORTO = "importo";
    String CL_ID_CATEGORIA = "id_categoria";
    String CL_ID_CATEGORIA2 = "id_categoria2";
    String CL_ID_CATEGORIA3 = "id_categoria3";
    String CL_ID_CATEGORIA4 = "id_categoria4";
    String CL_ID_CATEGORIA5 = "id_categoria5";
    String CL_ID_CATEGORIA6 = "id_categoria6";
    String CL_ID_CATEGORIA7 = "id_categoria7";
    String CL_ID_CATEGORIA8 = "id_categoria8";
    String CL_ID_CATEGORIA9 = "id_categoria9";

    /**
     * The order here matches the argument order in createTableScript, from _ID at {1} to
     * CL_ID_CATEGORIA9 at {13}.
     */
    String[] COLUMNS = new String[]{
            _ID, //Da 1... a N
            CL_DESCRIZIONE,
            CL_NEGATIVO,
            CL_IMPORTO,
            CL_ID_CATEGORIA,
            CL_ID_CATEGORIA2,
            CL_ID_CATEGORIA3,
            CL_ID_CATEGORIA4,
            CL_ID_CATEGORIA5,
            CL_ID_CATEGORIA6,
            CL_ID_CATEGORIA7,
            CL_ID_CATEGORIA8,
            CL_ID_CATEGORIA9
    };

    /**
     * Every column after descrizione is NOT NULL DEFAULT 0. An insert that supplies only _id,
     * descrizione and id_categoria therefore succeeds, storing 0 in negativo, importo and
     * id_categoria2 to id_categoria9. The pattern has fourteen placeholders: {0} is the table name
     * and {1} to {13} are the columns in argument order.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL," +
                        "{3} INTEGER NOT NULL DEFAULT 0," +
                        "{4} INTEGER NOT NULL DEFAULT 0," +
                        "{5} INTEGER NOT NULL DEFAULT 0," +
                        "{6} INTEGER NOT NULL DEFAULT 0," +
                        "{7} INTEGER NOT NULL DEFAULT 0," +
                        "{8} INTEGER NOT NULL DEFAULT 0," +
                        "{9} INTEGER NOT NULL DEFAULT 0," +
                        "{10} INTEGER NOT NULL DEFAULT 0," +
                        "{11} INTEGER NOT NULL DEFAULT 0," +
                        "{12} INTEGER NOT NULL DEFAULT 0," +
                        "{13} INTEGER NOT NULL DEFAULT 0)",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_NEGATIVO,
                CL_IMPORTO,
                CL_ID_CATEGORIA,
                CL_ID_CATEGORIA2,
                CL_ID_CATEGORIA3,
                CL_ID_CATEGORIA4,
                CL_ID_CATEGORIA5,
                CL_ID_CATEGORIA6,
                CL_ID_CATEGORIA7,
                CL_ID_CATEGORIA8,
                CL_ID_CATEGORIA9
        );
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVR001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDVR002 ON " + TABLE_NAME + "(" + CL_ID_CATEGORIA + ");",
                "CREATE INDEX INDVR003 ON " + TABLE_NAME + "(" + CL_DESCRIZIONE + ");"
        };
    }

    /**
     * The incoming id is written straight into _id, so inserting the same row twice hits the
     * primary key; how that conflict ends depends on the insert call the caller uses. A key
     * missing from row makes its getAs call throw.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject row) throws Exception {
        cv.put(_ID, row.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, row.get("descrizione").getAsString());
        cv.put(CL_ID_CATEGORIA, row.get("id_categoria").getAsInt());
    }

    /**
     * The joined ids are placed directly between the parentheses of NOT IN, so the string must be
     * a comma separated list of values SQL can compare with _id. Every variant whose _id is
     * outside that list is deleted.
     */
    static String createQueryDeleteWhereIdNotIn(JSONArray params) {
        return "DELETE FROM " + TABLE_NAME + " WHERE " + _ID + " NOT IN (" + Utils.JSONArrayToJoinString(params) + ")";
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * All thirteen columns are read, so the cursor must come from a query selecting every column,
     * such as select(). The keys differ from the column names; for example, _id becomes IdVariante
     * and id_categoria2 becomes IdCategoria2.
     */
    static JSONObject cursotoJson(Cursor cursor) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("IdVariante", cursor.getInt(cursor.getColumnIndexOrThrow(_ID)));
        obj.put("Descrizione", cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));
        obj.put("Negativo", cursor.getInt(cursor.getColumnIndexOrThrow(CL_NEGATIVO)));
        obj.put("Importo", cursor.getDouble(cursor.getColumnIndexOrThrow(CL_IMPORTO)));
        obj.put("IdCategoria", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA)));
        obj.put("IdCategoria2", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA2)));
        obj.put("IdCategoria3", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA3)));
        obj.put("IdCategoria4", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA4)));
        obj.put("IdCategoria5", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA5)));
        obj.put("IdCategoria6", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA6)));
        obj.put("IdCategoria7", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA7)));
        obj.put("IdCategoria8", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA8)));
        obj.put("IdCategoria9", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA9)));

        return obj;
    }

}
