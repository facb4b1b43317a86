/*
 * Describes a preconto print: the Venban, an optional row tree of any RigaVenditaAbstract subtype,
 * ticket and bill numbers, operator, optional table and room, and numeroContiRomana. The
 * eliminaCodes list is created empty and handed out live for callers to fill. havePrintConto
 * answers from the table and room alone, and totaleWithPaymentPrelievo starts at 0 until set.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.OperatoreAbstract;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.utils.TreeNode;

import java.util.ArrayList;

public class ItemPrecontoStampa {
    private final long numeroTicket, nConto;
    private TreeNode<? extends RigaVenditaAbstract> venbanRows;
    private final OperatoreAbstract operatore;
    private final Venban venban;
    private Tavolo tavolo;
    private Sala sala;
    /**
     * Final and created empty in the constructor; getEliminaCodes returns this same list, so codes
     * are added to it rather than the list being replaced.
     */
    private final ArrayList<EliminaCode> eliminaCodes;
    private final int numeroContiRomana;

    private double totaleWithPaymentPrelievo;

    /**
     * Short form: passes null rows and null sala, which setVenbanRows and setSala can fill later.
     */
    public ItemPrecontoStampa(Venban venban, long numeroTicket, long nConto, Tavolo tavolo, OperatoreAbstract operatore, int numeroContiRomana) {
        this(venban, null, numeroTicket, nConto, operatore, tavolo, null, numeroContiRomana);
    }

    public ItemPrecontoStampa(Venban venban, TreeNode<? extends RigaVenditaAbstract> venbanRows, long numeroTicket, long nConto, OperatoreAbstract operatore, Tavolo tavolo, Sala sala, int numeroContiRomana) {
        this.venbanRows = venbanRows;
        this.numeroTicket = numeroTicket;
        this.venban = venban;
        this.nConto = nConto;
        this.operatore = operatore;
        this.tavolo = tavolo;
        this.sala = sala;
        this.eliminaCodes = new ArrayList<>();
        this.numeroContiRomana = numeroContiRomana;

        this.totaleWithPaymentPrelievo = 0;
    }

    public TreeNode<? extends RigaVenditaAbstract> getVenbanRows() {
        return venbanRows;
    }

    public void setVenbanRows(TreeNode<? extends RigaVenditaAbstract> venbanRows) {
        this.venbanRows = venbanRows;
    }

    public long getNumeroTicket() {
        return numeroTicket;
    }

    /**
     * Narrows the stored long to int, so a value outside the int range wraps.
     */
    public int getnConto() {
        return (int) nConto;
    }

    /**
     * Uses the table description when a table is set, otherwise the bill number as text, e.g.
     * nConto 7 gives "7".
     */
    public String getDescConto() {
        if (tavolo != null)
            return tavolo.getDescrizione();
        else
            return String.valueOf(nConto);
    }

    public OperatoreAbstract getOperatore() {
        return operatore;
    }

    public Tavolo getTavolo() {
        return tavolo;
    }

    public Sala getSala() {
        return sala;
    }

    public int getNumeroContiRomana() {
        return numeroContiRomana;
    }

    public ArrayList<EliminaCode> getEliminaCodes() {
        return eliminaCodes;
    }

    public Venban getVenban() {
        return venban;
    }

    public void setTavolo(Tavolo tavolo) {
        this.tavolo = tavolo;
    }

    public void setSala(Sala sala) {
        this.sala = sala;
    }

    public void setTotaleWithPaymentPrelievo(double totaleWithPaymentPrelievo) {
        this.totaleWithPaymentPrelievo = totaleWithPaymentPrelievo;
    }

    public double getTotaleWithPaymentPrelievo() {
        return totaleWithPaymentPrelievo;
    }

    public boolean havePrintConto() {
        // True in two cases: no table and no room, or a table whose id and idSala are both 0. A
        // room without a table, or a table with a nonzero id or idSala, gives false.
        return (getTavolo() == null && getSala() == null) || (getTavolo() != null && getTavolo().getId() == 0 && getTavolo().getIdSala() == 0);
    }
}
