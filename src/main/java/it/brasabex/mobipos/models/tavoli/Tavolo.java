/*
 * Holds a table's stored fields with its list of ContoTavolo rows, the ContiPuntoVendita bill in
 * use, its layout config and an order reference. nConto links them: getContoSelected finds the row
 * with that number, and setConto overwrites nConto with the bill's id, so currentBooking and
 * getDescrizioneConto follow the bill last set. Three chained constructors fill the fields, and
 * the widest one adds the bill list and slowTime.
 */
package it.brasabex.mobipos.models.tavoli;

import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.configurazione.sala.CFTavolo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A table of a room: its stored row (tb_tavoli), its open bills and the bill the screen works on.
 */
public class Tavolo extends BancoAbstract implements Serializable {
    private int id;
    private String descrizione;
    private int forma;
    private int stato;
    private int idSala;
    private int nConto;
    private int idUnitoSorgente;
    private int idUnitoDestinatario;
    private int ordinamento;
    private int numeroCoperti;
    private int idZona;
    private int slowTime;
    /**
     * Starts empty, and no constructor leaves it null, so getContoSelected can loop without a null
     * check.
     */
    private ArrayList<ContoTavolo> conti = new ArrayList<>();
    private ContiPuntoVendita conto;
    private CFTavolo cfTavolo;
    private RiferimentoComanda riferimentoComanda;
    private boolean lockedCurrentConto;
    private boolean tipoAspDom;

    public Tavolo(int id, String descrizione, int forma, int stato, int idSala, int nConto, int idUnitoSorgente,
                  int idUnitoDestinatario, int ordinamento, ArrayList<ContoTavolo> conti, int numeroCoperti, int idZona, int slowTime) {
        // Chains through the id constructor, which chains on to the one without id. conti and
        // slowTime are set last; the other constructors leave slowTime at 0.
        this(id, descrizione, forma, stato, idSala, nConto, idUnitoSorgente, idUnitoDestinatario, ordinamento, numeroCoperti, idZona);
        this.conti = conti != null ? conti : new ArrayList<>();
        this.slowTime = slowTime;
    }

    public Tavolo(int id, String descrizione, int forma, int stato, int idSala, int nConto, int idUnitoSorgente,
                  int idUnitoDestinatario, int ordinamento, int numeroCoperti, int idZona) {
        this(descrizione, forma, stato, idSala, nConto, idUnitoSorgente, idUnitoDestinatario, ordinamento, numeroCoperti, idZona);
        // Assigned after the base fill because the constructor without id leaves it at 0.
        this.id = id;
    }

    public Tavolo(String descrizione, int forma, int stato, int idSala, int nConto, int idUnitoSorgente,
                  int idUnitoDestinatario, int ordinamento, int numeroCoperti, int idZona) {
        this.descrizione = descrizione;
        this.forma = forma;
        this.stato = stato;
        this.idSala = idSala;
        this.nConto = nConto;
        this.idUnitoSorgente = idUnitoSorgente;
        this.idUnitoDestinatario = idUnitoDestinatario;
        this.ordinamento = ordinamento;
        this.numeroCoperti = numeroCoperti;
        this.idZona = idZona;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public int getForma() {
        return forma;
    }

    public int getStato() {
        return stato;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    /**
     * The name of the table's state (the states of TavoloLayout's colours).
     */
    public String getNameStato(android.content.Context context) {
        // Any number without a case here, such as 0, 4 or 5, reads as free.
        switch (stato) {
            case 1:
                return context.getString(it.brasabex.mobipos.R.string.tavStatoOccupato);
            case 2:
                return context.getString(it.brasabex.mobipos.R.string.preconto);
            case 3:
                return context.getString(it.brasabex.mobipos.R.string.tavStatoInConto);
            case 6:
                return context.getString(it.brasabex.mobipos.R.string.tavStatoUscita);
            case 7:
                return context.getString(it.brasabex.mobipos.R.string.statoExtNoConfermato);
            default:
                return context.getString(it.brasabex.mobipos.R.string.tavStatoLibero);
        }
    }

    public int getIdSala() {
        return idSala;
    }

    public void setIdSala(int idSala) {
        this.idSala = idSala;
    }

    public int getnConto() {
        return nConto;
    }

    public void setnConto(int nConto) {
        this.nConto = nConto;
    }

    public int getIdUnitoSorgente() {
        return idUnitoSorgente;
    }

    public int getIdUnitoDestinatario() {
        return idUnitoDestinatario;
    }

    public int getOrdinamento() {
        return ordinamento;
    }

    public void setOrdinamento(int ordinamento) {
        this.ordinamento = ordinamento;
    }

    public int getNumeroCoperti() {
        return numeroCoperti;
    }

    public int getIdZona() {
        return idZona;
    }

    public int getSlowTime() {
        return slowTime;
    }

    /**
     * Returns the list itself, so a caller that adds or removes rows changes what getContoSelected
     * finds.
     */
    public ArrayList<ContoTavolo> getConti() {
        return conti;
    }

    /**
     * The stored bill whose number is the table's current one; a new, free one when the table
     * was opened before its bill was stored.
     */
    public ContoTavolo getContoSelected() {
        // The first match wins, so if two rows share a bill number the earlier one in the list is
        // used.
        for (ContoTavolo c : conti) {
            if (c.getConto() == nConto) return c;
        }
        // The fallback is not added to conti, so each call builds a new object and any change made
        // to it is lost. It carries stato 0, no booking and turn 1 of 1.
        return new ContoTavolo(getId(), nConto, 0, 0, "", "", "", 0, 0, 0, 0, 1, 1);
    }

    /**
     * The booking seated on the current bill, 0 for none.
     */
    public int currentBooking() {
        // Goes through getContoSelected, so a table whose bill row is missing reports 0.
        return getContoSelected().getIdBooking();
    }

    /**
     * The description written on the current bill, or the table's own when the bill has none.
     */
    public String getDescrizioneConto() {
        ContoTavolo c = getContoSelected();
        // Null and empty both fall back to the table's name, but a value made only of spaces is
        // kept as the bill's text.
        return c.getDescrizioneConto() != null && !c.getDescrizioneConto().isEmpty() ? c.getDescrizioneConto() : descrizione;
    }

    /**
     * Table name and, past the first bill, its bill number, as receipts and screens show it.
     */
    public String getDescrizionePrint() {
        // For example, a table named T4 on bill 2 prints "T4 / 2", while bill 1 or lower prints
        // the bare name.
        return nConto > 1 ? descrizione + " / " + nConto : descrizione;
    }

    public ContiPuntoVendita getConto() {
        return conto;
    }

    /** The bill in use; its id is the table's bill number. */
    public void setConto(ContiPuntoVendita conto) {
        // Setting null clears the bill but keeps the previous nConto, so getContoSelected still
        // points at the old number.
        this.conto = conto;
        if (conto != null)
            this.nConto = conto.getId();
    }

    public CFTavolo getCfTavolo() {
        return cfTavolo;
    }

    public void setCfTavolo(CFTavolo cfTavolo) {
        this.cfTavolo = cfTavolo;
    }

    public RiferimentoComanda getRiferimentoComanda() {
        return riferimentoComanda;
    }

    public void setRiferimentoComanda(RiferimentoComanda riferimentoComanda) {
        this.riferimentoComanda = riferimentoComanda;
    }

    /**
     * A flag set from outside. The selected ContoTavolo has its own isLocked value, and this class
     * does not keep the two in step.
     */
    public boolean isLockedCurrentConto() {
        return lockedCurrentConto;
    }

    public void setLockedCurrentConto(boolean lockedCurrentConto) {
        this.lockedCurrentConto = lockedCurrentConto;
    }

    public boolean isTipoAspDom() {
        return tipoAspDom;
    }

    public void setTipoAspDom(boolean tipoAspDom) {
        this.tipoAspDom = tipoAspDom;
    }
}
