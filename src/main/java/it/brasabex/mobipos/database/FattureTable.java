/*
 * Maps Fattura model objects to and from the tb_fatture SQLite table. createTableScript and
 * createIndex build the schema, and cv turns a Fattura into ContentValues for an insert. select
 * and cursor read rows back into Fattura objects, including the nested FtPaData that is rebuilt
 * from the contract and administrative-reference columns. The schema, the write path and the read
 * path all use the same column constants, so adding or renaming a column means changing all three
 * together.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import it.brasabex.mobipos.models.anagrafica.RiferimentoAmministrativo;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.ftpa.FtPaData;
import it.brasabex.mobipos.models.ftpa.RiferimentoContratto;

import java.text.MessageFormat;

interface FattureTable extends BaseColumns {
    String TABLE_NAME = "tb_fatture";
    String CL_NUMERO_SCONTRINO = "numero_scontrino";
    String CL_ID_PUNTO_VENDITA = "id_punto_vendita";
    String CL_ID_PUNTO_CASSA = "id_punto_cassa";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_NUMERO_FATTURA = "numero_fattura";
    String CL_SERIE_FATTURA = "serie_fattura";
    String CL_DATA_FATTURA = "data_fattura";
    String CL_ID_CLIENTE = "id_cliente";
    String CL_ID_VENBAN = "id_venban";
    String CL_RF_PRINTED = "rf_printed";
    String CL_RESYNC = "resync";
    String CL_ID_PAGAMENTO = "id_pagamento";
    String CL_IMPORTO = "importo";
    String CL_FATTURA_DIRETTA = "fattura_diretta";
    String CL_ORA_FATTURA = "ora_fattura";
    String CL_PROFORMA = "proforma";
    String CL_SPLITPAYMENT = "splitPayment";
    String CL_RIFERIMENTO_AMMINISTRATIVO = "riferimentoAmministrativo";
    String CL_TIPO_CONTRATTO = "tipoContratto";
    String CL_IDENT_CONTRATTO = "identificativoContratto";
    String CL_DATA_CONTRATTO = "dataContratto";
    String CL_CODICE_COMESSA_CONVE = "codiceCommessaConvenzione";
    String CL_CIG = "cig";
    String CL_CUP = "cup";
    String CL_NOTE = "note";
    String CL_SYNC = "sync";
    String CL_LIST_OF_VENBAN_ID = "list_of_venban_id";
    String CL_NOTA_CREDITO = "nota_credito";

    /**
     * Lists every column, _id included, in the same order as the column arguments passed to
     * createTableScript.
     */
    String[] COLUMNS = new String[]{
            _ID,
            CL_NUMERO_SCONTRINO,
            CL_ID_PUNTO_VENDITA,
            CL_ID_PUNTO_CASSA,
            CL_ID_CASSIERE,
            CL_NUMERO_FATTURA,
            CL_SERIE_FATTURA,
            CL_DATA_FATTURA,
            CL_ID_CLIENTE,
            CL_SYNC,
            CL_ID_VENBAN,
            CL_IMPORTO,
            CL_LIST_OF_VENBAN_ID,
            CL_RF_PRINTED,
            CL_RESYNC,
            CL_ID_PAGAMENTO,
            CL_FATTURA_DIRETTA,
            CL_ORA_FATTURA,
            CL_PROFORMA,
            CL_SPLITPAYMENT,
            CL_RIFERIMENTO_AMMINISTRATIVO,
            CL_TIPO_CONTRATTO,
            CL_IDENT_CONTRATTO,
            CL_DATA_CONTRATTO,
            CL_CODICE_COMESSA_CONVE,
            CL_CIG,
            CL_CUP,
            CL_NOTE,
            CL_NOTA_CREDITO
    };

    static String createTableScript() {
        // Placeholders are positional: {0} is the table name and {1} to {29} take the column
        // arguments in the order they are passed, so {12} is importo (DOUBLE) and {29} is
        // nota_credito. Inserting a column means renumbering every later placeholder and keeping
        // the argument list in step. Serie, data, ora, the venban id list, note and the contract
        // fields are TEXT, and every column except _id is NOT NULL, so an insert must supply all
        // of them.
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "{2} INTEGER NOT NULL," +
                        "{3} INTEGER NOT NULL," +
                        "{4} INTEGER NOT NULL," +
                        "{5} INTEGER NOT NULL," +
                        "{6} INTEGER NOT NULL," +
                        "{7} TEXT NOT NULL," +
                        "{8} TEXT NOT NULL," +
                        "{9} INTEGER NOT NULL," +
                        "{10} INTEGER NOT NULL," +
                        "{11} INTEGER NOT NULL," +
                        "{12} DOUBLE NOT NULL," +
                        "{13} TEXT NOT NULL," +
                        "{14} INTEGER NOT NULL," +
                        "{15} INTEGER NOT NULL," +
                        "{16} INTEGER NOT NULL," +
                        "{17} INTEGER NOT NULL," +
                        "{18} TEXT NOT NULL," +
                        "{19} INTEGER NOT NULL," +
                        "{20} INTEGER NOT NULL," +
                        "{21} TEXT NOT NULL," +
                        "{22} TEXT NOT NULL," +
                        "{23} TEXT NOT NULL," +
                        "{24} TEXT NOT NULL," +
                        "{25} TEXT NOT NULL," +
                        "{26} TEXT NOT NULL," +
                        "{27} TEXT NOT NULL," +
                        "{28} TEXT NOT NULL," +
                        "{29} INTEGER NOT NULL" +
                        ");", TABLE_NAME, _ID, CL_NUMERO_SCONTRINO, CL_ID_PUNTO_VENDITA,
                CL_ID_PUNTO_CASSA, CL_ID_CASSIERE, CL_NUMERO_FATTURA, CL_SERIE_FATTURA,
                CL_DATA_FATTURA, CL_ID_CLIENTE, CL_SYNC, CL_ID_VENBAN, CL_IMPORTO, CL_LIST_OF_VENBAN_ID,
                CL_RF_PRINTED, CL_RESYNC, CL_ID_PAGAMENTO, CL_FATTURA_DIRETTA, CL_ORA_FATTURA, CL_PROFORMA,
                CL_SPLITPAYMENT, CL_RIFERIMENTO_AMMINISTRATIVO, CL_TIPO_CONTRATTO, CL_IDENT_CONTRATTO,
                CL_DATA_CONTRATTO, CL_CODICE_COMESSA_CONVE, CL_CIG, CL_CUP, CL_NOTE, CL_NOTA_CREDITO);
    }


    static StringBuilder select() {
        // Selects tb_fatture.* rather than a bare star, so if a caller appends a JOIN the result
        // still carries only this table's columns, the names cursor looks up. The builder is
        // returned open for such clauses.
        return new StringBuilder("SELECT ")
                .append(TABLE_NAME + ".* ")
                .append(" FROM ")
                .append(TABLE_NAME);
    }

    static Fattura cursor(Cursor c) {
        // Each column is found by name with getColumnIndexOrThrow, which throws
        // IllegalArgumentException if the query did not return it. Column order in the result
        // therefore doesn't matter, but constructor order does: id_cliente comes before
        // serie_fattura here, unlike in the table, and resync is not read. The administrative
        // reference is rebuilt with an empty first argument and true as its third. nota_credito
        // becomes true only when the stored integer is exactly 1, so 0 or any other value yields
        // false.
        return new Fattura(
                c.getInt(c.getColumnIndexOrThrow(_ID)),
                c.getInt(c.getColumnIndexOrThrow(CL_NUMERO_SCONTRINO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PUNTO_VENDITA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PUNTO_CASSA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                c.getInt(c.getColumnIndexOrThrow(CL_NUMERO_FATTURA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CLIENTE)),
                c.getString(c.getColumnIndexOrThrow(CL_SERIE_FATTURA)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_FATTURA)),
                c.getInt(c.getColumnIndexOrThrow(CL_SYNC)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_VENBAN)),
                c.getDouble(c.getColumnIndexOrThrow(CL_IMPORTO)),
                c.getString(c.getColumnIndexOrThrow(CL_LIST_OF_VENBAN_ID)),
                c.getInt(c.getColumnIndexOrThrow(CL_RF_PRINTED)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_PAGAMENTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_FATTURA_DIRETTA)),
                c.getString(c.getColumnIndexOrThrow(CL_ORA_FATTURA)),
                c.getInt(c.getColumnIndexOrThrow(CL_PROFORMA)),
                c.getInt(c.getColumnIndexOrThrow(CL_SPLITPAYMENT)),
                new FtPaData(new RiferimentoAmministrativo(
                        "", c.getString(c.getColumnIndexOrThrow(CL_RIFERIMENTO_AMMINISTRATIVO)), true),
                        new RiferimentoContratto(
                                c.getString(c.getColumnIndexOrThrow(CL_TIPO_CONTRATTO)),
                                c.getString(c.getColumnIndexOrThrow(CL_IDENT_CONTRATTO)),
                                c.getString(c.getColumnIndexOrThrow(CL_DATA_CONTRATTO)),
                                c.getString(c.getColumnIndexOrThrow(CL_CODICE_COMESSA_CONVE)),
                                c.getString(c.getColumnIndexOrThrow(CL_CIG)),
                                c.getString(c.getColumnIndexOrThrow(CL_CUP)))),
                c.getString(c.getColumnIndexOrThrow(CL_NOTE)),
                c.getInt(c.getColumnIndexOrThrow(CL_NOTA_CREDITO)) == 1
        );
    }


    static ContentValues cv(Fattura fattura) {
        // No _id is put, so AUTOINCREMENT assigns it on insert. The method only builds the values
        // and writes nothing itself.
        ContentValues content = new ContentValues();
        content.put(CL_NUMERO_SCONTRINO, fattura.getNumeroScontrino());
        content.put(CL_ID_PUNTO_VENDITA, fattura.getIdPuntoVendita());
        content.put(CL_ID_PUNTO_CASSA, fattura.getIdPuntoCassa());
        content.put(CL_ID_CASSIERE, fattura.getIdCassiere());
        content.put(CL_NUMERO_FATTURA, fattura.getNumeroFattura());
        content.put(CL_SERIE_FATTURA, fattura.getSerieFattura());
        content.put(CL_DATA_FATTURA, fattura.getDataFattura());
        content.put(CL_ID_CLIENTE, fattura.getIdCliente());
        content.put(CL_SYNC, fattura.getJustSync());
        content.put(CL_ID_VENBAN, fattura.getIdVenban());
        content.put(CL_IMPORTO, fattura.getImporto());
        content.put(CL_LIST_OF_VENBAN_ID, fattura.getListOfVenbanId());
        // New rows always start with rf_printed and resync set to false, which Android stores as 0
        // in these INTEGER columns, whatever the Fattura holds.
        content.put(CL_RF_PRINTED, false);
        content.put(CL_RESYNC, false);
        content.put(CL_ID_PAGAMENTO, fattura.getIdPagamentoFTPA());
        content.put(CL_FATTURA_DIRETTA, fattura.getFatturaDiretta());
        content.put(CL_ORA_FATTURA, fattura.getOraFattura());
        content.put(CL_PROFORMA, fattura.getProforma());
        content.put(CL_SPLITPAYMENT, fattura.isSplitPayment());
        // The FtPaData and both of its references must be non-null, or these chained getters throw
        // NullPointerException. A null string returned from any of them breaks the column's NOT
        // NULL constraint when the row is inserted.
        content.put(CL_RIFERIMENTO_AMMINISTRATIVO, fattura.getFtPaData().getRiferimentoAmministrativo().getRiferimento());
        content.put(CL_TIPO_CONTRATTO, fattura.getFtPaData().getRiferimentoContratto().getTipoContratto());
        content.put(CL_IDENT_CONTRATTO, fattura.getFtPaData().getRiferimentoContratto().getIdentificativoContratto());
        content.put(CL_DATA_CONTRATTO, fattura.getFtPaData().getRiferimentoContratto().getDataContratto());
        content.put(CL_CODICE_COMESSA_CONVE, fattura.getFtPaData().getRiferimentoContratto().getCodiceCommessaConvenzione());
        content.put(CL_CIG, fattura.getFtPaData().getRiferimentoContratto().getCig());
        content.put(CL_CUP, fattura.getFtPaData().getRiferimentoContratto().getCup());
        content.put(CL_NOTE, fattura.getNote());
        // cursor turns this column back into a boolean by comparing the stored integer with 1.
        content.put(CL_NOTA_CREDITO, fattura.isNotaCredito());
        return content;
    }

    static String[] createIndex() {
        // Returns eight CREATE INDEX statements for the caller to run once the table exists. Index
        // names are shared across a whole SQLite database, so the INDFA names must not repeat
        // those used for other tables.
        return new String[]{
                "CREATE INDEX INDFA001 ON " + TABLE_NAME + "(" + _ID + ");",
                "CREATE INDEX INDFA002 ON " + TABLE_NAME + "(" + CL_NUMERO_FATTURA + ");",
                "CREATE INDEX INDFA003 ON " + TABLE_NAME + "(" + CL_SERIE_FATTURA + ");",
                "CREATE INDEX INDFA004 ON " + TABLE_NAME + "(" + CL_DATA_FATTURA + ");",
                "CREATE INDEX INDFA005 ON " + TABLE_NAME + "(" + CL_ID_CLIENTE + ");",
                "CREATE INDEX INDFA006 ON " + TABLE_NAME + "(" + CL_SYNC + ");",
                "CREATE INDEX INDFA007 ON " + TABLE_NAME + "(" + CL_ID_VENBAN + ");",
                "CREATE INDEX INDFA008 ON " + TABLE_NAME + "(" + CL_LIST_OF_VENBAN_ID + ");"
        };
    }


}
