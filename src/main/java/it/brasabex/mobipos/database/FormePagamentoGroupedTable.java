package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;

import it.brasabex.mobipos.models.formepagamento.FormaPagamentoGrouped;

/**
 * The groups of forms of payment (forme_pagamento_grouped.json): a description and the JSON
 * array of the descriptions of the forms the reports add up under it.
 */
public interface FormePagamentoGroupedTable extends TableScripts {

    String TABLE_NAME = "tb_forme_pagamento_grouped"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_FORME_PAGAMENTO = "forme_pagamento";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_FORME_PAGAMENTO, "TEXT", "'[]'"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, descrizione and forme_pagamento (an array, or its JSON text).
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        JsonElement forme = item.get(CL_FORME_PAGAMENTO);
        if (forme != null && forme.isJsonArray()) {
            item = item.deepCopy();
            item.addProperty(CL_FORME_PAGAMENTO, forme.toString());
        }
        TableScripts.resync(cv, item, COLUMNS, "id", CL_DESCRIZIONE, CL_FORME_PAGAMENTO);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static FormaPagamentoGrouped cursor(Cursor c) {
        try {
            return new FormaPagamentoGrouped(c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), new JSONArray(c.getString(c.getColumnIndexOrThrow(CL_FORME_PAGAMENTO))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
