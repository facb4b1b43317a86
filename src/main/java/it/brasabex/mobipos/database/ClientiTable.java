package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.anagrafica.Cliente;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop's customers (clienti.json), read back by Cliente(JSONObject).
 */
public interface ClientiTable extends TableScripts {

    String TABLE_NAME = "tb_clienti"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {"ragione_sociale", "TEXT"}, {"nome", "TEXT"}, {"cognome", "TEXT"}, {"cf", "TEXT"},
            {"piva", "TEXT"}, {"indirizzo", "TEXT"}, {"city", "TEXT"}, {"cap", "TEXT"}, {"provincia", "TEXT"}, {"country_id", "INTEGER"},
            {"pec", "TEXT"}, {"email", "TEXT"}, {"phone", "TEXT"}, {"fax", "TEXT"}, {"codice_destinatario", "TEXT"}, {"tipo_soggetto", "TEXT"},
            {"split_payment", "INTEGER"}, {"pagamento_default", "INTEGER"}, {"id_listino", "INTEGER"}, {"note", "TEXT"}, {"json_riferimenti", "TEXT"}};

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
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static Cliente cursor(Cursor c) throws JSONException {
        JSONObject o = new JSONObject().put("id", c.getInt(c.getColumnIndexOrThrow(_ID)));
        for (String[] column : COLUMNS) {
            int i = c.getColumnIndexOrThrow(column[0]);
            o.put(column[0], "TEXT".equals(column[1]) ? (c.isNull(i) ? "" : c.getString(i)) : c.getInt(i));
        }
        return new Cliente(o);
    }
}
