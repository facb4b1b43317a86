package it.brasabex.mobipos.database.vendite;

import it.brasabex.mobipos.database.TableScripts;

/**
 * Le operazioni fatte in cassa sulle gift card e prepagate (emissione, ricarica, pagamento) con la
 * vendita in cui sono fatte: finché la vendita non è trasmessa il cloud non le conosce, e il saldo
 * letto dal cloud si aggiorna con esse. importo è con segno (il pagamento è negativo).
 */
public interface OperazioniCardTable extends TableScripts {

    String TABLE_NAME = "tb_operazioni_card";

    String CL_ID_CARD = "id_card";
    String CL_NUM_CARD = "num_card";
    String CL_TIPO = "tipo";
    String CL_IMPORTO = "importo";
    String CL_ID_VENBAN = "id_venban";
    String CL_DATA = "data";
    String CL_DESCRIZIONE = "descrizione";
    String CL_DESCRIZIONE_ECR = "descrizione_ecr";

    String[][] COLUMNS = {{CL_ID_CARD, "INTEGER"}, {CL_NUM_CARD, "TEXT"}, {CL_TIPO, "INTEGER"}, {CL_IMPORTO, "DOUBLE"}, {CL_ID_VENBAN, "INTEGER"}, {CL_DATA, "TEXT"},
            {CL_DESCRIZIONE, "TEXT"}, {CL_DESCRIZIONE_ECR, "TEXT"}};

    static String createTableScript() {
        return TableScripts.createScript(TABLE_NAME, COLUMNS);
    }
}
