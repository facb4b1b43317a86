/*
 * Maps the secondary forms of payment, each linked by id_forma_pagamento_primaria to a main form.
 * The interface extends FormePagamentoOneTable to reuse its column names. It declares its own
 * TABLE_NAME, COLUMNS and static methods, so names qualified with FormePagamentoTwoTable reach
 * this table only. Rows become FormaPagamentoTwo objects, with the main form's description
 * supplied by the caller.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;

/**
 * The secondary forms of payment (forme_pagamento_two.json), each under a main one: the columns
 * of the main forms and the id of the form they belong to.
 */
public interface FormePagamentoTwoTable extends FormePagamentoOneTable {

    String TABLE_NAME = "tb_forme_pagamento_two"; //TABELLA

    String CL_ID_FORMA_PAGAMENTO_PRIMARIA = "id_forma_pagamento_primaria";

    /**
     * Same columns as the main table with id_forma_pagamento_primaria first; keep the two arrays
     * in step when adding a column.
     */
    String[][] COLUMNS = {{CL_ID_FORMA_PAGAMENTO_PRIMARIA, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_CODICE_ECR, "INTEGER"},
            {CL_CORRISPETTIVO_NON_RISCOSSO, "INTEGER"}, {CL_RESTO, "INTEGER"}, {CL_TIPO, "INTEGER"}, {CL_TAGLIO_MINIMO, "DOUBLE"},
            {CL_SATISPAY, "INTEGER"}, {CL_TYPE_SATISPAY, "INTEGER"}, {CL_ESCLUDI_PE, "INTEGER"}, {CL_ESCLUDI_CASSETTO_AUTOMATICO, "INTEGER"}, {CL_POS_DISABILITATO, "INTEGER"},
            {CL_ORDINAMENTO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * The item must contain id, id_forma_pagamento_primaria and descrizione.
     */
    static void createResyncContentValues(ContentValues cv, JsonObject item) {
        TableScripts.resync(cv, item, COLUMNS, "id", CL_ID_FORMA_PAGAMENTO_PRIMARIA, CL_DESCRIZIONE);
    }

    static StringBuilder select() {
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * formaPagamentoPrimaria is not read from this row but given by the caller. Unlike
     * FormePagamentoOneTable.cursor, escludi_cassetto_automatico is turned into a boolean here (==
     * 1, so 2 reads as false).
     */
    static FormaPagamentoTwo cursor(Cursor c, String formaPagamentoPrimaria) {
        FormaPagamentoTwo fp = new FormaPagamentoTwo(c.getInt(c.getColumnIndexOrThrow(_ID)), c.getInt(c.getColumnIndexOrThrow(CL_ID_FORMA_PAGAMENTO_PRIMARIA)),
                formaPagamentoPrimaria, c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getInt(c.getColumnIndexOrThrow(CL_CODICE_ECR)),
                c.getInt(c.getColumnIndexOrThrow(CL_CORRISPETTIVO_NON_RISCOSSO)), c.getInt(c.getColumnIndexOrThrow(CL_RESTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_TIPO)), c.getDouble(c.getColumnIndexOrThrow(CL_TAGLIO_MINIMO)),
                c.getInt(c.getColumnIndexOrThrow(CL_SATISPAY)) == 1, c.getInt(c.getColumnIndexOrThrow(CL_ESCLUDI_PE)) == 1,
                c.getInt(c.getColumnIndexOrThrow(CL_ESCLUDI_CASSETTO_AUTOMATICO)) == 1);
        // type_satispay is set afterwards, as the constructor takes no value for it.
        fp.setTypeSatispay(c.getInt(c.getColumnIndexOrThrow(CL_TYPE_SATISPAY)));
        return fp;
    }
}
