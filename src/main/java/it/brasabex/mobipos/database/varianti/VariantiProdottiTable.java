/*
 * Defines the link table between variants and products, which holds a tipo for each pair and has
 * no _id column, so COLUMNS lists only the three stored fields. The helpers build its DDL and
 * indexes and copy a resync JSON row into ContentValues. They also generate two DELETE statements,
 * one that drops links to missing variants or products and one that clears rows by tipo.
 */
package it.brasabex.mobipos.database.varianti;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonObject;

import java.text.MessageFormat;

public interface VariantiProdottiTable extends BaseColumns {

    String TABLE_NAME = "tb_varianti_prodotti"; //TABELLA

    String CL_ID_VARIANTE = "id_variante";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_TIPO = "tipo";

    String[] COLUMNS = new String[]{
            CL_ID_VARIANTE,
            CL_ID_PRODOTTO,
            CL_TIPO
    };

    static String createTableScript() {
        // The closing parenthesis has no trailing semicolon, unlike the other scripts; the three
        // placeholders after the table name follow the argument order.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER NOT NULL," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL)",
                TABLE_NAME,
                CL_ID_VARIANTE,
                CL_ID_PRODOTTO,
                CL_TIPO
        );
    }

    /**
     * All three keys are read as integers; a missing key makes Gson return null and the getAsInt
     * call throw.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject row) throws Exception {
        cv.put(CL_ID_VARIANTE, row.get("id_variante").getAsInt());
        cv.put(CL_ID_PRODOTTO, row.get("id_prodotto").getAsInt());
        cv.put(CL_TIPO, row.get("tipo").getAsInt());
    }

    static String createQueryDeleteWhere() {
        // Removes a link when its id_variante is not among the _id values of tb_varianti, or its
        // id_prodotto is not among those of tb_prodotti. Run it after both tables are refreshed so
        // the subqueries see the current ids.
        return "DELETE FROM " + TABLE_NAME + " WHERE " + TABLE_NAME + "." + CL_ID_VARIANTE + " NOT IN (SELECT " + VariantiTable.TABLE_NAME + "." + VariantiTable._ID + " FROM " + VariantiTable.TABLE_NAME + ") OR " + TABLE_NAME + "." + CL_ID_PRODOTTO + " NOT IN (SELECT tb_prodotti._id FROM tb_prodotti)";
    }

    static String createQueryDeleteAll() {
        // Matches only rows whose tipo is above zero, so links stored with tipo 0 or less survive.
        return "DELETE FROM " + TABLE_NAME + " WHERE " + TABLE_NAME + "." + CL_TIPO + " > 0";
    }

    static String[] createIndex() {
        return new String[]{
                "CREATE INDEX INDVR007 ON " + TABLE_NAME + "(" + CL_ID_VARIANTE + ");",
                "CREATE INDEX INDVR008 ON " + TABLE_NAME + "(" + CL_TIPO + ");",
                "CREATE INDEX INDVR009 ON " + TABLE_NAME + "(" + CL_ID_PRODOTTO + ");"
        };
    }
}
