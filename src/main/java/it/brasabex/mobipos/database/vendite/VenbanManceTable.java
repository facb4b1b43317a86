/*
 * Keeps the mance entries of a sale in tb_venban_mance, one row per totale with an id_iva and two
 * descriptions, and provides the SQL and conversions around them. selectTransmitt picks one sale's
 * rows with tipo_movimento 0. Such a cursor row can then become a JSON item in cursorJs, a
 * VenbanExtraPrint of type MANCE in cursorExtraPrint, or a VenbanRow built mostly from constants
 * in cursorRow.
 */
package it.brasabex.mobipos.database.vendite;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public interface VenbanManceTable extends BaseColumns {

    String TABLE_NAME = "tb_venban_mance"; //TABELLA

    String CL_ID_VENBAN = "id_venban";
    String CL_ID_VENBAN_ROW = "id_venban_row";
    String CL_ID_IVA = "id_iva";
    String CL_TOTALE = "totale";
    String CL_CREATED = "creato";
    String CL_MODIFIED = "modificato";
    String CL_TIPO_MOVIMENTO = "tipo_movimento";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_SCONTRINO = "descrizione_scontrino";

    String[] COLUMNS = new String[]{
            _ID, //Da 1... a N
            CL_ID_VENBAN,
            CL_ID_VENBAN_ROW,
            CL_ID_IVA,
            CL_TOTALE,
            CL_CREATED,
            CL_MODIFIED,
            CL_TIPO_MOVIMENTO
    };

    /**
     * The ten placeholders after the table name map to the arguments by position. descrizione and
     * descrizione_scontrino are TEXT NOT NULL with no default, so an insert must set both, while
     * creato and modificato fall back to CURRENT_TIMESTAMP.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} INTEGER NOT NULL," +
                        "{5} DOUBLE NOT NULL," +
                        "{6} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{7} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{8} INTEGER NOT NULL," +
                        "{9} TEXT NOT NULL," +
                        "{10} TEXT NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_VENBAN,
                CL_ID_VENBAN_ROW,
                CL_ID_IVA,
                CL_TOTALE,
                CL_CREATED,
                CL_MODIFIED,
                CL_TIPO_MOVIMENTO,
                CL_DESCRIZIONE,
                CL_DESCRIZIONE_SCONTRINO
        );
    }

    /**
     * Run these after the table script; SQLite keeps index names in one namespace per database, so
     * each name here must not be reused by another table's index.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVE037 ON " + TABLE_NAME + "(" + CL_ID_VENBAN + ");",
                "CREATE INDEX INDVE038 ON " + TABLE_NAME + "(" + CL_ID_VENBAN_ROW + ");",
                "CREATE INDEX INDVE039 ON " + TABLE_NAME + "(" + CL_TIPO_MOVIMENTO + ");"
        };
    }

    /**
     * This applies the same filter as the coupon table: the sale's rows with tipo_movimento 0,
     * with the id appended as a literal number.
     */
    static StringBuilder selectTransmitt(long id) {
        return select()
                .append(" WHERE ").append(CL_ID_VENBAN).append(" = ").append(id)
                .append(" AND ").append(CL_TIPO_MOVIMENTO).append(" = ").append(0);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * qty is always 1 whatever the row holds. The other fields are copied from the columns under
     * the same names, so a row with totale 2.5 gives qty 1 and totale 2.5.
     */
    static JSONObject cursorJs(Cursor cursor) throws JSONException {
        JSONObject mance = new JSONObject();

        mance.put("qty", 1);
        mance.put("totale", cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE)));
        mance.put("id_iva", cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA)));
        mance.put("descrizione", cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)));
        mance.put("descrizione_scontrino", cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_SCONTRINO)));

        return mance;
    }

    /**
     * descrizione_scontrino, not descrizione, becomes the text, and the result is tagged
     * TypeExtra.MANCE.
     */
    static VenbanExtraPrint cursorExtraPrint(Cursor cursor) {
        double total = cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE));
        int idIva = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA));
        String description = cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_SCONTRINO));
        VenbanExtraPrint extra = new VenbanExtraPrint(total, idIva, VenbanExtraPrint.TypeExtra.MANCE, description);
        return extra;
    }

    /**
     * Only id_venban, id_iva, totale, the two timestamps and the two descriptions come from the
     * cursor; every other argument is a constant. The first argument is 0, and the string "MN" and
     * -1 follow the sale id. totale is passed in three consecutive slots after the constant 1, so
     * a totale of 3.0 appears three times.
     */
    static VenbanRow cursorRow(Cursor cursor) {
        double total = cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TOTALE));
        int idIva = cursor.getInt(cursor.getColumnIndexOrThrow(CL_ID_IVA));
        VenbanRow row = new VenbanRow(
                0,
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN)),
                "MN",
                -1,
                idIva,
                0,
                0,
                0,
                0,
                "",
                "",
                cursor.getString(cursor.getColumnIndexOrThrow(CL_CREATED)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_MODIFIED)),
                0,
                1,
                total,
                total,
                total,
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_DESCRIZIONE_SCONTRINO)),
                0,
                0,
                0,
                0,
                0,
                "",
                0,
                "",
                0,
                0,
                0,
                0,
                false,
                0
        );
        return row;
    }
}
