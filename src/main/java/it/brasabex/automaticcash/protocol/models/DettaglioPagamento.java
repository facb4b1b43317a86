/*
 * Turns a payment result received as JSON into fixed fields kept in cents. The getters return
 * those amounts divided by 100 and rounded half-up to two decimals through Precision.round.
 */
package it.brasabex.automaticcash.protocol.models;

import it.brasabex.automaticcash.protocol.Precision;
import it.brasabex.automaticcash.protocol.models.evalue.StatoPagamento;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class DettaglioPagamento {
    private final long importo;
    private final long importoIserito;
    private final long resto;
    private final StatoPagamento stato;

    public DettaglioPagamento(JSONObject obj) throws JSONException
    {
        importo = obj.getLong("amount");
        // The inserted amount is read from "inserted" first, then from "withdrawed", and is 0 when
        // neither key is present.
        if(obj.has("inserted")) importoIserito = obj.getLong("inserted");
        else if(obj.has("withdrawed")) importoIserito = obj.getLong("withdrawed");
        else importoIserito = 0;
        
        resto = obj.has("rest") ? obj.getLong("rest") : 0;
        // A missing "status" counts as COMPLETED, while a missing "amount" makes the constructor
        // throw JSONException.
        stato = obj.has("status") ? StatoPagamento.getByString(obj.getString("status")) : StatoPagamento.COMPLETED;
    }

    public double getImporto()
    {
        // Example: an amount of 1250 cents is returned as 12.5.
        return Precision.round((importo/100.00), 2, BigDecimal.ROUND_HALF_UP);
    }

    public double getImportoIserito()
    {
        return Precision.round((importoIserito/100.00), 2, BigDecimal.ROUND_HALF_UP);
    }
    
    public double getResto()
    {
        return Precision.round((resto/100.00), 2, BigDecimal.ROUND_HALF_UP);
    }

    public StatoPagamento getStato()
    {
        return stato;
    }
}
