/*
 * Defines the SQLite table that links a fidelity profile to per-category point rules. Its helpers
 * build the table's DDL, fill a row from a JSON object, delete stale rows and map a cursor row
 * back to a ProfiloFidelityCategoryItem. The column constants supply the names in every statement
 * here, while the JSON keys are separate literals that do not always match them.
 */
package it.brasabex.mobipos.database.fidelity;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;

public interface FidelityProfiliItemsCategorieTable extends BaseColumns {
    String TABLE_NAME = "tb_fidelity_profili_items_categorie";
    String CL_PRENDI_PUNTI = "prendi_punti";
    String CL_SPENDI_EURO = "spendi_euro";
    String CL_ID_CATEGORIA = "id_categoria_merceologica";
    String CL_ID_PROFILO_FIDELITY = "id_profilo_fidelity";

    String[] COLUMNS = {
            _ID,
            CL_PRENDI_PUNTI,
            CL_SPENDI_EURO,
            CL_ID_CATEGORIA,
            CL_ID_PROFILO_FIDELITY
    };

    static String createTableScript(){
        // Placeholders {1} to {5} follow the argument order below. Only the profile id has no
        // default, so every insert must supply it.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL PRIMARY KEY," +
                        "{2} INTEGER NOT NULL DEFAULT 0,"+
                        "{3} DOUBLE NOT NULL DEFAULT 0,"+
                        "{4} INTEGER NOT NULL DEFAULT 0," +
                        "{5} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_PRENDI_PUNTI,
                CL_SPENDI_EURO,
                CL_ID_CATEGORIA,
                CL_ID_PROFILO_FIDELITY);
    }

    /**
     * All five keys are required: a missing key makes get return null and the call throws. The
     * JSON key id_categoria is stored in the id_categoria_merceologica column, and prendi_punti is
     * read as a short.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject o) throws Exception{
        cv.put(_ID, o.get("id").getAsInt());
        cv.put(CL_PRENDI_PUNTI, o.get("prendi_punti").getAsShort());
        cv.put(CL_SPENDI_EURO, o.get("spendi_euro").getAsDouble());
        cv.put(CL_ID_CATEGORIA, o.get("id_categoria").getAsInt());
        cv.put(CL_ID_PROFILO_FIDELITY, o.get("id_profilo_fidelity").getAsInt());
    }

    static String createQueryDeleteWhereIdNotIn(JSONArray ids){
        // Keeps only the rows whose id appears in ids, so passing the ids just received removes
        // every row that was not sent again.
        return "delete from " + TABLE_NAME + " where " + _ID + " not in (" + Utils.JSONArrayToJoinString(ids) + ")";
    }

    static StringBuilder select() {
        // Returned as a StringBuilder so callers can append a WHERE clause, such as a filter on
        // the profile id.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static ProfiloFidelityCategoryItem cursor(Cursor cursor) {
        // Reads the cursor's current row without moving it. getColumnIndexOrThrow throws if the
        // query left out any of the five columns.
        return new ProfiloFidelityCategoryItem(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_PRENDI_PUNTI)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SPENDI_EURO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_CATEGORIA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_PROFILO_FIDELITY))
        );
    }

    static String[] createIndex(){
        // SQLite index names are shared across the whole schema, so each INDF number must differ
        // from those used by the other tables.
        return new String[]{
                "CREATE INDEX INDF022 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDF023 ON " + TABLE_NAME + "(" + CL_ID_PROFILO_FIDELITY + ");"
        };
    }
}
