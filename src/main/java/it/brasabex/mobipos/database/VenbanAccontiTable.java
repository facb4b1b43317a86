package it.brasabex.mobipos.database;

/**
 * The deposits taken on a bill (AC lines): for a sale row under its sale (tipo_movimento 0), for
 * a table line under the line alone (tipo_movimento 1) until the bill is paid.
 */
public interface VenbanAccontiTable extends TableScripts {

    String TABLE_NAME = "tb_venban_acconti"; //TABELLA

    String CL_ID_VENBAN = "id_venban";
    String CL_ID_VENBAN_ROW = "id_venban_row";
    String CL_ID_IVA = "id_iva";
    String CL_TOTALE = "totale";
    String CL_TIPO_MOVIMENTO = "tipo_movimento";
    String CL_DESCRIZIONE = "descrizione";

    String[][] COLUMNS = {{CL_ID_VENBAN, "INTEGER"}, {CL_ID_VENBAN_ROW, "INTEGER"}, {CL_ID_IVA, "INTEGER"}, {CL_TOTALE, "DOUBLE"},
            {CL_TIPO_MOVIMENTO, "INTEGER"}, {CL_DESCRIZIONE, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
