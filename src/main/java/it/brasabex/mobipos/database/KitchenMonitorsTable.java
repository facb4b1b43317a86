package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;

/**
 * The shop's kitchen monitors (kitchen_monitors.json), each at its address and port, in a zone of
 * the rooms or in none (0).
 */
public interface KitchenMonitorsTable extends TableScripts {

    String TABLE_NAME = "tb_kitchen_monitors";

    String CL_DESCRIZIONE = "descrizione";
    String CL_IP_ADDRESS = "ip_address";
    String CL_PORT = "port";
    String CL_ID_ZONA = "id_zona";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_IP_ADDRESS, "TEXT"}, {CL_PORT, "INTEGER"}, {CL_ID_ZONA, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, ip_address and port.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_IP_ADDRESS, CL_PORT);
    }

    static KitchenMonitor cursor(Cursor c) {
        return new KitchenMonitor(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getString(c.getColumnIndexOrThrow(CL_IP_ADDRESS)), c.getInt(c.getColumnIndexOrThrow(CL_PORT)));
    }
}
