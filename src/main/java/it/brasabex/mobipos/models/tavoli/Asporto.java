/*
 * Extends Tavolo with customer, delivery and payment data. A new order calls the table constructor
 * with every table value 0 except bill 1. The copy constructor rebuilds an order with new delivery
 * fields and carries the identity, bill, total and number across. The kind and the payment are
 * stored as ints and become enums only when read, with fallbacks for unknown codes. getStato and
 * getDescrizionePrint replace the table's own versions.
 */
package it.brasabex.mobipos.models.tavoli;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A take-away order: a table of the take-away room with customer, delivery time and address,
 * rider, delivery kind and the payment the rider collects.
 */
public class Asporto extends Tavolo {
    /**
     * tipoInt stores the ordinal: 0 is RITIRO and 1 is DOMICILIO.
     */
    public enum Tipo {
        RITIRO, DOMICILIO
    }

    /**
     * getTipoPagamento reads only 1 as POS; 0 and any other value read as CONTANTI.
     */
    public enum TipoPagamento {
        CONTANTI, POS
    }

    public enum Stato {
        APERTO, SCONTRINATO
    }

    private int idClienteAsporto;
    private String dataOraConsegna;
    private String note;
    private String indirizzo;
    private String descRider;
    private int tipoInt;
    private double restoCosegnato;
    private double pagatoCon;
    private int tipoPagamentoInt;
    private double totale;
    private int numero;
    /**
     * The copy constructor does not copy this, so a rebuilt order starts APERTO again until
     * setStato is called.
     */
    private Stato stato = Stato.APERTO;

    public Asporto(String descrizione, int idClienteAsporto, String dataOraConsegna, String note, String indirizzo, String descRider,
                   int tipo, double restoCosegnato, double pagatoCon, int tipoPagamento) {
        super(descrizione, 0, 0, 0, 1, 0, 0, 0, 0, 0);
        this.idClienteAsporto = idClienteAsporto;
        this.dataOraConsegna = dataOraConsegna;
        this.note = note;
        this.indirizzo = indirizzo;
        this.descRider = descRider;
        this.tipoInt = tipo;
        this.restoCosegnato = restoCosegnato;
        this.pagatoCon = pagatoCon;
        this.tipoPagamentoInt = tipoPagamento;
    }

    /**
     * The same order with new delivery data; id, room, bill, customer, total and number are kept.
     */
    public Asporto(Asporto a, String dataOraConsegna, String note, String indirizzo, String descRider, int tipo,
                   double restoCosegnato, double pagatoCon, int tipoPagamento) {
        this(a.getDescrizione(), a.idClienteAsporto, dataOraConsegna, note, indirizzo, descRider, tipo, restoCosegnato, pagatoCon, tipoPagamento);
        // Set after this(...) because the delegated constructor leaves the id and the room at 0
        // and the bill at 1.
        setId(a.getId());
        setIdSala(a.getIdSala());
        setnConto(a.getnConto());
        this.totale = a.totale;
        this.numero = a.numero;
    }

    public int getIdClienteAsporto() {
        return idClienteAsporto;
    }

    public String getDataOraConsegna() {
        return dataOraConsegna;
    }

    /**
     * The day of the delivery, the date part of dataOraConsegna.
     */
    public String getDataConsegna() {
        // Takes the text before the first space of the trimmed value. With no space the whole
        // value comes back, and null gives an empty string.
        return dataOraConsegna == null ? "" : dataOraConsegna.trim().split(" ")[0];
    }

    public String getDataOraConsegnaCurrent(Context context) {
        return dataOraConsegna;
    }

    public String getNote() {
        return note == null ? "" : note;
    }

    /**
     * The note cut into lines of at most the given width, as the printers write it.
     */
    public String[] getNote(int width) {
        List<String> lines = new ArrayList<>();
        String n = getNote();
        // For example, a 10-character note with width 4 gives lines of 4, 4 and 2 characters; an
        // empty or null note gives an empty array.
        for (int i = 0; i < n.length(); i += width) {
            lines.add(n.substring(i, Math.min(n.length(), i + width)));
        }
        return lines.toArray(new String[0]);
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public String getDescRider() {
        return descRider;
    }

    public Tipo getTipo() {
        // A negative code or one past the last constant falls back to RITIRO instead of throwing.
        return tipoInt >= 0 && tipoInt < Tipo.values().length ? Tipo.values()[tipoInt] : Tipo.RITIRO;
    }

    public String getTipoDesc(Context context) {
        return getTipo() == Tipo.DOMICILIO ? "DOMICILIO" : "RITIRO";
    }

    public double getRestoCosegnato() {
        return restoCosegnato;
    }

    public double getPagatoCon() {
        return pagatoCon;
    }

    public int getTipoPagamentoInt() {
        return tipoPagamentoInt;
    }

    public TipoPagamento getTipoPagamento() {
        return tipoPagamentoInt == 1 ? TipoPagamento.POS : TipoPagamento.CONTANTI;
    }

    public String getTipoPagamentoPrint() {
        return getTipoPagamento().name();
    }

    public String getTipoPagamentoPrint(Context context) {
        return getTipoPagamentoPrint();
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public Stato getStatoAsporto() {
        return stato;
    }

    public void setStato(Stato stato) {
        this.stato = stato;
    }

    /**
     * An order's state is its take-away state (the Stato ordinal), as the sale screen reads it.
     */
    @Override
    public int getStato() {
        // Reads the order's own Stato, so setStato(int) inherited from Tavolo has no effect on the
        // value returned here.
        return stato.ordinal();
    }

    @Override
    public String getDescrizionePrint() {
        // For example, number 12 appends " #12", while 0 or less gives the bare description; the
        // bill number is not shown.
        return numero > 0 ? getDescrizione() + " #" + numero : getDescrizione();
    }
}
