/*
 * Declares the schema of tb_products_outofstocks, which holds a product id, an
 * outofstock_presa_comanda integer and a DATETIME modification column, plus one index on each of
 * those three columns.
 */
package it.brasabex.mobipos.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

interface ProductsOutOfStocksTable extends BaseColumns {
    String TABLE_NAME = "tb_products_outofstocks";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_OUTOFSTOCK_PRESA_COMANDA = "outofstock_presa_comanda";
    String CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA = "modified_outofstock_presa_comanda";

    String[] COLUMNS = new String[]{
            _ID,
            CL_ID_PRODOTTO,
            CL_OUTOFSTOCK_PRESA_COMANDA,
            CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA
    };

    static String createTableScript() {
        // SQLite has no DATETIME type, so that column gets NUMERIC affinity and keeps whatever
        // value the insert supplies.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, {2} INTEGER NOT NULL,{3} INTEGER NOT NULL, {4} DATETIME NOT NULL);",
                TABLE_NAME, _ID, CL_ID_PRODOTTO,
                CL_OUTOFSTOCK_PRESA_COMANDA,
                CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA);
    }

    static String[] createIndex() {
        // INDPR041 to INDPR043 must stay unique among all index names in the database.
        return new String[]{
                "CREATE INDEX INDPR041 ON " + TABLE_NAME + "(" + CL_ID_PRODOTTO + ");",
                "CREATE INDEX INDPR042 ON " + TABLE_NAME + "(" + CL_OUTOFSTOCK_PRESA_COMANDA + ");",
                "CREATE INDEX INDPR043 ON " + TABLE_NAME + "(" + CL_MODIFIED_OUTOFSTOCK_PRESA_COMANDA + ");"
        };
    }
}
