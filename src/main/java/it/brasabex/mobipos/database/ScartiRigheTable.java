/*
 * Holds the rows of the waste movements, each linked by id_scarto to a tb_scarti row. cv turns a
 * ScartoRiga into ContentValues under a given parent id, and cursor maps a stored row back. No
 * sync mapping exists here, since the rows are written at the till.
 */
package it.brasabex.mobipos.database;

import android.content.ContentValues;
import android.database.Cursor;

import it.brasabex.mobipos.models.magazzino.ScartoRiga;

/**
 * The rows of the waste movements (tb_scarti): product, unit, quantity, amount and row type.
 */
public interface ScartiRigheTable extends TableScripts {

    String TABLE_NAME = "tb_scarti_righe";

    String CL_ID_SCARTO = "id_scarto";
    String CL_ID_PRODOTTO = "id_prodotto";
    String CL_DESCRIZIONE = "descrizione";
    String CL_UOM = "uom";
    String CL_ID_UOM = "id_uom";
    String CL_QTY = "qty";
    String CL_TOTALE = "totale";
    String CL_TIPO = "tipo";

    String[][] COLUMNS = {{CL_ID_SCARTO, "INTEGER"}, {CL_ID_PRODOTTO, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}, {CL_UOM, "TEXT"},
            {CL_ID_UOM, "INTEGER"}, {CL_QTY, "DOUBLE"}, {CL_TOTALE, "DOUBLE"}, {CL_TIPO, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }

    /**
     * _id is not put, so the database assigns it. idScarto links the row to its waste movement, so
     * that id must be known before the rows are written.
     */
    static ContentValues cv(long idScarto, ScartoRiga riga) {
        ContentValues cv = new ContentValues();
        cv.put(CL_ID_SCARTO, idScarto);
        cv.put(CL_ID_PRODOTTO, riga.getIdProdotto());
        cv.put(CL_DESCRIZIONE, riga.getDescrizioneProdotto());
        cv.put(CL_UOM, riga.getUom());
        cv.put(CL_ID_UOM, riga.getIdUom());
        cv.put(CL_QTY, riga.getQty());
        cv.put(CL_TOTALE, riga.getTotale());
        cv.put(CL_TIPO, riga.getTipo());
        return cv;
    }

    /**
     * The row's own _id becomes the first value of ScartoRiga, and id_scarto is not read, so the
     * caller picks the rows of one movement in its query.
     */
    static ScartoRiga cursor(Cursor c) {
        return new ScartoRiga(c.getLong(c.getColumnIndexOrThrow(_ID)), c.getLong(c.getColumnIndexOrThrow(CL_ID_PRODOTTO)),
                c.getString(c.getColumnIndexOrThrow(CL_DESCRIZIONE)), c.getString(c.getColumnIndexOrThrow(CL_UOM)),
                c.getInt(c.getColumnIndexOrThrow(CL_ID_UOM)), c.getDouble(c.getColumnIndexOrThrow(CL_QTY)),
                c.getDouble(c.getColumnIndexOrThrow(CL_TOTALE)), c.getString(c.getColumnIndexOrThrow(CL_TIPO)));
    }
}
