package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;

/**
 * The barcodes of the products (barcode.json); a product may have several.
 */
public interface BarcodeTable extends TableScripts {

    String TABLE_NAME = "tb_barcode"; //TABELLA

    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_BARCODE = "barcode";

    String[][] COLUMNS = {{CL_ID_PRODOTTO, "INTEGER"}, {CL_BARCODE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static String[] createIndex() {
        return new String[]{"CREATE INDEX INDBC001 ON " + TABLE_NAME + "(" + CL_BARCODE + ");"};
    }

    /**
     * The item must contain id, id_prodotto and barcode.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PRODOTTO, CL_BARCODE);
    }
}
