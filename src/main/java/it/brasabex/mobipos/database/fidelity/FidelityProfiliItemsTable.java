/*
 * Describes the table of reward steps belonging to a fidelity profile. It builds the table's DDL,
 * its JSON-to-row mapping, a stale-row delete, a fixed-column select and its indexes. select names
 * its five columns explicitly, so any reader of its result by position depends on that order.
 */
package it.brasabex.mobipos.database.fidelity;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;

public interface FidelityProfiliItemsTable extends BaseColumns {
    String TABLE_NAME = "tb_fidelity_profili_items";

    String CL_PUNTI_ASSEGNATI = "punti_assegnati";
    String CL_SCONTO = "sconto";
    String CL_PREMIO = "premio";
    String CL_ID_PROFILO_FIDELITY = "id_profilo_fidelity";

    String[] COLUMNS = {
            _ID,
            CL_PUNTI_ASSEGNATI,
            CL_ID_PROFILO_FIDELITY,
            CL_SCONTO,
            CL_PREMIO
    };

    static String createTableScript(){
        // Placeholders map as _ID, punti_assegnati INTEGER, sconto DOUBLE, premio INTEGER, and
        // id_profilo_fidelity with no default.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL PRIMARY KEY," +
                        "{2} INTEGER NOT NULL DEFAULT 0,"+
                        "{3} DOUBLE NOT NULL DEFAULT 0,"+
                        "{4} INTEGER NOT NULL DEFAULT 0," +
                        "{5} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_PUNTI_ASSEGNATI,
                CL_SCONTO,
                CL_PREMIO,
                CL_ID_PROFILO_FIDELITY);
    }

    static void createResyncContentValues(ContentValues cv, JsonObject o) throws Exception{
        // All five keys are required, and an absent key yields null from get and throws.
        cv.put(_ID, o.get("id").getAsInt());
        // The JSON key is punti_raggiunti, but the value is stored in the punti_assegnati column.
        cv.put(CL_PUNTI_ASSEGNATI, o.get("punti_raggiunti").getAsInt());
        cv.put(CL_SCONTO, o.get("sconto").getAsDouble());
        cv.put(CL_PREMIO, o.get("premio").getAsInt());
        cv.put(CL_ID_PROFILO_FIDELITY, o.get("id_profilo_fidelity").getAsInt());
    }

    static String createQueryDeleteWhereIdNotIn(JSONArray ids){
        return "delete from " + TABLE_NAME + " where " + _ID + " not in (" + Utils.JSONArrayToJoinString(ids) + ")";
    }

    static StringBuilder select() {
        // The column order here (_ID, profile id, points, discount, prize) differs from COLUMNS,
        // so read results by column name rather than by COLUMNS position.
        return new StringBuilder("SELECT ").append(_ID).append(",")
                .append(CL_ID_PROFILO_FIDELITY).append(",")
                .append(CL_PUNTI_ASSEGNATI).append(",")
                .append(CL_SCONTO).append(",")
                .append(CL_PREMIO)
                .append("  FROM ").append(TABLE_NAME);
    }

    static String[] createIndex(){
        // Index names are schema-wide in SQLite, so INDF018 to INDF021 must not be reused by
        // another table.
        return new String[]{
                "CREATE INDEX INDF018 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDF019 ON " + TABLE_NAME + "(" + CL_ID_PROFILO_FIDELITY + ");",
                "CREATE INDEX INDF020 ON " + TABLE_NAME + "(" + CL_PUNTI_ASSEGNATI + ");",
                "CREATE INDEX INDF021 ON " + TABLE_NAME + "(" + CL_SCONTO + ");"
        };
    }
}
