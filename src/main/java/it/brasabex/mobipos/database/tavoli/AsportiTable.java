/*
 * Stores the take-away orders in tb_asporti. values() turns an Asporto into the ContentValues of
 * its order fields. cursor() rebuilds an Asporto from a row, then sets the id, total, number and
 * state that values() does not write. tipo and stato hold enum ordinals, so the stored numbers
 * depend on the order of those enums' constants.
 */
package it.brasabex.mobipos.database.tavoli;

import android.content.ContentValues;
import android.database.Cursor;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.tavoli.Asporto;

/**
 * The take-away orders: a bill of the take-away room (room 0) with its customer, delivery time,
 * kind, address, rider, payment, number of the day and state (0 open, 1 with its receipt).
 */
public interface AsportiTable extends TableScripts {

    String TABLE_NAME = "tb_asporti";

    String CL_DESCRIZIONE = "descrizione";
    String CL_ID_CLIENTE = "id_cliente";
    String CL_DATA_ORA_CONSEGNA = "data_ora_consegna";
    String CL_NOTE = "note";
    String CL_INDIRIZZO = "indirizzo";
    String CL_DESC_RIDER = "desc_rider";
    String CL_TIPO = "tipo";
    String CL_RESTO = "resto";
    String CL_PAGATO_CON = "pagato_con";
    String CL_TIPO_PAGAMENTO = "tipo_pagamento";
    String CL_TOTALE = "totale";
    String CL_NUMERO = "numero";
    String CL_STATO = "stato";
    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_ID_VENBAN = "id_venban";
    String CL_STAMPATO = "stampato";

    String[][] COLUMNS = {{CL_DESCRIZIONE, "TEXT"}, {CL_ID_CLIENTE, "INTEGER"}, {CL_DATA_ORA_CONSEGNA, "TEXT"}, {CL_NOTE, "TEXT"},
            {CL_INDIRIZZO, "TEXT"}, {CL_DESC_RIDER, "TEXT"}, {CL_TIPO, "INTEGER"}, {CL_RESTO, "DOUBLE"}, {CL_PAGATO_CON, "DOUBLE"},
            {CL_TIPO_PAGAMENTO, "INTEGER"}, {CL_TOTALE, "DOUBLE"}, {CL_NUMERO, "INTEGER"}, {CL_STATO, "INTEGER"},
            {CL_ID_PUNTO_CASSA, "INTEGER"}, {CL_ID_VENBAN, "INTEGER"}, {CL_STAMPATO, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * Only the ten fields taken by the Asporto constructor are put, and no _ID, so an insert gets
     * an AUTOINCREMENT id. totale, numero, stato, id_punto_cassa, id_venban and stampato take
     * their default 0 on insert and are left as they are on update.
     */
    static ContentValues values(Asporto a) {
        ContentValues cv = new ContentValues();
        cv.put(CL_DESCRIZIONE, a.getDescrizione());
        cv.put(CL_ID_CLIENTE, a.getIdClienteAsporto());
        cv.put(CL_DATA_ORA_CONSEGNA, a.getDataOraConsegna());
        cv.put(CL_NOTE, a.getNote());
        cv.put(CL_INDIRIZZO, a.getIndirizzo());
        cv.put(CL_DESC_RIDER, a.getDescRider());
        // The kind is stored as its ordinal and read back as a plain int by the constructor in
        // cursor().
        cv.put(CL_TIPO, a.getTipo().ordinal());
        cv.put(CL_RESTO, a.getRestoCosegnato());
        cv.put(CL_PAGATO_CON, a.getPagatoCon());
        cv.put(CL_TIPO_PAGAMENTO, a.getTipoPagamentoInt());
        return cv;
    }

    static Asporto cursor(Cursor c) {
        // The constructor takes the same ten values in the order values() writes them.
        Asporto a = new Asporto(c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getInt(c.getColumnIndexOrThrow(CL_ID_CLIENTE)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_ORA_CONSEGNA)), c.getString(c.getColumnIndexOrThrow(CL_NOTE)),
                c.getString(c.getColumnIndexOrThrow(CL_INDIRIZZO)), c.getString(c.getColumnIndexOrThrow(CL_DESC_RIDER)),
                c.getInt(c.getColumnIndexOrThrow(CL_TIPO)), c.getDouble(c.getColumnIndexOrThrow(CL_RESTO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGATO_CON)), c.getInt(c.getColumnIndexOrThrow(CL_TIPO_PAGAMENTO)));
        // The id, total and number are set after construction because the constructor takes only
        // the order fields.
        a.setId(c.getInt(c.getColumnIndexOrThrow(_ID)));
        a.setTotale(c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE)));
        a.setNumero(c.getInt(c.getColumnIndexOrThrow(CL_NUMERO)));
        // The stored number indexes Stato.values(), so a number past the last constant throws
        // ArrayIndexOutOfBoundsException.
        a.setStato(Asporto.Stato.values()[c.getInt(c.getColumnIndexOrThrow(CL_STATO))]);
        return a;
    }
}
