/*
 * Stores the coupons applied to a sale in tb_venban_coupons, each tied to an id_venban and an
 * id_venban_row, and builds the SQL to create and read them. selectTransmitt narrows select() to
 * one sale's rows with tipo_movimento 0. cursor turns each resulting row into a Coupon.
 */
package it.brasabex.mobipos.database.vendite;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.coupons.Coupon;

import java.text.MessageFormat;

public interface VenbanCouponTable extends BaseColumns {

    String TABLE_NAME = "tb_venban_coupons"; //TABELLA

    String CL_ID_VENBAN = "id_venban";
    String CL_ID_VENBAN_ROW = "id_venban_row";
    String CL_COUPON = "coupon";
    String CL_TIPO = "tipo";
    String CL_VALORE = "valore";
    String CL_SPESA_MINIMA = "spesa_minima";
    String CL_FIDELIZZATO = "fidelizzato";
    String CL_CREATED = "creato";
    String CL_MODIFIED = "modificato";
    String CL_TIPO_MOVIMENTO = "tipo_movimento";

    String[] COLUMNS = new String[]{
            _ID, //Da 1... a N
            CL_ID_VENBAN,
            CL_ID_VENBAN_ROW,
            CL_COUPON,
            CL_FIDELIZZATO,
            CL_TIPO,
            CL_VALORE,
            CL_SPESA_MINIMA,
            CL_CREATED,
            CL_MODIFIED,
            CL_TIPO_MOVIMENTO
    };

    /**
     * creato and modificato default to CURRENT_TIMESTAMP when an insert omits them. The other
     * columns apart from _id are NOT NULL without a default, so every insert must supply them.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} TEXT NOT NULL," +
                        "{5} INTEGER NOT NULL," +
                        "{6} DOUBLE NOT NULL," +
                        "{7} DOUBLE NOT NULL," +
                        "{8} INTEGER NOT NULL," +
                        "{9} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{10} DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        "{11} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_VENBAN,
                CL_ID_VENBAN_ROW,
                CL_COUPON,
                CL_TIPO,
                CL_VALORE,
                CL_SPESA_MINIMA,
                CL_FIDELIZZATO,
                CL_CREATED,
                CL_MODIFIED,
                CL_TIPO_MOVIMENTO
        );
    }

    /**
     * The id is appended as a literal number rather than bound, and tipo_movimento is fixed at 0.
     * For id 42 this yields SELECT * FROM tb_venban_coupons WHERE id_venban = 42 AND
     * tipo_movimento = 0.
     */
    static StringBuilder selectTransmitt(long id) {
        return select()
                .append(" WHERE ").append(CL_ID_VENBAN).append(" = ").append(id)
                .append(" AND ").append(CL_TIPO_MOVIMENTO).append(" = ").append(0);
    }

    /**
     * A new builder is returned on each call, so appending clauses to it never changes another
     * query.
     */
    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Values are passed in the order the Coupon constructor takes them: coupon, tipo, valore,
     * spesa_minima, id_venban, id_venban_row, fidelizzato. _id, creato, modificato and
     * tipo_movimento are not read.
     */
    static Coupon cursor(Cursor cursor) {
        return new Coupon(
                cursor.getString(cursor.getColumnIndexOrThrow(CL_COUPON)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_VALORE)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_SPESA_MINIMA)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN_ROW)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_FIDELIZZATO))
        );
    }
}
