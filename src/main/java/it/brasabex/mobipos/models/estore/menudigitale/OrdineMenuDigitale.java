/*
 * Models one digital-menu order, built either field by field or from a JSON object that leaves
 * table, room and product list null so that callers can fill them later through the setters. The
 * static int codes for confirmation mode, order state and payment type drive the static helpers.
 * These helpers turn codes into display labels from Android resources, build fixed lists of states
 * and payment types, tell online payments apart and derive a table status code from the mode and
 * payment type. Id, state, type and flag go to AbstractOrdine, and the other scalar fields are
 * final.
 */
package it.brasabex.mobipos.models.estore.menudigitale;

import android.content.Context;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.estore.AbstractOrdine;
import it.brasabex.mobipos.models.estore.OrderPayment;
import it.brasabex.mobipos.models.estore.OrderStatus;
import it.brasabex.mobipos.models.tavoli.Tavolo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrdineMenuDigitale extends AbstractOrdine {

    /**
     * Only 20 and 30 are tested in getStatoTavoloFromOrdineModeAndPaymentType, so 10 and any
     * unknown mode take the same path there.
     */
    public static final int ordineModeConfermatoAutomaticamente = 10;
    public static final int ordineModeConfermatoCameriere = 20;
    public static final int ordineModeConfermatoCameriereAllaCassa = 30;
    /**
     * The numeric order of the state codes does not follow their listing; getDescrizioneStato maps
     * each code to a fixed index of a string array, and 8 and 10 share one label.
     */
    public static final int statoInRicezione = 8;
    public static final int statoInElaborazione = 5;
    public static final int statoRicevuto = 10;
    public static final int statoAnnullatoPagamento = 40;
    public static final int statoErrorePagamento = 50;
    public static final int statoAnnullatoPuntoVendita = 41;
    public static final int statoScontrinato = 60;
    /**
     * Codes 20, 30, 40 and 50 are the ones isPaymentOnline counts as online, while 10, 11 and 12
     * are the codes that give table status 7 in the waiter-at-cash-desk mode.
     */
    public static final int tipoPagamentoAllaCassa = 10;
    public static final int tipoPagamentoContantiAlTavolo = 11;
    public static final int tipoPagamentoPosAlTavolo = 12;
    public static final int tipoPagamentoPaypal = 20;
    public static final int tipoPagamentoAxerve = 30;
    public static final int tipoPagamentoSatispay = 40;
    public static final int tipoPagamentoStripe = 50;
    /**
     * Kept as the raw "data_ordine" string; no date parsing happens here.
     */
    private final String dataOrdine;
    private final double totale, totaleNetto, totaleSconti, totaleServizio;
    private final int tipoPagamento, ordineMode, source, piattaforma, numero;
    private final String lingua;
    private final String note;
    private final String riferimento;
    /**
     * Table, room and products are not final because the JSON constructor passes null for them and
     * they are assigned afterwards through the setters.
     */
    private Tavolo tavolo;
    private Sala sala;
    private ArrayList<OrdineBodyMenuDigitale> prodotti;
    private final String email;

    /**
     * Applies the static online check to this order's own payment code.
     */
    public boolean ordinePaymentOnline() {
        return isPaymentOnline(getTipoPagamento());
    }

    /**
     * The default label is shared with the cash-desk code, so an unknown code such as 99 shows the
     * pAllaCassa string. Axerve and Stripe share the p2 label, and 0 gives the "all" label used as
     * the first entry of getPaymentTypes. Three labels are Italian literals rather than resources,
     * so they stay the same in every locale.
     */
    public static String getDescrizionePagamento(Context context, int tipoPagamento) {
        switch (tipoPagamento) {
            case tipoPagamentoAllaCassa:
            default:
                return context.getResources().getString(R.string.pAllaCassa);
            case tipoPagamentoContantiAlTavolo:
                return "Contanti al tavolo";
            case tipoPagamentoPosAlTavolo:
                return "Pos al tavolo";
            case tipoPagamentoPaypal:
                return "Paypal";
            case tipoPagamentoSatispay:
                return "Satispay";
            case tipoPagamentoAxerve:
            case tipoPagamentoStripe:
                return context.getResources().getString(R.string.p2);
            case 0:
                return context.getResources().getString(R.string.all);
        }
    }

    /**
     * Builds the state list in a fixed order, starting with code 0. Codes 8 and 40 are not
     * included, so that list offers no entry for them.
     */
    public static ArrayList<OrderStatus> getOrderStates(Context c) {
        ArrayList<OrderStatus> tmp = new ArrayList<>();
        tmp.add(new OrderStatus(0, getDescrizioneStato(c, 0)));
        tmp.add(new OrderStatus(statoInElaborazione, getDescrizioneStato(c, statoInElaborazione)));
        tmp.add(new OrderStatus(statoRicevuto, getDescrizioneStato(c, statoRicevuto)));
        tmp.add(new OrderStatus(statoScontrinato, getDescrizioneStato(c, statoScontrinato)));
        tmp.add(new OrderStatus(statoAnnullatoPuntoVendita, getDescrizioneStato(c, statoAnnullatoPuntoVendita)));
        tmp.add(new OrderStatus(statoErrorePagamento, getDescrizioneStato(c, statoErrorePagamento)));
        return tmp;
    }

    /**
     * Builds the payment list in a fixed order, starting with code 0. The online types come before
     * the cash-desk and at-table ones, and the Stripe code is not included.
     */
    public static ArrayList<OrderPayment> getPaymentTypes(Context c) {
        ArrayList<OrderPayment> tmp = new ArrayList<>();
        tmp.add(new OrderPayment(0, getDescrizionePagamento(c, 0)));
        tmp.add(new OrderPayment(tipoPagamentoPaypal, getDescrizionePagamento(c, tipoPagamentoPaypal)));
        tmp.add(new OrderPayment(tipoPagamentoAxerve, getDescrizionePagamento(c, tipoPagamentoAxerve)));
        tmp.add(new OrderPayment(tipoPagamentoSatispay, getDescrizionePagamento(c, tipoPagamentoSatispay)));
        tmp.add(new OrderPayment(tipoPagamentoAllaCassa, getDescrizionePagamento(c, tipoPagamentoAllaCassa)));
        tmp.add(new OrderPayment(tipoPagamentoContantiAlTavolo, getDescrizionePagamento(c, tipoPagamentoContantiAlTavolo)));
        tmp.add(new OrderPayment(tipoPagamentoPosAlTavolo, getDescrizionePagamento(c, tipoPagamentoPosAlTavolo)));
        return tmp;
    }

    /**
     * Reloads the resource array on every call and reads indices 0 to 6, so the array needs at
     * least seven entries or the lookup throws ArrayIndexOutOfBoundsException. Unknown codes fall
     * back to a[5], the same label as statoInElaborazione. For example, stato 8 and stato 10 both
     * return a[3].
     */
    public static String getDescrizioneStato(Context c, int stato) {
        String[] a = c.getResources().getStringArray(R.array.LiteralStatusMenuDigitale);
        switch (stato) {
            case 0:
                return a[0];
            case statoInElaborazione:
                return a[5];
            case statoInRicezione:
            case statoRicevuto:
                return a[3];
            case statoScontrinato:
                return a[4];
            case statoErrorePagamento:
                return a[2];
            case statoAnnullatoPagamento:
                return a[1];
            case statoAnnullatoPuntoVendita:
                return a[6];
            default:
                return a[5];
        }
    }

    /**
     * Stores the product list reference exactly as passed; id, state, type and flag are handled by
     * the superclass.
     */
    public OrdineMenuDigitale(long id, String dataOrdine, Tavolo tavolo, Sala sala, double totale, double totaleNetto, double totaleSconti, double totaleServizio, int tipoPagamento, int ordineMode, int source, int piattaforma, int numero, String lingua, String note, String riferimento, int tipo, int flag, ArrayList<OrdineBodyMenuDigitale> prodotti, int stato, String email) {
        super(id, stato, tipo, flag);
        this.dataOrdine = dataOrdine;
        this.tavolo = tavolo;
        this.sala = sala;
        this.totale = totale;
        this.totaleNetto = totaleNetto;
        this.totaleSconti = totaleSconti;
        this.totaleServizio = totaleServizio;
        this.tipoPagamento = tipoPagamento;
        this.ordineMode = ordineMode;
        this.source = source;
        this.piattaforma = piattaforma;
        this.numero = numero;
        this.lingua = lingua;
        this.note = note;
        this.riferimento = riferimento;
        this.prodotti = prodotti;
        this.email = email;
    }

    /**
     * Every key except "email" is required, since the JSONObject getters throw JSONException when
     * a key is absent; a missing email becomes an empty string. Type is fixed at 0 and flag at 1,
     * and table, room and products start as null.
     */
    public OrdineMenuDigitale(JSONObject jsonObject) throws JSONException {
        this(
                jsonObject.getLong("id"),
                jsonObject.getString("data_ordine"),
                null,
                null,
                jsonObject.getDouble("totale"),
                jsonObject.getDouble("totale_netto"),
                jsonObject.getDouble("totale_sconti"),
                jsonObject.getDouble("totale_servizio"),
                jsonObject.getInt("tipo_pagamento"),
                jsonObject.getInt("ordine_mode"),
                jsonObject.getInt("source"),
                jsonObject.getInt("piattaforma"),
                jsonObject.getInt("numero"),
                jsonObject.getString("lingua"),
                jsonObject.getString("note"),
                jsonObject.getString("riferimento"),
                0,
                1,
                null,
                jsonObject.getInt("stato"),
                jsonObject.has("email") ? jsonObject.getString("email") : ""
        );
    }

    public String getEmail() {
        return email;
    }

    public String getDataOrdine() {
        return dataOrdine;
    }

    public Tavolo getTavolo() {
        return tavolo;
    }

    public void setTavolo(Tavolo tavolo) {
        this.tavolo = tavolo;
    }

    public Sala getSala() {
        return sala;
    }

    public void setSala(Sala sala) {
        this.sala = sala;
    }

    public double getTotale() {
        return totale;
    }

    public double getTotaleNetto() {
        return totaleNetto;
    }

    public double getTotaleSconti() {
        return totaleSconti;
    }

    public double getTotaleServizio() {
        return totaleServizio;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public int getOrdineMode() {
        return ordineMode;
    }

    public int getSource() {
        return source;
    }

    public int getPiattaforma() {
        return piattaforma;
    }

    public int getNumero() {
        return numero;
    }

    public String getLingua() {
        return lingua;
    }

    public String getNote() {
        return note;
    }

    public String getRiferimento() {
        return riferimento;
    }

    public ArrayList<OrdineBodyMenuDigitale> getProdotti() {
        return prodotti;
    }

    public void setProdotti(ArrayList<OrdineBodyMenuDigitale> prodotti) {
        this.prodotti = prodotti;
    }

    /**
     * Returns 7 when the waiter confirms the order, or when the mode is 30 and the payment is cash
     * desk, cash at table or POS at table; any other case returns 1. For example, (30, 11) gives
     * 7, (30, 20) gives 1 and (10, 11) gives 1.
     */
    public static int getStatoTavoloFromOrdineModeAndPaymentType(int ordineMode, int paymentType) {
        if (ordineMode == ordineModeConfermatoCameriere)
            return 7;
        else if (ordineMode == ordineModeConfermatoCameriereAllaCassa) {
            if (paymentType == tipoPagamentoAllaCassa || paymentType == tipoPagamentoContantiAlTavolo || paymentType == tipoPagamentoPosAlTavolo)
                return 7;
            else
                return 1;
        } else
            return 1;
    }

    /**
     * True only for the four online codes; 0 and any unknown code give false.
     */
    public static boolean isPaymentOnline(int tipoPagamento) {
        return tipoPagamento == tipoPagamentoPaypal || tipoPagamento == tipoPagamentoAxerve || tipoPagamento == tipoPagamentoSatispay || tipoPagamento == tipoPagamentoStripe;
    }
}
