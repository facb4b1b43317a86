/*
 * Defines tb_mance and converts its rows. A Gson object from sync fills ContentValues, and cursor
 * builds a Mancia, without its _id, from a row read through select.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.Mancia;

import java.text.MessageFormat;

interface ManceTable extends BaseColumns {
    String TABLE_NAME = "tb_mance";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_SCONTRINO = "descrizione_scontrino";
    String CL_ID_IVA = "id_iva";
    String CL_VALORE = "sconto";
    String CL_TIPO_SCONTO = "tipo_sconto";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_DESCRIZIONE_SCONTRINO,
            CL_ID_IVA,
            CL_VALORE,
            CL_TIPO_SCONTO
    };

    static String createTableScript() {
        // The arguments pass tipo_sconto before the CL_VALORE column, so {5} makes tipo_sconto
        // INTEGER and {6} makes sconto DOUBLE. This order differs from COLUMNS, so keep each
        // argument's position and its type together when editing.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT,{2} TEXT NOT NULL,{3} TEXT NOT NULL,{4} INTEGER NOT NULL,{5} INTEGER NOT NULL,{6} DOUBLE NOT NULL" +
                        ");", TABLE_NAME, _ID, CL_DESCRIZIONE,
                CL_DESCRIZIONE_SCONTRINO, CL_ID_IVA, CL_TIPO_SCONTO, CL_VALORE);
    }

    //Metodo necessario alla procedura di sincronizzazione
    static void createResyncContentValues(ContentValues cv, JsonObject jsnob) throws Exception {
        // The server key sconto fills CL_VALORE, whose column is also named sconto. A missing key
        // makes get return null and throw, leaving cv partly filled.
        cv.put(_ID, jsnob.get("id").getAsInt());
        cv.put(CL_DESCRIZIONE, jsnob.get("descrizione").getAsString());
        cv.put(CL_DESCRIZIONE_SCONTRINO, jsnob.get("descrizione_scontrino").getAsString());
        cv.put(CL_ID_IVA, jsnob.get("id_iva").getAsInt());
        cv.put(CL_VALORE, jsnob.get("sconto").getAsDouble());
        cv.put(CL_TIPO_SCONTO, jsnob.get("tipo_sconto").getAsShort());
    }

    static Mancia cursor(Cursor c) {
        // Only the five data columns are passed, so a Mancia built here carries no row id.
        return new Mancia(
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE_SCONTRINO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_IVA)),
                c.getDouble(c.getColumnIndexOrThrow(CL_VALORE)),
                c.getInt(c.getColumnIndexOrThrow(CL_TIPO_SCONTO))
        );
    }


    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }
}
