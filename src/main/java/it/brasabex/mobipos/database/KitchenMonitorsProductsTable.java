/*
 * Links products to the kitchen monitors that show them: createTableScript builds the table from
 * COLUMNS and createResyncContentValues fills one row from a sync item.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;

import com.google.gson.JsonObject;

/**
 * Which kitchen monitor shows which product (kitchen_monitors_products.json).
 */
public interface KitchenMonitorsProductsTable extends TableScripts {

    String TABLE_NAME = "tb_kitchen_monitors_products";

    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_ID_KITCHEN_MONITOR = "id_kitchen_monitor";

    /**
     * Both columns are plain INTEGER ids; nothing here checks that they match an existing product
     * or monitor.
     */
    String[][] COLUMNS = {{CL_ID_PRODOTTO, "INTEGER"}, {CL_ID_KITCHEN_MONITOR, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_prodotto and id_kitchen_monitor.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_PRODOTTO, CL_ID_KITCHEN_MONITOR);
    }
}
