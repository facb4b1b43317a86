package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.provider.BaseColumns;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * What the tables written from a list of columns share: each column is {name, type} or {name,
 * type, default}; the type is TEXT, DOUBLE or INTEGER, numbers default to 0, texts to ''.
 */
public interface TableScripts extends BaseColumns {

    static String createScript(String table, String[][] columns) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (").append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String[] column : columns) {
            boolean text = "TEXT".equals(column[1]);
            sb.append(",").append(column[0]).append(" ").append(column[1]).append(text ? " DEFAULT " : " NOT NULL DEFAULT ")
                    .append(column.length > 2 ? column[2] : text ? "''" : "0");
        }
        return sb.append(");").toString();
    }

    /**
     * Copies a row of a sync file into the table's columns: "id" and the keys named as the
     * columns; the required keys must be there (a missing one throws), the others may be left out.
     */
    static void resync(ContentValues cv, JsonObject item, String[][] columns, String... required) {
        for (String key : required) {
            if (!item.has(key) || item.get(key).isJsonNull()) {
                throw new IllegalArgumentException("chiave mancante: " + key);
            }
        }
        cv.put(_ID, item.get("id").getAsLong());
        for (String[] column : columns) {
            JsonElement value = item.get(column[0]);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            switch (column[1]) {
                case "TEXT":
                    cv.put(column[0], value.getAsString());
                    break;
                case "DOUBLE":
                    cv.put(column[0], value.getAsDouble());
                    break;
                default:
                    cv.put(column[0], value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() ? (value.getAsBoolean() ? 1L : 0L) : value.getAsLong());
            }
        }
    }
}
