/*
 * Defines the SQLite schema of tb_tavoli and converts between its rows, Tavolo objects, Gson
 * JsonObject items and org.json JSONObject output. createTableScript and createIndex build the
 * DDL, createResyncContentValues and cv fill ContentValues for writes, and select, cursor and
 * cursorJson serve reads. cursor does not load conti itself, so the caller must supply the
 * ContoTavolo list, read beforehand from TavoloContiTable. All builders share the column name
 * constants, so renaming one changes the schema, the writes and the reads together.
 */
package it.brasabex.mobipos.database.tavoli;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface TavoliTable extends BaseColumns {

    String TABLE_NAME = "tb_tavoli";

    /**
     * MessageFormat fills {0} to {12} by argument position, so the column list after the pattern
     * must stay aligned with the placeholders. descrizione, forma, stato and id_sala have no
     * default and must be given on insert, while num_conti defaults to 1 and ordinamento to 99999.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} INTEGER NOT NULL,{4} INTEGER NOT NULL,{5} INTEGER NOT NULL,{6} INTEGER NOT NULL DEFAULT 1,{7} INTEGER NOT NULL DEFAULT 0,{8} INTEGER NOT NULL DEFAULT 0,{9} INTEGER NOT NULL DEFAULT 99999,{10} INTEGER NOT NULL DEFAULT 0, {11} INTEGER NOT NULL DEFAULT 0, {12} INTEGER NOT NULL DEFAULT 0);", TABLE_NAME,_ID, CL_DESCRIZIONE,
                CL_FORMA, CL_STATO, CL_ID_SALA, CL_NUM_CONTI, CL_ID_UNITO_SORGENTE, CL_ID_UNITO_DESTINATARIO, CL_ORDINAMENTO,
                CL_NUM_COPERTI_MAX, CL_ID_ZONA, CL_SLOW_TIME);
    }

    String CL_DESCRIZIONE = "descrizione";
    String CL_FORMA = "forma";
    String CL_STATO = "stato";
    String CL_ID_SALA = "id_sala";
    String CL_NUM_CONTI = "num_conti";
    String CL_ID_UNITO_SORGENTE = "id_unito_sorgente";
    String CL_ID_UNITO_DESTINATARIO = "id_unito_destinatario";
    String CL_ORDINAMENTO = "ordinamento";
    String CL_NUM_COPERTI_MAX = "numero_coperti";
    String CL_ID_ZONA = "id_zona";
    String CL_SLOW_TIME = "slow_time";

    /**
     * Holds all twelve columns, _ID included, in the same order as the CREATE TABLE script.
     */
    String[] COLUMNS = {_ID, CL_DESCRIZIONE, CL_FORMA, CL_STATO, CL_ID_SALA, CL_NUM_CONTI, CL_ID_UNITO_SORGENTE, CL_ID_UNITO_DESTINATARIO, CL_ORDINAMENTO, CL_NUM_COPERTI_MAX, CL_ID_ZONA, CL_SLOW_TIME};
    /**
     * Fills cv from a server item during a resync. id, descrizione, forma, id_sala and ordinamento
     * are required: for a missing key Gson's get returns null and the getAs call throws.
     * numero_coperti, id_zona and slow_time are optional.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item, Tavolo last) throws Exception {
        cv.put(_ID, item.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, item.get("descrizione").getAsString());
        cv.put(CL_FORMA, item.get("forma").getAsShort());
        cv.put(CL_ID_SALA, item.get("id_sala").getAsInt());

        // keep the runtime state of the table already stored locally, if any
        if (last != null) {
            cv.put(CL_STATO, last.getStato());
            cv.put(CL_NUM_CONTI, last.getnConto());
            cv.put(CL_ID_UNITO_SORGENTE, last.getIdUnitoSorgente());
            cv.put(CL_ID_UNITO_DESTINATARIO, last.getIdUnitoDestinatario());
        } else {
            cv.put(CL_STATO, 0);
            cv.put(CL_NUM_CONTI, 1);
            cv.put(CL_ID_UNITO_SORGENTE, 0);
            cv.put(CL_ID_UNITO_DESTINATARIO, 0);
        }
        cv.put(CL_ORDINAMENTO, item.get("ordinamento").getAsInt());
        // has() guards the optional keys, so an item without numero_coperti stores 0, which
        // matches the column default.
        cv.put(CL_NUM_COPERTI_MAX, item.has("numero_coperti") ? item.get("numero_coperti").getAsInt() : 0);
        cv.put(CL_ID_ZONA, item.has("id_zona") ? item.get("id_zona").getAsInt() : 0);
        cv.put(CL_SLOW_TIME, item.has("slow_time") ? item.get("slow_time").getAsInt() : 0);
    }

    /**
     * Takes only descrizione, id, id_sala, ordinamento and id_zona from the Tavolo. forma, stato,
     * slow_time and both unito ids are forced to 0 and num_conti to 1. numero_coperti is not put,
     * so on insert the column default 0 applies.
     */
    static ContentValues cv(Tavolo tavolo){
        ContentValues cv = new ContentValues();
        cv.put(CL_DESCRIZIONE, tavolo.getDescrizione());
        cv.put(_ID, tavolo.getId());
        cv.put(CL_FORMA, 0);
        cv.put(CL_ID_SALA, tavolo.getIdSala());
        cv.put(CL_ID_UNITO_DESTINATARIO, 0);
        cv.put(CL_ID_UNITO_SORGENTE, 0);
        cv.put(CL_NUM_CONTI, 1);
        cv.put(CL_ORDINAMENTO, tavolo.getOrdinamento());
        cv.put(CL_STATO, 0);
        cv.put(CL_ID_ZONA, tavolo.getIdZona());
        cv.put(CL_SLOW_TIME, 0);
        return cv;
    }

    /**
     * Removes every row whose _ID is not among the values of array, which
     * Utils.JSONArrayToJoinString joins into the IN list.
     */
    static String createQueryDeleteWhereIdNotIn(JSONArray array) {
        return "delete from " + TABLE_NAME + " where " + _ID + " not in (" + Utils.JSONArrayToJoinString(array) + ")";
    }

    /**
     * Returns the builder rather than a String so callers can append WHERE or ORDER BY clauses
     * before running the query.
     */
    static StringBuilder select(){
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ");
        queryBuilder.append(TABLE_NAME);
        return queryBuilder;
    }

    /**
     * Reads the row the cursor is positioned on into capitalized keys, leaving out forma,
     * numero_coperti and id_zona. getColumnIndexOrThrow throws IllegalArgumentException if the
     * query did not select a needed column.
     */
    static JSONObject cursorJson(Cursor cursor) throws JSONException {
        JSONObject json_tavolo = new JSONObject();
        json_tavolo.put("IdTavolo", cursor.getInt(cursor.getColumnIndexOrThrow(_ID)));
        json_tavolo.put("Descrizione", cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));
        json_tavolo.put("Stato", cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)));
        json_tavolo.put("IdSala", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_SALA)));
        json_tavolo.put("NumeroConti", cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_CONTI)));
        json_tavolo.put("IdUnitoSorgente", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_SORGENTE)));
        json_tavolo.put("IdUnitoDestinatario", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_DESTINATARIO)));
        json_tavolo.put("Ordinamento", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ORDINAMENTO)));
        json_tavolo.put("SlowTime", cursor.getInt(cursor.getColumnIndexOrThrow(CL_SLOW_TIME)));
        return json_tavolo;
    }

    /**
     * Passes values in the Tavolo constructor's positional order, with conti placed between
     * ordinamento and numero_coperti. The cursor must already be positioned on a row.
     */
    static Tavolo cursor(Cursor cursor, ArrayList<ContoTavolo> conti){
        return new Tavolo(
                cursor.getInt(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_FORMA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_SALA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_CONTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_SORGENTE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_UNITO_DESTINATARIO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ORDINAMENTO)),
                conti,
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_COPERTI_MAX)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_ZONA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_SLOW_TIME))
        );
    }

    /**
     * Each element is one CREATE INDEX statement. Run them after createTableScript, because each
     * one references tb_tavoli.
     */
    static String[] createIndex(){
        return new String[] {
                "CREATE INDEX INDT001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDT002 ON " + TABLE_NAME + "(" + CL_ID_SALA + ");",
                "CREATE INDEX INDT003 ON " + TABLE_NAME + "(" + CL_ID_UNITO_SORGENTE + ");",
                "CREATE INDEX INDT004 ON " + TABLE_NAME + "(" + CL_ID_UNITO_DESTINATARIO + ");",
                "CREATE INDEX INDT005 ON " + TABLE_NAME + "(" + CL_NUM_CONTI + ");"
        };
    }
}
