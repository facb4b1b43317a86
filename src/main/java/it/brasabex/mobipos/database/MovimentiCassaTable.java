package it.brasabex.mobipos.database;

/**
 * The till's cash movements (float, withdrawals, deposits: MovimentiCassa.TIPO_*), kept here
 * until they are sent; a withdrawal paid on a sale keeps the sale row that carries it.
 */
public interface MovimentiCassaTable extends TableScripts {

    String TABLE_NAME = "tb_movimenti_cassa"; //TABELLA

    String CL_OPERAZIONE = "operazione";
    String CL_DATA = "data";
    String CL_ORA = "ora";
    String CL_TIPO = "tipo";
    String CL_ID_CASSIERE = "id_cassiere";
    String CL_VALORE = "valore";
    String CL_SYNC = "sync";
    String CL_ID_VENBAN_ROW = "id_venban_row";
    String CL_SYNC_DISTINTA = "sync_distinta";

    String[][] COLUMNS = {{CL_OPERAZIONE, "TEXT"}, {CL_DATA, "TEXT"}, {CL_ORA, "TEXT"}, {CL_TIPO, "TEXT"}, {CL_ID_CASSIERE, "INTEGER"},
            {CL_VALORE, "DOUBLE"}, {CL_SYNC, "INTEGER"}, {CL_ID_VENBAN_ROW, "INTEGER"},
            {CL_SYNC_DISTINTA, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
