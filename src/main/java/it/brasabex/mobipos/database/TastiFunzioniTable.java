package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.users.TastoFunzione;

/**
 * The function keys of each cashier on the sale screen (tasti_funzioni.json): the operation
 * (a TastoFunzione.Operazione name), its label and where it is shown.
 */
public interface TastiFunzioniTable extends TableScripts {

    String TABLE_NAME = "tb_tasti_funzioni"; //TABELLA

    String CL_ID_CASSIERE = "id_cassiere";
    String CL_DESCRIZIONE = "descrizione";
    String CL_OPERAZIONE = "operazione";
    String CL_POSIZIONAMENTO = "posizionamento";

    String[][] COLUMNS = {{CL_ID_CASSIERE, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_OPERAZIONE, "TEXT"}, {CL_POSIZIONAMENTO, "TEXT", "'TOOLBAR'"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_cassiere and operazione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_CASSIERE, CL_OPERAZIONE);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static TastoFunzione cursor(Cursor c) {
        return new TastoFunzione(c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                TastoFunzione.Operazione.valueOf(c.getString(c.getColumnIndexOrThrow(CL_OPERAZIONE))),
                TastoFunzione.Posizionamento.valueOf(c.getString(c.getColumnIndexOrThrow(CL_POSIZIONAMENTO))));
    }
}
