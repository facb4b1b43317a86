package it.brasabex.mobipos.models.formepagamento;

import org.json.JSONArray;

/**
 * Un gruppo di forme di pagamento: i resoconti sommano sotto la sua descrizione gli incassi delle
 * forme di pagamento elencate (per descrizione).
 */
public class FormaPagamentoGrouped {

    private final String descrizione;
    private final JSONArray formePagamentoGrouped;

    public FormaPagamentoGrouped(String descrizione, JSONArray formePagamentoGrouped) {
        this.descrizione = descrizione;
        this.formePagamentoGrouped = formePagamentoGrouped;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public JSONArray getFormePagamentoGrouped() {
        return formePagamentoGrouped;
    }
}
