/*
 * Describes tb_raggruppamento_pulsanti and creates it through TableScripts.createScript. It copies
 * a category of the sync file through TableScripts.resync and reads each row of select() back into
 * a RaggruppamentoPulsante, including the id of its parent category.
 */
package it.brasabex.mobipos.database.prodotti;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.RaggruppamentoPulsante;

/**
 * The categories of the sale screen's buttons (raggruppamento_pulsanti.json); a category with an
 * id_padre is shown inside that one.
 */
public interface RaggruppamentiPulsantiTable extends TableScripts {

    String TABLE_NAME = "tb_raggruppamento_pulsanti"; //TABELLA

    String CL_ID_PADRE = "id_padre";
    String CL_DESCRIZIONE = "descrizione";
    String CL_BUTTON_TEMPLATE = "button_template";
    String CL_COLORE = "colore";
    String CL_ORDINAMENTO = "ordinamento";

    /**
     * id_padre and ordinamento default to 0 when the item has none; button_template and colore are
     * texts and default to ''.
     */
    String[][] COLUMNS = {{CL_ID_PADRE, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_BUTTON_TEMPLATE, "TEXT"}, {CL_COLORE, "TEXT"},
            {CL_ORDINAMENTO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id and descrizione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_DESCRIZIONE);
    }

    static StringBuilder select() {
        // Rows come sorted by ordinamento and, among equal ones, by id: ordinamento 0 with ids 7
        // and 3 gives 3, then 7. The string already ends in ORDER BY, so a filter must go before
        // it rather than be appended.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME).append(" ORDER BY ").append(CL_ORDINAMENTO).append(", ").append(_ID);
    }

    static RaggruppamentoPulsante cursor(Cursor c) {
        // The parent id is read as a plain int, so a category synced without id_padre arrives with
        // 0.
        return new RaggruppamentoPulsante(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getInt(c.getColumnIndexOrThrow(CL_ID_PADRE)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getString(c.getColumnIndexOrThrow(CL_BUTTON_TEMPLATE)),
                c.getString(c.getColumnIndexOrThrow(CL_COLORE)), c.getInt(c.getColumnIndexOrThrow(CL_ORDINAMENTO)));
    }
}
