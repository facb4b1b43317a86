/*
 * Records the payments of a sale in tb_venban_payments, one row per entry with forma_pagamento,
 * importo and related fields, and builds the SQL to create, index and read them. selectTransmit
 * returns all of a sale's payment rows ordered by forma_pagamento. cursor maps each of those rows
 * into a VenbanPayment, including its _id.
 */
package it.brasabex.mobipos.database.vendite;

import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.vendite.VenbanPayment;

import java.text.MessageFormat;

public interface VenbanPaymentsTable extends BaseColumns {

    String TABLE_NAME = "tb_venban_payments"; //TABELLA

    String CL_ID_VENBAN = "id_venban";
    String CL_FORMA_PAGAMENTO = "forma_pagamento";
    String CL_FORMA_PAGAMENTO_PRIMARIA = "forma_pagamento_primaria";
    String CL_IMPORTO = "importo";
    String CL_CODICE_ECR = "codice_ecr";
    String CL_CORRISPETTIVO_NON_PAGATO = "corrispettivo_non_pagato";
    String CL_QTY = "qty";
    String CL_TAGLIO_MINIMO = "taglio_minimo";
    String CL_TIPO_PAGAMENTO = "tipo_pagamento";

    String[] COLUMNS = new String[]{
            _ID, //Da 1... a N
            CL_ID_VENBAN,
            CL_FORMA_PAGAMENTO,
            CL_IMPORTO,
            CL_CODICE_ECR,
            CL_FORMA_PAGAMENTO_PRIMARIA,
            CL_CORRISPETTIVO_NON_PAGATO,
            CL_QTY,
            CL_TAGLIO_MINIMO,
            CL_TIPO_PAGAMENTO
    };

    /**
     * Each placeholder takes the argument in the same position; for example, {5} is codice_ecr as
     * INTEGER and {6} is forma_pagamento_primaria as TEXT. Apart from _id, no column has a
     * default, so an insert must set all nine others.
     */
    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} TEXT NOT NULL," +
                        "{4} DOUBLE NOT NULL," +
                        "{5} INTEGER NOT NULL," +
                        "{6} TEXT NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL," +
                        "{9} DOUBLE NOT NULL," +
                        "{10} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_ID_VENBAN,
                CL_FORMA_PAGAMENTO,
                CL_IMPORTO,
                CL_CODICE_ECR,
                CL_FORMA_PAGAMENTO_PRIMARIA,
                CL_CORRISPETTIVO_NON_PAGATO,
                CL_QTY,
                CL_TAGLIO_MINIMO,
                CL_TIPO_PAGAMENTO
        );
    }

    /**
     * Run these after the table script; each index name must stay unique within the database.
     */
    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVE030 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDVE031 ON " + TABLE_NAME + "(" + CL_ID_VENBAN + ");",
                "CREATE INDEX INDVE032 ON " + TABLE_NAME + "(" + CL_FORMA_PAGAMENTO + ");",
                "CREATE INDEX INDVE033 ON " + TABLE_NAME + "(" + CL_FORMA_PAGAMENTO_PRIMARIA + ");"
        };
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ")
                .append(TABLE_NAME);
    }

    /**
     * Unlike the coupon and mance queries this one has no tipo_movimento filter. The id is
     * appended as a literal and rows come back sorted by forma_pagamento, so id 7 gives WHERE
     * id_venban = 7 ORDER BY forma_pagamento.
     */
    static StringBuilder selectTransmit(long id) {
        return select()
                .append(" WHERE ").append(CL_ID_VENBAN).append(" = ").append(id)
                .append(" ORDER BY ").append(CL_FORMA_PAGAMENTO);
    }

    /**
     * All ten columns are read in the order the VenbanPayment constructor takes them. The cursor
     * must sit on a row that has every column, as select() and selectTransmit provide.
     */
    static VenbanPayment cursor(Cursor cursor) {
        return new VenbanPayment(
                cursor.getLong(cursor.getColumnIndexOrThrow(_ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CL_ID_VENBAN)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_FORMA_PAGAMENTO)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_IMPORTO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CODICE_ECR)),
                cursor.getString(cursor.getColumnIndexOrThrow(CL_FORMA_PAGAMENTO_PRIMARIA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_CORRISPETTIVO_NON_PAGATO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_QTY)),
                cursor.getDouble(cursor.getColumnIndexOrThrow(CL_TAGLIO_MINIMO)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CL_TIPO_PAGAMENTO))
        );
    }
}
