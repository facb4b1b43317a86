/*
 * Declares the schema of tb_varianti_personalizzate as name constants plus two builders that only
 * return SQL text, one for the table and one for its two indexes. The caller must run the table
 * script before the index statements.
 */
package it.brasabex.mobipos.database.varianti;

import android.provider.BaseColumns;

import java.text.MessageFormat;

public interface VariantiPersonalizzateTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti_personalizzate";

    String CL_DESCRIZIONE = "descrizione";
    String CL_NEGATIVO = "negativo";
    String CL_IMPORTO = "importo";
    String CL_ID_CATEGORIA = "id_categoria";

    String[] COLUMNS = new String[]{
            _ID,
            CL_DESCRIZIONE,
            CL_NEGATIVO,
            CL_IMPORTO,
            CL_ID_CATEGORIA
    };

    /**
     * MessageFormat fills {0} to {5} by position from the arguments. Adding a column therefore
     * needs a placeholder and an argument in the same slot. A single quote written into the
     * pattern would be consumed by MessageFormat.
     */
    static String createTableScript() {
        return MessageFormat.format(
                "CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} TEXT NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} DOUBLE NOT NULL," +
                        "{5} INTEGER NOT NULL);",
                TABLE_NAME,
                _ID,
                CL_DESCRIZIONE,
                CL_NEGATIVO,
                CL_IMPORTO,
                CL_ID_CATEGORIA
        );
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVR0012 ON " + TABLE_NAME + "(_id);",
                "CREATE INDEX INDVR013 ON " + TABLE_NAME + "(descrizione);"
        };
    }
}
