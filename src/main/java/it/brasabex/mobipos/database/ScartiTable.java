package it.brasabex.mobipos.database;

/**
 * The waste movements written at the till (their rows aside), numbered by the table's own id.
 */
public interface ScartiTable extends TableScripts {

    String TABLE_NAME = "tb_scarti"; //TABELLA

    String CL_ID_CASSIERE = "id_cassiere";
    String CL_DATA = "data";
    String CL_SYNC = "sync";
    String CL_ID_CAUSALE = "id_causale";

    String[][] COLUMNS = {{CL_ID_CASSIERE, "INTEGER"}, {CL_DATA, "TEXT"}, {CL_SYNC, "INTEGER"}, {CL_ID_CAUSALE, "INTEGER"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
