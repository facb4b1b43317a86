/*
 * The rooms table extends BaseColumns directly and writes its CREATE statement and sync mapping by
 * hand, with no COLUMNS array. A sync item fills ContentValues, with defaults for optional keys.
 * select reads every room, and cursor builds a Sala and then sets data_backup. data_backup is not
 * among the resync values, so an insert leaves it at its column default.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.Sala;

import java.text.MessageFormat;

/**
 * Schema constants and row mapping for the rooms table (sale.json).
 */
public interface SaleTable extends BaseColumns {

    String TABLE_NAME = "tb_sale";

    String CL_DESCRIZIONE = "descrizione";
    String CL_COPERTO = "coperto";
    String CL_ID_LISTINO = "id_listino";
    String CL_COPERTO_OBBLIGATORIO = "coperto_obbligatorio";
    String CL_SERVIZIO = "servizio";
    String CL_SERVIZIO_AUTOMATICO = "servizio_automatico";
    String CL_ID_PUNTO_VENDITA = "id_punto_vendita";
    /** Date of the room layout's last backup to the cloud, "" for none. */
    String CL_DATA_BACKUP = "data_backup";

    static String createTableScript() {
        // MessageFormat treats a single quote as an escape, so '''' in the pattern yields the two
        // quotes of an empty SQL string, DEFAULT ''. _id has no AUTOINCREMENT and holds the id put
        // from the sync item.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} TEXT NOT NULL,{3} DOUBLE NOT NULL DEFAULT 0,"
                        + "{4} INTEGER NOT NULL DEFAULT 0,{5} INTEGER NOT NULL DEFAULT 0,{6} DOUBLE NOT NULL DEFAULT 0,"
                        + "{7} INTEGER NOT NULL DEFAULT 0,{8} INTEGER NOT NULL,{9} TEXT NOT NULL DEFAULT '''');", TABLE_NAME, _ID, CL_DESCRIZIONE, CL_COPERTO,
                CL_ID_LISTINO, CL_COPERTO_OBBLIGATORIO, CL_SERVIZIO, CL_SERVIZIO_AUTOMATICO, CL_ID_PUNTO_VENDITA, CL_DATA_BACKUP);
    }

    /**
     * The item must contain id, descrizione and id_punto_vendita; the other keys fall back to 0.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) throws Exception {
        // get returns null for a missing key, so getAsInt or getAsString then throws
        // NullPointerException; the same holds for descrizione and id_punto_vendita.
        cv.put(_ID, item.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, item.get("descrizione").getAsString());
        cv.put(CL_ID_PUNTO_VENDITA, item.get("id_punto_vendita").getAsInt());
        // has is true even for an explicit JSON null, so {"coperto": null} makes getAsDouble throw
        // instead of storing 0; only an absent key gives 0.
        cv.put(CL_COPERTO, item.has("coperto") ? item.get("coperto").getAsDouble() : 0);
        cv.put(CL_ID_LISTINO, item.has("id_listino") ? item.get("id_listino").getAsInt() : 0);
        cv.put(CL_COPERTO_OBBLIGATORIO, item.has("coperto_obbligatorio") ? item.get("coperto_obbligatorio").getAsInt() : 0);
        cv.put(CL_SERVIZIO, item.has("servizio") ? item.get("servizio").getAsDouble() : 0);
        cv.put(CL_SERVIZIO_AUTOMATICO, item.has("servizio_automatico") ? item.get("servizio_automatico").getAsInt() : 0);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Sala cursor(Cursor c) {
        // servizio_automatico becomes a boolean (== 1, so 2 reads as false), while
        // coperto_obbligatorio is passed as the raw int.
        Sala sala = new Sala(
                c.getInt(c.getColumnIndexOrThrow(_ID)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getDouble(c.getColumnIndexOrThrow(CL_COPERTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_LISTINO)),
                c.getInt(c.getColumnIndexOrThrow(CL_COPERTO_OBBLIGATORIO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SERVIZIO)),
                c.getInt(c.getColumnIndexOrThrow(CL_SERVIZIO_AUTOMATICO)) == 1,
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PUNTO_VENDITA)));
        // Set after construction, as the constructor takes no backup date.
        sala.setDataBackUp(c.getString(c.getColumnIndexOrThrow(CL_DATA_BACKUP)));
        return sala;
    }
}
