/*
 * Builds the till's view of an own-e-store order from one cloud JSON object: customer and delivery
 * data, payment, totals, discounts, fidelity points and the product rows. The constructor passes
 * id and state to AbstractOrdine and reads every other scalar key with a default. It then walks
 * the prodotti array, building an OrdineBodyEstore for each row and attaching its variants and
 * nutritional values. The static helpers turn rider, payment and state codes into display text;
 * the last two read Android resources through the given Context. Apart from prodotti, every field
 * is final and fixed once the object is built.
 */
package it.brasabex.mobipos.models.estore.mobipos;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An order of the own e-store, as the cloud sends it (snake_case keys, products under "prodotti").
 * tipoConsegna 0 is delivery, 1 take-away (drive-through when alvolante is 1); tipoPagamento 1 is
 * cash on delivery, the others are paid online.
 */
public class OrdineEstore extends AbstractOrdine {

    /**
     * Kept as the raw string from the JSON, empty when data_ordine is absent; no date parsing
     * happens here.
     */
    private final String dataOrdine;
    private final String dataConsegna;
    private final String oraConsegna;
    private final String nome;
    private final String cognome;
    private final String email;
    private final String telefono;
    private final int tipoConsegna;
    private final String indirizzoConsegna;
    private final String oraRitiroRider;
    private final int tipoRider;
    private final int alvolante;
    private final int tipoPagamento;
    private final double totale;
    private final String note;
    private final int puntiUsati;
    private final boolean printedComanda;
    /**
     * This is the only non-final field, because setProdotti can replace the rows after
     * construction.
     */
    private ArrayList<OrdineBodyEstore> prodotti = new ArrayList<>();
    private final double scontoFidelity;
    private final double importoScontoCoupon;
    private final String codiceCoupon;
    private final double importoScontoServizio;
    private final double scontoPercentualeServizio;
    private final double importoConsegna;
    private final String alvolanteNote;
    private final String nomeConsegna;
    private final String cognomeConsegna;
    private final String indirizzoTwoConsegna;
    private final double totaleNetto;
    private final int idFdelity;
    private final int puntiVirtualiPresi;

    public OrdineEstore(JSONObject o) throws JSONException {
        // id and stato are mandatory, since getLong and getInt throw JSONException when either is
        // absent. The constants 0 and 1 are the same for every e-store order.
        super(o.getLong("id"), o.getInt("stato"), 0, 1);
        dataOrdine = o.optString("data_ordine");
        // Without data_consegna the delivery date falls back to the order date, and without
        // ora_consegna the time becomes midnight.
        dataConsegna = o.optString("data_consegna", dataOrdine);
        oraConsegna = o.optString("ora_consegna", "00:00:00");
        nome = o.optString("nome");
        cognome = o.optString("cognome");
        email = o.optString("email");
        telefono = o.optString("telefono");
        // An absent tipo_consegna counts as 1, and an absent tipo_pagamento below also counts as
        // 1. By the class's codes, such an order reads as take-away paid cash on delivery.
        tipoConsegna = o.optInt("tipo_consegna", 1);
        indirizzoConsegna = o.optString("indirizzo_consegna");
        oraRitiroRider = o.optString("ora_ritiro_rider");
        tipoRider = o.optInt("tipo_rider");
        alvolante = o.optInt("alvolante");
        alvolanteNote = o.optString("alvolante_note");
        tipoPagamento = o.optInt("tipo_pagamento", 1);
        totale = o.optDouble("totale", 0);
        // Without totale_netto the net total equals totale, which is itself 0 when absent.
        totaleNetto = o.optDouble("totale_netto", totale);
        note = o.optString("note");
        puntiUsati = o.optInt("punti_usati");
        puntiVirtualiPresi = o.optInt("punti_virtuali_presi");
        idFdelity = o.optInt("id_fidelity");
        // Only the value 1 marks the ticket as printed; an absent key or any other number reads as
        // not printed.
        printedComanda = o.optInt("printed_comanda") == 1;
        scontoFidelity = o.optDouble("sconto_fidelity", 0);
        importoScontoCoupon = o.optDouble("importo_sconto_coupon", 0);
        codiceCoupon = o.optString("codice_coupon");
        importoScontoServizio = o.optDouble("importo_sconto_servizio", 0);
        scontoPercentualeServizio = o.optDouble("sconto_percentuale_servizio", 0);
        importoConsegna = o.optDouble("importo_consegna", 0);
        nomeConsegna = o.optString("nome_consegna");
        cognomeConsegna = o.optString("cognome_consegna");
        indirizzoTwoConsegna = o.optString("indirizzo_two_consegna");
        // optJSONArray returns null when prodotti is missing or is not an array. The loop's null
        // test then leaves prodotti empty instead of throwing.
        JSONArray righe = o.optJSONArray("prodotti");
        for (int i = 0; righe != null && i < righe.length(); i++) {
            JSONObject r = righe.getJSONObject(i);
            // Each row, and each of its variants, carries this order's id from getId(); the
            // variants also get the row's idProdotto.
            OrdineBodyEstore riga = new OrdineBodyEstore(r, getId());
            ArrayList<OrdineRowVarianteEstore> varianti = new ArrayList<>();
            JSONArray v = r.optJSONArray("varianti");
            for (int j = 0; v != null && j < v.length(); j++)
                varianti.add(new OrdineRowVarianteEstore(v.getJSONObject(j), getId(), riga.getIdProdotto()));
            riga.setVarianti(varianti);
            ArrayList<OrdineValoreNutrizionale> valori = new ArrayList<>();
            // Nutritional values sit under the camelCase key valoriNutrizionali. Each entry needs
            // id, testo, um, valore, totale and decimali, and one missing key makes the whole
            // constructor throw JSONException.
            JSONArray n = r.optJSONArray("valoriNutrizionali");
            for (int j = 0; n != null && j < n.length(); j++)
                valori.add(new OrdineValoreNutrizionale(n.getJSONObject(j).getInt("id"), n.getJSONObject(j).getString("testo"), n.getJSONObject(j).getString("um"),
                        n.getJSONObject(j).getDouble("valore"), n.getJSONObject(j).getDouble("totale"), n.getJSONObject(j).getInt("decimali")));
            riga.setValoriNutrizionali(valori);
            prodotti.add(riga);
        }
    }

    /** The rider service: 1 Ponyu, 2 Urban, 3 Glovo; any other code has no name. */
    public static String getTipoRiderLiteral(int tipoRider) {
        switch (tipoRider) {
            case 1:
                return "Rider Ponyu";
            case 2:
                return "Rider Urban";
            case 3:
                return "Glovo";
            default:
                // Unknown codes give an empty string rather than null.
                return "";
        }
    }

    /** 2 PayPal, 3 and 5 card, 4 Satispay; any other code is cash. */
    public static String getPaymentLiteral(Context c, int tipoPagamento) {
        switch (tipoPagamento) {
            case 2:
                return "Paypal";
            case 3:
            case 5:
                return c.getString(R.string.p2);
            case 4:
                return "Satispay";
            default:
                return c.getString(R.string.contanti);
        }
    }

    /** 10 received, 20 in preparation, 30 out for delivery, 40 completed, 50 cancelled, 5 not taken by the till; others new. */
    public static String getStatusLiteral(Context c, int stato) {
        // The array resource must hold at least seven entries, because index 6 is read for state 5
        // and indices 1 to 5 for the multiples of ten.
        String[] a = c.getResources().getStringArray(R.array.LiteralStatusEstore);
        // For example, stato 30 gives a[3] and stato 5 gives a[6], while 25, 60 or 0 fall through
        // to a[0].
        return stato == 5 ? a[6] : stato >= 10 && stato <= 50 && stato % 10 == 0 ? a[stato / 10] : a[0];
    }

    public String getDataOrdine() {
        return dataOrdine;
    }

    public String getDataConsegna() {
        return dataConsegna;
    }

    public String getOraConsegna() {
        return oraConsegna;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefono() {
        return telefono;
    }

    public int getTipoConsegna() {
        return tipoConsegna;
    }

    public String getIndirizzoConsegna() {
        return indirizzoConsegna;
    }

    public String getOraRitiroRider() {
        return oraRitiroRider;
    }

    public int getTipoRider() {
        return tipoRider;
    }

    public int getAlvolante() {
        return alvolante;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public double getTotale() {
        return totale;
    }

    public String getNote() {
        return note;
    }

    public int getPuntiUsati() {
        return puntiUsati;
    }

    /**
     * The order ticket's printed flag as the lines of the bill keep it: 1 or 0.
     */
    public int isPrintedComanda() {
        return printedComanda ? 1 : 0;
    }

    public ArrayList<OrdineBodyEstore> getProdotti() {
        return prodotti;
    }

    public void setProdotti(ArrayList<OrdineBodyEstore> prodotti) {
        this.prodotti = prodotti;
    }

    public double getScontoFidelity() {
        return scontoFidelity;
    }

    public double getImportoScontoCoupon() {
        return importoScontoCoupon;
    }

    public String getCodiceCoupon() {
        return codiceCoupon;
    }

    public double getImportoScontoServizio() {
        return importoScontoServizio;
    }

    public double getScontoPercentualeServizio() {
        return scontoPercentualeServizio;
    }

    public double getImportoConsegna() {
        return importoConsegna;
    }

    public String getAlvolanteNote() {
        return alvolanteNote;
    }

    public String getNomeConsegna() {
        return nomeConsegna;
    }

    public String getCognomeConsegna() {
        return cognomeConsegna;
    }

    public String getIndirizzoTwoConsegna() {
        return indirizzoTwoConsegna;
    }

    public double getTotaleNetto() {
        return totaleNetto;
    }

    public int getIdFdelity() {
        return idFdelity;
    }

    public int getPuntiVirtualiPresi() {
        return puntiVirtualiPresi;
    }
}
