/*
 * Maps the main forms of payment between the sync JSON, a SQLite table and FormaPagamentoOne
 * objects. createTableScript builds the table from COLUMNS, createResyncContentValues turns one
 * sync item into ContentValues, and select with cursor reads rows back. cursor needs the secondary
 * forms of the row already built by the caller, so those must be loaded before each main row is
 * mapped.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;

/**
 * The main forms of payment of the shop (forme_pagamento_one.json), shown on the payment screen
 * in their order; pos_disabilitato marks those whose POS payment the fiscal printer must not ask.
 */
public interface FormePagamentoOneTable extends TableScripts {

    String TABLE_NAME = "tb_forme_pagamento_one"; //TABELLA

    String CL_DESCRIZIONE = "descrizione";
    String CL_CODICE_ECR = "codice_ecr";
    String CL_CORRISPETTIVO_NON_RISCOSSO = "corrispettivo_non_riscosso";
    String CL_RESTO = "resto";
    String CL_TIPO = "tipo";
    String CL_TAGLIO_MINIMO = "taglio_minimo";
    String CL_SATISPAY = "satispay";
    String CL_TYPE_SATISPAY = "type_satispay";
    String CL_ESCLUDI_PE = "escludi_pe";
    String CL_ESCLUDI_CASSETTO_AUTOMATICO = "escludi_cassetto_automatico";
    String CL_POS_DISABILITATO = "pos_disabilitato";
    String CL_ORDINAMENTO = "ordinamento";

    /**
     * COLUMNS feeds both createScript and resync, but cursor names each column itself, so a new
     * column here also needs its read in cursor; FormePagamentoTwoTable repeats these columns in
     * its own array.
     */
    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_CODICE_ECR, "INTEGER"}, {CL_CORRISPETTIVO_NON_RISCOSSO, "INTEGER"}, {CL_RESTO, "INTEGER"},
            {CL_TIPO, "INTEGER"}, {CL_TAGLIO_MINIMO, "DOUBLE"}, {CL_SATISPAY, "INTEGER"}, {CL_TYPE_SATISPAY, "INTEGER"}, {CL_ESCLUDI_PE, "INTEGER"},
            {CL_ESCLUDI_CASSETTO_AUTOMATICO, "INTEGER"}, {CL_POS_DISABILITATO, "INTEGER"}, {CL_ORDINAMENTO, "INTEGER"}};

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
        // Returned as a StringBuilder so callers can append a WHERE or ORDER BY; as built it has
        // no ordering, not even by ordinamento.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static FormaPagamentoOne cursor(Cursor c, ArrayList<FormaPagamentoTwo> secondarie) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
        // query, which SELECT * avoids. satispay and escludi_pe become booleans by comparing with
        // 1, so any other value reads as false, while escludi_cassetto_automatico goes in as the
        // raw int. The literal 0 fills a constructor slot with no column, and pos_disabilitato and
        // ordinamento are not read.
        FormaPagamentoOne fp = new FormaPagamentoOne(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)),
                c.getInt(c.getColumnIndexOrThrow(CL_CODICE_ECR)), c.getInt(c.getColumnIndexOrThrow(CL_CORRISPETTIVO_NON_RISCOSSO)),
                c.getInt(c.getColumnIndexOrThrow(CL_RESTO)), c.getInt(c.getColumnIndexOrThrow(CL_TIPO)), c.getDouble(c.getColumnIndexOrThrow(CL_TAGLIO_MINIMO)),
                secondarie, 0, c.getInt(c.getColumnIndexOrThrow(CL_SATISPAY)) == 1, c.getInt(c.getColumnIndexOrThrow(CL_ESCLUDI_PE)) == 1,
                c.getInt(c.getColumnIndexOrThrow(CL_ESCLUDI_CASSETTO_AUTOMATICO)));
        // type_satispay is set after construction because the constructor has no slot for it.
        fp.setTypeSatispay(c.getInt(c.getColumnIndexOrThrow(CL_TYPE_SATISPAY)));
        return fp;
    }
}
