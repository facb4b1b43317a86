package it.brasabex.mobipos.database;

/**
 * The digital receipts of the sales: per sale, the address it was mailed to and its document id
 * on the fiscal printer.
 */
public interface VenbanDigitaliTable extends TableScripts {

    String TABLE_NAME = "tb_venban_digitali";

    String CL_EMAIL = "email";
    String CL_UNIQUE_ID = "unique_id";

    String[][] COLUMNS = {{CL_EMAIL, "TEXT"}, {CL_UNIQUE_ID, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
