/*
 * Maps till sales between Venban objects and tb_venban: COLUMNS and createTableScript define the
 * table, createIndex adds two lookup indexes, cv writes a sale and cursor reads one back. Fidelity
 * data, kept on the sale as a separate VenbanFidelity, is flattened into four columns on write and
 * rebuilt on read. Booleans are stored as 1 or 0 and handed back to the Venban constructor as
 * ints. A column added to COLUMNS needs a put in cv and a read in cursor, or its value is lost on
 * the round trip.
 */
package it.brasabex.mobipos.database.vendite;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.database.TableScripts;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;

import java.util.ArrayList;

/**
 * Sales of the till (testata): one row a receipt or pre-bill, its rows in tb_venban_rows and its
 * payments in tb_venban_payments under its id.
 */
public interface VenbanTable extends BaseColumns {

    String TABLE_NAME = "tb_venban"; //TABELLA

    String CL_ID_PUNTO_VENDITA = "id_punto_vendita";
    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_NUMERO = "numero";
    String CL_TIPO_PAGAMENTO = "tipo_pagamento";
    String CL_PAGA1 = "paga1";
    String CL_PAGA2 = "paga2";
    String CL_PAGA3 = "paga3";
    String CL_PAGA4 = "paga4";
    String CL_PAGA9 = "paga9";
    String CL_PAGA10 = "paga10";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_DATA = "data";
    String CL_DATA_INS = "data_ins";
    String CL_DATA_VAR = "data_var";
    /**
     * Typed DOUBLE in COLUMNS, so a fractional piece count such as 2.5 is kept as is.
     */
    String CL_TOTALE_PEZZI = "totale_pezzi";
    String CL_TOTALE = "totale";
    String CL_ID_CLIENTE = "id_cliente";
    String CL_N_CONTO = "n_conto";
    String CL_COMPLETED = "completed";
    String CL_TIPO_MOVIMENTO = "tipo_movimento";
    String CL_MATRICOLA = "matricola";
    String CL_TOTALE_SCONTATO = "totale_scontato";
    String CL_LOCKED = "locked";
    String CL_SEGUE_FATTURA = "segue_fattura";
    String CL_ID_TAVOLO = "id_tavolo";
    String CL_ID_SALA = "id_sala";
    String CL_NUMERO_TICKET = "numero_ticket";
    String CL_INVOICED = "invoiced";
    String CL_SYNC = "sync";
    String CL_FISCALE_STAMPATO = "fiscale_stampato";
    String CL_CODICE_LOTTERIA = "codice_lotteria";
    String CL_Z_CLOSURE = "z_closure";
    String CL_OLD_NUMERO = "old_numero";
    String CL_RF_PRINTED = "rf_printed";
    String CL_OLD_DATA = "old_data";
    String CL_RISTAMPA_FISCALE = "ristampa_fiscale";
    String CL_PAGA_RESO_MERCE = "paga_reso_merce";
    String CL_ID_ORDINE_ESTORE = "id_ordine_estore";
    String CL_ID_REMOTO = "id_remoto";
    String CL_REFUNDED_VID = "refunded_vid";
    String CL_SCONTRINO_PARLANTE = "scontrino_parlante";
    String CL_FISCAL_VOID_DATE = "fiscal_void_date";
    String CL_ID_FIDELITY = "id_fidelity";
    String CL_NUM_CARD_FIDELITY = "num_card_fidelity";
    /**
     * punti_presi is a DOUBLE column and punti_usati an INTEGER one, so only the points earned can
     * hold a fraction.
     */
    String CL_PUNTI_PRESI = "punti_presi";
    String CL_PUNTI_USATI = "punti_usati";
    String CL_ID_ORDINE_CLOUD = "id_ordine_cloud";
    String CL_STAMPATO_DA_FISCALE_ORDINI = "stampato_da_fiscale_ordini";
    String CL_BOOKING_ID = "booking_id";

    /**
     * Every column but the id, with its SQLite type: TEXT for strings, DOUBLE for amounts, INTEGER
     * for ids, counters and flags.
     */
    String[][] COLUMNS = {
            {CL_ID_PUNTO_VENDITA, "INTEGER"}, {CL_ID_PUNTO_CASSA, "INTEGER"}, {CL_NUMERO, "INTEGER"}, {CL_TIPO_PAGAMENTO, "INTEGER"},
            {CL_PAGA1, "DOUBLE"}, {CL_PAGA2, "DOUBLE"}, {CL_PAGA3, "DOUBLE"}, {CL_PAGA4, "DOUBLE"}, {CL_PAGA9, "DOUBLE"},
            {CL_PAGA10, "DOUBLE"}, {CL_ID_CASSIERE, "INTEGER"}, {CL_DATA, "TEXT"}, {CL_DATA_INS, "TEXT"}, {CL_DATA_VAR, "TEXT"},
            {CL_TOTALE_PEZZI, "DOUBLE"}, {CL_TOTALE, "DOUBLE"}, {CL_ID_CLIENTE, "INTEGER"}, {CL_N_CONTO, "INTEGER"},
            {CL_COMPLETED, "INTEGER"}, {CL_TIPO_MOVIMENTO, "TEXT"}, {CL_MATRICOLA, "TEXT"}, {CL_TOTALE_SCONTATO, "DOUBLE"},
            {CL_LOCKED, "INTEGER"}, {CL_SEGUE_FATTURA, "INTEGER"}, {CL_ID_TAVOLO, "INTEGER"}, {CL_ID_SALA, "INTEGER"},
            {CL_NUMERO_TICKET, "INTEGER"}, {CL_INVOICED, "INTEGER"}, {CL_SYNC, "INTEGER"}, {CL_FISCALE_STAMPATO, "INTEGER"},
            {CL_CODICE_LOTTERIA, "TEXT"}, {CL_Z_CLOSURE, "INTEGER"}, {CL_OLD_NUMERO, "INTEGER"}, {CL_RF_PRINTED, "INTEGER"}, {CL_OLD_DATA, "TEXT"},
            {CL_RISTAMPA_FISCALE, "INTEGER"}, {CL_PAGA_RESO_MERCE, "DOUBLE"}, {CL_ID_ORDINE_ESTORE, "INTEGER"},
            {CL_ID_REMOTO, "INTEGER"}, {CL_REFUNDED_VID, "INTEGER"}, {CL_SCONTRINO_PARLANTE, "TEXT"}, {CL_FISCAL_VOID_DATE, "TEXT"},
            {CL_ID_FIDELITY, "INTEGER"}, {CL_NUM_CARD_FIDELITY, "TEXT"}, {CL_PUNTI_PRESI, "DOUBLE"}, {CL_PUNTI_USATI, "INTEGER"},
            {CL_ID_ORDINE_CLOUD, "INTEGER"}, {CL_STAMPATO_DA_FISCALE_ORDINI, "INTEGER"}, {CL_BOOKING_ID, "INTEGER"}
    };

    static String createTableScript() {
        // Every column comes from COLUMNS, 49 in all.
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    static String[] createIndex() {
        // INDVE001 serves lookups by receipt number; INDVE002 leads with id_tavolo, so it serves
        // searches by table, by table and room, or by table, room and bill, the same key INDMR001
        // indexes on the table lines.
        return new String[]{
                "CREATE INDEX INDVE001 ON " + TABLE_NAME + "(" + CL_NUMERO + ");",
                "CREATE INDEX INDVE002 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + "," + CL_ID_SALA + "," + CL_N_CONTO + ");"
        };
    }

    static StringBuilder select() {
        // A StringBuilder so callers can append a WHERE clause; SELECT * returns every column
        // cursor reads.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    /**
     * The columns of a sale; the id only when it has one (0 lets SQLite give it).
     */
    static ContentValues cv(Venban v) {
        ContentValues cv = new ContentValues();
        // Only a positive id is put; an id of 0 or below leaves _ID out of the values, while a
        // sale with id 15 yields values carrying _ID 15.
        if (v.getId() > 0) {
            cv.put(_ID, v.getId());
        }
        cv.put(CL_ID_PUNTO_VENDITA, v.getIdPuntoVendita());
        cv.put(CL_ID_PUNTO_CASSA, v.getIdPuntoCassa());
        cv.put(CL_NUMERO, v.getNumero());
        cv.put(CL_TIPO_PAGAMENTO, v.getTipoPagamento());
        cv.put(CL_PAGA1, v.getPaga1());
        cv.put(CL_PAGA2, v.getPaga2());
        cv.put(CL_PAGA3, v.getPaga3());
        cv.put(CL_PAGA4, v.getPaga4());
        cv.put(CL_PAGA9, v.getPaga9());
        cv.put(CL_PAGA10, v.getPaga10());
        cv.put(CL_ID_CASSIERE, v.getIdCassiere());
        cv.put(CL_DATA, v.getData());
        cv.put(CL_DATA_INS, v.getDataIns());
        cv.put(CL_DATA_VAR, v.getDataVar());
        cv.put(CL_TOTALE_PEZZI, v.getTotalePezzi());
        cv.put(CL_TOTALE, v.getTotale());
        cv.put(CL_ID_CLIENTE, v.getIdCliente());
        cv.put(CL_N_CONTO, v.getNConto());
        // This flag and the others below (locked, segue_fattura, invoiced, sync, fiscale_stampato,
        // rf_printed, ristampa_fiscale, stampato_da_fiscale_ordini) become 1 for true and 0 for
        // false.
        cv.put(CL_COMPLETED, v.getCompleted() ? 1 : 0);
        cv.put(CL_TIPO_MOVIMENTO, v.getTipoMovimento());
        cv.put(CL_MATRICOLA, v.getMatricola());
        cv.put(CL_TOTALE_SCONTATO, v.getTotaleScontato());
        cv.put(CL_LOCKED, v.isLocked() ? 1 : 0);
        cv.put(CL_SEGUE_FATTURA, v.isSegueFattura() ? 1 : 0);
        cv.put(CL_ID_TAVOLO, v.getIdTavolo());
        cv.put(CL_ID_SALA, v.getIdSala());
        cv.put(CL_NUMERO_TICKET, v.getNumeroTicket());
        cv.put(CL_INVOICED, v.getInvoiced() ? 1 : 0);
        cv.put(CL_SYNC, v.getSync() ? 1 : 0);
        cv.put(CL_FISCALE_STAMPATO, v.getFiscaleStampato() ? 1 : 0);
        cv.put(CL_CODICE_LOTTERIA, v.getCodiceLotteria());
        cv.put(CL_Z_CLOSURE, v.getzClosure());
        // Written here like any column, but read back in cursor through a setter, since the Venban
        // constructor takes no such argument.
        cv.put(CL_OLD_NUMERO, v.getOldNumero());
        cv.put(CL_RF_PRINTED, v.isRfPrinted() ? 1 : 0);
        cv.put(CL_OLD_DATA, v.getOldData());
        cv.put(CL_RISTAMPA_FISCALE, v.getRistampaFiscale() ? 1 : 0);
        cv.put(CL_PAGA_RESO_MERCE, v.getPagaResoMerce());
        cv.put(CL_ID_ORDINE_ESTORE, v.getIdOrdineEstore());
        cv.put(CL_ID_REMOTO, v.getIdRemoto());
        cv.put(CL_REFUNDED_VID, v.getRefundedVid());
        cv.put(CL_SCONTRINO_PARLANTE, v.getScontrinoParlante());
        cv.put(CL_FISCAL_VOID_DATE, v.getFiscalVoidDate());
        // A sale with no fidelity data still writes all four fidelity columns, taken from a fresh
        // VenbanFidelity; cursor always builds one, so such a sale comes back holding a
        // VenbanFidelity object, not null.
        VenbanFidelity f = v.getVenbanFidelity() != null ? v.getVenbanFidelity() : new VenbanFidelity();
        cv.put(CL_ID_FIDELITY, f.getIdFidelity());
        cv.put(CL_NUM_CARD_FIDELITY, f.getNumCard());
        cv.put(CL_PUNTI_PRESI, f.getPuntiPresi());
        cv.put(CL_PUNTI_USATI, f.getPuntiUsati());
        cv.put(CL_ID_ORDINE_CLOUD, v.getIdOrdineCloud());
        cv.put(CL_STAMPATO_DA_FISCALE_ORDINI, v.isStampatoDaFiscaleOrdini() ? 1 : 0);
        cv.put(CL_BOOKING_ID, v.getBookingId());
        return cv;
    }

    /**
     * The sale of the cursor's row; its custom payments are read apart (tb_venban_payments).
     */
    static Venban cursor(Cursor c) {
        // Arguments follow Venban's constructor order, not the column order. The custom payments
        // start as an empty list and the boolean argument after id_remoto gets false, as no column
        // feeds either. numero_ticket is read as a long while the other counters are ints. Any
        // getColumnIndexOrThrow throws IllegalArgumentException when the query lacks that column,
        // so a projection narrower than select fails here.
        Venban v = new Venban(
                c.getLong(c.getColumnIndexOrThrow(_ID)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PUNTO_VENDITA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PUNTO_CASSA)),
                c.getInt(c.getColumnIndexOrThrow(CL_NUMERO)),
                c.getInt(c.getColumnIndexOrThrow(CL_TIPO_PAGAMENTO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA1)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA2)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA3)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA4)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA9)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA10)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_INS)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_VAR)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE_PEZZI)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CLIENTE)),
                c.getInt(c.getColumnIndexOrThrow(CL_N_CONTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_COMPLETED)),
                c.getString(c.getColumnIndexOrThrow(CL_TIPO_MOVIMENTO)),
                c.getString(c.getColumnIndexOrThrow(CL_MATRICOLA)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE_SCONTATO)),
                c.getInt(c.getColumnIndexOrThrow(CL_LOCKED)),
                c.getInt(c.getColumnIndexOrThrow(CL_SEGUE_FATTURA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_TAVOLO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_SALA)),
                c.getLong(c.getColumnIndexOrThrow(CL_NUMERO_TICKET)),
                c.getInt(c.getColumnIndexOrThrow(CL_INVOICED)),
                c.getInt(c.getColumnIndexOrThrow(CL_SYNC)),
                c.getInt(c.getColumnIndexOrThrow(CL_FISCALE_STAMPATO)),
                c.getString(c.getColumnIndexOrThrow(CL_CODICE_LOTTERIA)),
                c.getInt(c.getColumnIndexOrThrow(CL_Z_CLOSURE)),
                c.getInt(c.getColumnIndexOrThrow(CL_RF_PRINTED)),
                c.getString(c.getColumnIndexOrThrow(CL_OLD_DATA)),
                c.getInt(c.getColumnIndexOrThrow(CL_RISTAMPA_FISCALE)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PAGA_RESO_MERCE)),
                new ArrayList<>(),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_ORDINE_ESTORE)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_REMOTO)),
                false,
                c.getLong(c.getColumnIndexOrThrow(CL_REFUNDED_VID)),
                c.getString(c.getColumnIndexOrThrow(CL_SCONTRINO_PARLANTE)),
                c.getString(c.getColumnIndexOrThrow(CL_FISCAL_VOID_DATE)),
                new VenbanFidelity(c.getLong(c.getColumnIndexOrThrow(CL_ID_FIDELITY)), c.getString(c.getColumnIndexOrThrow(CL_NUM_CARD_FIDELITY)),
                        c.getDouble(c.getColumnIndexOrThrow(CL_PUNTI_PRESI)), c.getInt(c.getColumnIndexOrThrow(CL_PUNTI_USATI))),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_ORDINE_CLOUD)),
                c.getInt(c.getColumnIndexOrThrow(CL_STAMPATO_DA_FISCALE_ORDINI)),
                c.getInt(c.getColumnIndexOrThrow(CL_BOOKING_ID)));
        // old_numero is not a constructor argument, so it is set after construction; without this
        // line every sale read back would lose it.
        v.setOldNumero(c.getInt(c.getColumnIndexOrThrow(CL_OLD_NUMERO)));
        return v;
    }
}
