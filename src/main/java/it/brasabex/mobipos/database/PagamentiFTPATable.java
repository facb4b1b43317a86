/*
 * Stores the payment terms of invoices and maps them to PagamentoFTPA. A sync item becomes
 * ContentValues through resync, and rows come back through select and cursor.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.PagamentoFTPA;

/**
 * The payment terms of invoices (pagamenti.json): description and e-invoice payment code (MP01
 * cash, MP08 card ...).
 */
public interface PagamentiFTPATable extends TableScripts {

    String TABLE_NAME = "tb_pagamenti_ftpa";

    String CL_DESCRIZIONE = "descrizione";
    String CL_CODICE = "codice";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_CODICE, "TEXT"}};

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

    /**
     * Reads _id, descrizione and codice in the constructor's order; the query must include all
     * three, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    static PagamentoFTPA cursor(Cursor c) {
        return new PagamentoFTPA(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getString(c.getColumnIndexOrThrow(CL_CODICE)));
    }
}
