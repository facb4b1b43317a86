package it.brasabex.mobipos.database;

import android.provider.BaseColumns;

import java.text.MessageFormat;

/**
 * The cashier logged in on this till and the table and bill they work on: one row at most.
 */
public interface CassiereLoggedTable extends BaseColumns {

    String TABLE_NAME = "tb_cassiere_logged";

    String CL_ID_CASSIERE = "id_cassiere";
    String CL_ID_TAVOLO = "id_tavolo";
    String CL_ID_SALA = "id_sala";
    String CL_N_CONTO = "n_conto";

    static String createTableScript() {
        return MessageFormat.format("CREATE TABLE {0} ({1} INTEGER PRIMARY KEY,{2} INTEGER NOT NULL,{3} INTEGER NOT NULL DEFAULT 0,"
                + "{4} INTEGER NOT NULL DEFAULT 0,{5} INTEGER NOT NULL DEFAULT 0);", TABLE_NAME, _ID, CL_ID_CASSIERE, CL_ID_TAVOLO, CL_ID_SALA, CL_N_CONTO);
    }
}
