/*
 * Defines the SQLite schema of tb_tavolo_conti, whose rows are linked to a tavolo through
 * id_tavolo, and converts its rows to ContoTavolo objects or JSON. createTableScript and
 * createIndex build the DDL, select starts a query for callers to extend, cursor and cursorJson
 * read the current row, and createQueryDeleteWhereIdNotIn prunes rows by id_tavolo. The
 * ContoTavolo objects built here are what a caller passes to TavoliTable.cursor.
 */
package it.brasabex.mobipos.database.tavoli;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.utilslibrary.Utils;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface TavoloContiTable extends BaseColumns {

    String TABLE_NAME = "tb_tavolo_conti";

    /**
     * Fourteen placeholders map in order to _ID and the thirteen data columns. Only id_booking has
     * a default (0), so every column other than _ID and id_booking must be set on each insert.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} INTEGER NOT NULL,{3} DOUBLE NOT NULL,{4} DATETIME NOT NULL,{5} DATETIME NOT NULL,{6} INTEGER NOT NULL,{7} INTEGER NOT NULL,{8} TEXT NOT NULL,{9} INTEGER NOT NULL,{10} INTEGER NOT NULL,{11} DOUBLE NOT NULL,{12} INTEGER NOT NULL DEFAULT 0,{13} INTEGER NOT NULL,{14} INTEGER NOT NULL);", TABLE_NAME,_ID, CL_ID_TAVOLO, CL_TOTALE,
                CL_TIMESTAMP_ULTIMA_OPERAZIONE, CL_TIMESTAMP_APERTURA, CL_COPERTI, CL_CONTO, CL_DESCRIZIONE_CONTO, CL_LOCKED, CL_STATO, CL_TOTALE_COPERTI, CL_ID_BOOKING, CL_NUM_TURNI, CL_CURRENT_TURNO);
    }

    String CL_ID_TAVOLO = "id_tavolo";
    String CL_TOTALE = "totale";
    String CL_TIMESTAMP_ULTIMA_OPERAZIONE = "timestamp_ultima_operazione";
    String CL_TIMESTAMP_APERTURA = "timpestamp_apertura";
    String CL_COPERTI = "coperti";
    String CL_CONTO = "conto";
    String CL_DESCRIZIONE_CONTO = "descrizione_conto";
    String CL_LOCKED = "locked";
    String CL_STATO = "stato";
    String CL_TOTALE_COPERTI = "totale_coperti";
    String CL_ID_BOOKING = "id_booking";
    String CL_NUM_TURNI = "num_turni";
    String CL_CURRENT_TURNO = "current_turno";

    /**
     * Lists the thirteen data columns, without _ID.
     */
    String[] COLUMNS = {CL_ID_TAVOLO, CL_TOTALE, CL_TIMESTAMP_ULTIMA_OPERAZIONE, CL_TIMESTAMP_APERTURA, CL_COPERTI, CL_CONTO, CL_DESCRIZIONE_CONTO, CL_LOCKED, CL_STATO, CL_TOTALE_COPERTI, CL_ID_BOOKING, CL_NUM_TURNI, CL_CURRENT_TURNO};


    /**
     * Filters on id_tavolo rather than _ID, so it drops every row belonging to a tavolo whose id
     * is not in array.
     */
    static String createQueryDeleteWhereIdNotIn(JSONArray array) {
        return "DELETE from " + TABLE_NAME + " where " + CL_ID_TAVOLO + " not in (" + Utils.JSONArrayToJoinString(array) + ")";
    }

    /**
     * Returns the builder so callers can append their own clauses before executing.
     */
    static StringBuilder select(){
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT * FROM ");
        queryBuilder.append(TABLE_NAME);
        return queryBuilder;
    }

    /**
     * Follows the ContoTavolo constructor order, not the column order: conto, stato and coperti
     * come right after id_tavolo. The two DATETIME columns are read back as strings.
     */
    static ContoTavolo cursor(Cursor cursor){
        return new ContoTavolo(
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_TAVOLO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CONTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPERTI)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_ULTIMA_OPERAZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_APERTURA)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_CONTO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_LOCKED)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE_COPERTI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_BOOKING)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_TURNI)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CURRENT_TURNO))
        );
    }

    /**
     * Keys equal the column names, including the timpestamp_apertura spelling, so output keys
     * match the stored columns one to one. _ID and locked are not included.
     */
    static JSONObject cursorJson(Cursor cursor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("stato",                       cursor.getInt(cursor.getColumnIndexOrThrow(CL_STATO)));
        json.put("id_tavolo",                   cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_TAVOLO)));
        json.put("totale",                      cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)));
        json.put("conto",                       cursor.getInt(cursor.getColumnIndexOrThrow(CL_CONTO)));
        json.put("coperti",                     cursor.getInt(cursor.getColumnIndexOrThrow(CL_COPERTI)));
        json.put("timestamp_ultima_operazione", cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_ULTIMA_OPERAZIONE)));
        json.put("descrizione_conto",           cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_CONTO)));
        json.put("timpestamp_apertura",         cursor.getString(cursor.getColumnIndexOrThrow(CL_TIMESTAMP_APERTURA)));
        json.put("totale_coperti",              cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE_COPERTI)));
        json.put("id_booking",                  cursor.getDouble(cursor.getColumnIndexOrThrow(CL_ID_BOOKING)));
        json.put("num_turni",                   cursor.getInt(cursor.getColumnIndexOrThrow(CL_NUM_TURNI)));
        json.put("current_turno",               cursor.getInt(cursor.getColumnIndexOrThrow(CL_CURRENT_TURNO)));
        return json;
    }

    /**
     * Index names continue from INDT005 in TavoliTable, because SQLite requires index names to be
     * unique across the whole database.
     */
    static String[] createIndex(){
        return new String[] {
                "CREATE INDEX INDT006 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDT007 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + ");",
                "CREATE INDEX INDT008 ON " + TABLE_NAME + "(" + CL_STATO + ");",
                "CREATE INDEX INDT009 ON " + TABLE_NAME + "(" + CL_ID_BOOKING + ");"
        };
    }
}
