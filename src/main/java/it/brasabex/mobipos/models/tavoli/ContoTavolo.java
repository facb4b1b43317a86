/*
 * Holds one bill row of a table as plain values, all set in one constructor; only stato and
 * idBooking can change afterwards, through their setters. Tavolo keeps a list of these and picks
 * the one whose conto equals its current bill number.
 */
package it.brasabex.mobipos.models.tavoli;

import java.io.Serializable;

/**
 * One bill of a table (tb_tavoli_conti): state, covers, times, total, lock, booking and turns.
 */
public class ContoTavolo implements Serializable {
    private int idTavolo;
    /**
     * The bill number within its table; Tavolo.getContoSelected matches it against the table's
     * nConto.
     */
    private int conto;
    private int stato;
    private int coperti;
    private String timestampUltimaOperazione;
    private String timestampApertura;
    private String descrizioneConto;
    private double totale;
    /**
     * Kept as an int. isLocked treats only 1 as locked, so 0, 2 or -1 all read as unlocked.
     */
    private int locked;
    private double totaleCoperti;
    /**
     * 0 means no booking; Tavolo.currentBooking passes this value on unchanged.
     */
    private int idBooking;
    /**
     * Tavolo's fallback bill sets 1 turn with current turn 1, so a bill built there counts as
     * being on its first turn.
     */
    private int numTurni;
    private int currentTurno;

    public ContoTavolo(int idTavolo, int conto, int stato, int coperti, String timestampUltimaOperazione, String timestampApertura,
                       String descrizioneConto, double totale, int locked, double totaleCoperti, int idBooking, int numTurni, int currentTurno) {
        this.idTavolo = idTavolo;
        this.conto = conto;
        this.stato = stato;
        this.coperti = coperti;
        this.timestampUltimaOperazione = timestampUltimaOperazione;
        this.timestampApertura = timestampApertura;
        this.descrizioneConto = descrizioneConto;
        this.totale = totale;
        this.locked = locked;
        this.totaleCoperti = totaleCoperti;
        this.idBooking = idBooking;
        this.numTurni = numTurni;
        this.currentTurno = currentTurno;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public int getConto() {
        return conto;
    }

    public int getStato() {
        return stato;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getCoperti() {
        return coperti;
    }

    public String getTimestampUltimaOperazione() {
        return timestampUltimaOperazione;
    }

    public String getTimestampApertura() {
        return timestampApertura;
    }

    public String getDescrizioneConto() {
        return descrizioneConto;
    }

    public double getTotale() {
        return totale;
    }

    public boolean isLocked() {
        return locked == 1;
    }

    public double getTotaleCoperti() {
        return totaleCoperti;
    }

    public int getIdBooking() {
        return idBooking;
    }

    public void setIdBooking(int idBooking) {
        this.idBooking = idBooking;
    }

    public int getNumTurni() {
        return numTurni;
    }

    public int getCurrentTurno() {
        return currentTurno;
    }
}
