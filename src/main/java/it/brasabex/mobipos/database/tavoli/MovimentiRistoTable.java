/*
 * Maps open table-bill lines between MovimentoRisto objects and tb_movimenti_risto, reusing the
 * sale-line columns and writer of VenbanRowsTable. createTableScript and createIndex give the
 * schema, cv turns a line into ContentValues, and cursor rebuilds a line from a row read through
 * select. The three must change together: a column added to the schema needs a put in cv and a
 * read in cursor, or its value is lost on the round trip.
 */
package it.brasabex.mobipos.database.tavoli;

import android.content.ContentValues;
import android.database.Cursor;

import it.brasabex.mobipos.database.TableScripts;

import it.brasabex.mobipos.database.vendite.VenbanRowsTable;
import it.brasabex.mobipos.models.MovimentoRisto;

/**
 * Lines of the tables' bills before they are paid: the columns of a sale line
 * (VenbanRowsTable.RIGA_COLUMNS) plus table, room, bill, course, whether the line is in the bill
 * being paid (in_conto) and whether it went to the kitchen (trasmesso).
 */
public interface MovimentiRistoTable extends VenbanRowsTable {

    String TABLE_NAME = "tb_movimenti_risto"; //TABELLA

    String CL_IN_CONTO = "in_conto";
    String CL_ID_TAVOLO = "id_tavolo";
    String CL_ID_SALA = "id_sala";
    String CL_FIDELITY = "fidelity";
    String CL_N_CONTO = "n_conto";
    String CL_N_TURNO = "n_turno";
    String CL_TRASMESSO = "trasmesso";
    String CL_CONTRASSEGNA_PRONTO_KM = "contrassegna_pronto_km";
    String CL_NOTIFICA_KM = "notifica_km";

    static String createTableScript() {
        // The table's own nine columns; RIGA_COLUMNS supplies thirty more, so the script lists 39.
        String[][] own = {{CL_IN_CONTO, "INTEGER"}, {CL_ID_TAVOLO, "INTEGER"}, {CL_ID_SALA, "INTEGER"}, {CL_FIDELITY, "TEXT"},
                {CL_N_CONTO, "INTEGER"}, {CL_N_TURNO, "INTEGER"}, {CL_TRASMESSO, "INTEGER"}, {CL_CONTRASSEGNA_PRONTO_KM, "INTEGER"},
                {CL_NOTIFICA_KM, "INTEGER"}};
        // Own columns take positions 0 to 8 and the shared columns 9 to 38; the two copies fill
        // every slot, so no null entry reaches createScript.
        String[][] columns = new String[RIGA_COLUMNS.length + own.length][];
        System.arraycopy(own, 0, columns, 0, own.length);
        System.arraycopy(RIGA_COLUMNS, 0, columns, own.length, RIGA_COLUMNS.length);
        return TableScripts.createScript(TABLE_NAME, columns);
    }

    static String[] createIndex() {
        // The index leads with id_tavolo, so SQLite can use it for lookups by table, by table and
        // room, or by table, room and bill number, but not by n_conto alone.
        return new String[]{"CREATE INDEX INDMR001 ON " + TABLE_NAME + "(" + CL_ID_TAVOLO + "," + CL_ID_SALA + "," + CL_N_CONTO + ");"};
    }

    static StringBuilder select() {
        // A StringBuilder, so a caller can append a WHERE clause before running it; SELECT *
        // returns every column cursor reads.
        return new StringBuilder("SELECT * FROM ").append(TABLE_NAME);
    }

    static ContentValues cv(MovimentoRisto m) {
        ContentValues cv = new ContentValues();
        // No _ID is put, so an update with these values keeps the line's id.
        VenbanRowsTable.putRiga(cv, m);
        cv.put(CL_IN_CONTO, m.getInConto());
        cv.put(CL_ID_TAVOLO, m.getIdTavolo());
        cv.put(CL_ID_SALA, m.getIdSala());
        cv.put(CL_FIDELITY, m.getFidelity());
        cv.put(CL_N_CONTO, m.getnConto());
        cv.put(CL_N_TURNO, m.getnTurno());
        // trasmesso is stored as 1 or 0 and cursor reads it back as an int.
        cv.put(CL_TRASMESSO, m.getTrasmesso() ? 1 : 0);
        cv.put(CL_CONTRASSEGNA_PRONTO_KM, m.getContrassegnaProntoKitchenMonitor());
        cv.put(CL_NOTIFICA_KM, m.getNotificaKitchenMonitor());
        return cv;
    }

    static MovimentoRisto cursor(Cursor c) {
        // Arguments follow MovimentoRisto's constructor order, not the column order. Each
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks that column,
        // so a projection narrower than select fails here. extra_menu is true only for a stored 1.
        MovimentoRisto m = new MovimentoRisto(
                c.getLong(c.getColumnIndexOrThrow(_ID)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_PRODOTTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_IVA)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_COLORE)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_LISTINO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CASSIERE)),
                c.getInt(c.getColumnIndexOrThrow(CL_STAMPATO)),
                c.getLong(c.getColumnIndexOrThrow(CL_RIFERIMENTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_IN_CONTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_TAVOLO)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_SALA)),
                c.getString(c.getColumnIndexOrThrow(CL_TIPO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE_PRODOTTO_ECR)),
                c.getString(c.getColumnIndexOrThrow(CL_FRAZIONE_MIX)),
                c.getString(c.getColumnIndexOrThrow(CL_BARCODE)),
                c.getDouble(c.getColumnIndexOrThrow(CL_SCONTO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_QTY)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PREZZO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_PREZZO_SCONTATO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_INS)),
                c.getString(c.getColumnIndexOrThrow(CL_DATA_VAR)),
                c.getString(c.getColumnIndexOrThrow(CL_FIDELITY)),
                c.getInt(c.getColumnIndexOrThrow(CL_N_CONTO)),
                c.getInt(c.getColumnIndexOrThrow(CL_N_TURNO)),
                c.getInt(c.getColumnIndexOrThrow(CL_TRASMESSO)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TARA)),
                c.getLong(c.getColumnIndexOrThrow(CL_REMOTE_VENBAN_ROW_ID)),
                c.getLong(c.getColumnIndexOrThrow(CL_REMOTE_VENBAN_ID)),
                c.getString(c.getColumnIndexOrThrow(CL_MATRICOLA_RESO)),
                c.getInt(c.getColumnIndexOrThrow(CL_Z_CLOSURE_RESO)),
                c.getString(c.getColumnIndexOrThrow(CL_DATE_RESO)),
                c.getInt(c.getColumnIndexOrThrow(CL_NUMERO_RESO)),
                c.getLong(c.getColumnIndexOrThrow(CL_REFUNDED_VID)),
                c.getLong(c.getColumnIndexOrThrow(CL_ID_SEZIONE_MENU)),
                c.getInt(c.getColumnIndexOrThrow(CL_EXTRA_MENU)) == 1,
                c.getInt(c.getColumnIndexOrThrow(CL_ID_CAMERIERE)));
        // The two kitchen-monitor values are not constructor arguments, so they are set
        // afterwards; without these lines every line read back would lose them.
        m.setContrassegnaProntoKitchenMonitor(c.getInt(c.getColumnIndexOrThrow(CL_CONTRASSEGNA_PRONTO_KM)));
        m.setNotificaKitchenMonitor(c.getInt(c.getColumnIndexOrThrow(CL_NOTIFICA_KM)));
        return m;
    }
}
