/*
 * Defines the tb_conti_annullati SQLite table: column name constants, its CREATE TABLE statement
 * and a base SELECT that callers can extend.
 */
package it.brasabex.mobipos.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

interface ContiAnnullatiTable extends BaseColumns {
    String TABLE_NAME = "tb_conti_annullati";
    String CL_ID_PUNTO_VENDITA = "id_punto_vendita";
    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_CREATED = "created";
    String CL_NUMERO_CONTO = "numero_conto";
    String CL_SYNC = "sync";
    String CL_TYPE = "type";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_PUNTO_VENDITA,
            CL_ID_PUNTO_CASSA,
            CL_ID_CASSIERE,
            CL_CREATED,
            CL_NUMERO_CONTO,
            CL_SYNC,
            CL_TYPE
    };

    static String createTableScript() {
        // MessageFormat puts the table name in {0} and fills {1} to {8} with the later arguments
        // in order, so each column's type follows its argument position: created ({5}) is the only
        // TEXT column, every other column is INTEGER NOT NULL, and _id autoincrements.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} INTEGER NOT NULL," +
                        "{5} TEXT NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} INTEGER NOT NULL," +
                        "{8} INTEGER NOT NULL" +
                        ");",
                TABLE_NAME, _ID, CL_ID_PUNTO_VENDITA,
                CL_ID_PUNTO_CASSA, CL_ID_CASSIERE,
                CL_CREATED, CL_NUMERO_CONTO, CL_SYNC, CL_TYPE
        );
    }

    static StringBuilder select() {
        // Names the columns explicitly, so type comes before sync in the result, unlike in
        // COLUMNS. Returning the builder lets callers append WHERE or ORDER BY clauses.
        return new StringBuilder("SELECT ")
                .append("_id,id_punto_vendita,id_punto_cassa,id_cassiere,created,numero_conto,type,sync FROM ")
                .append(TABLE_NAME);
    }
}
