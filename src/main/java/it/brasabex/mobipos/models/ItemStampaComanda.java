/*
 * Bundles what a comanda print needs (till, sale point, table, room, cashier, activation object,
 * ticket number, reprint flag and preparation codes) and acts as an IOperationComanda by
 * forwarding completeOperation to the callback given at construction. The preparation codes are
 * flattened from the EliminaCode list passed in, and the id accessors read straight from the held
 * objects.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.interfaces.IOperationComanda;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

import java.util.ArrayList;

public class ItemStampaComanda implements IOperationComanda{
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final Tavolo tavolo;
    private final Sala sala;
    private final Cassiere cassiere;
    private final ActivationObject ao;
    private final IOperationComanda iOperationComanda;
    /**
     * Flat list of every PreparazioneCode taken from the EliminaCode entries given to the
     * constructor; never null.
     */
    private final ArrayList<PreparazioneCode> preparazioneCode;
    private final boolean isReprint;
    private final long numeroTicket;

    public ItemStampaComanda(PuntoCassa pc, PuntoVendita pv, Tavolo tavolo, Sala sala, Cassiere cassiere, ActivationObject ao, long numeroTicket, boolean isReprint, IOperationComanda iOperationComanda){
        // Passes an empty EliminaCode list, so getPreparazioneCode returns an empty list.
        this(pc, pv, tavolo, sala, cassiere, ao, numeroTicket, isReprint, new ArrayList<>(), iOperationComanda);
    }

    public ItemStampaComanda(PuntoCassa pc, PuntoVendita pv, Tavolo tavolo, Sala sala, Cassiere cassiere, ActivationObject ao, long numeroTicket, boolean isReprint, ArrayList<EliminaCode> preparazioneCode, IOperationComanda iOperationComanda){
        this.pc = pc;
        this.pv = pv;
        this.tavolo = tavolo;
        this.sala = sala;
        this.cassiere = cassiere;
        this.ao = ao;
        this.iOperationComanda = iOperationComanda;
        this.isReprint = isReprint;
        this.numeroTicket = numeroTicket;
        // A new list is always built, so the caller's list is not kept; a null argument leaves it
        // empty.
        this.preparazioneCode = new ArrayList<>();

        if (preparazioneCode != null) {
            for (EliminaCode ec : preparazioneCode){
                // Each EliminaCode adds all its PreparazioneCodes in order, e.g. two entries
                // holding 2 and 3 codes give a list of 5.
                this.preparazioneCode.addAll(ec.getPreparazioneCodes());
            }
        }
    }

    public ItemStampaComanda(PuntoCassa pc, PuntoVendita pv, Tavolo tavolo, Sala sala, Cassiere cassiere, ActivationObject ao, IOperationComanda iOperationComanda) {
        // Defaults to ticket number 0, not a reprint and no preparation codes.
        this(pc, pv, tavolo, sala, cassiere, ao, 0, false, iOperationComanda);
    }

    public PuntoCassa getPc() {
        return pc;
    }

    public Tavolo getTavolo() {
        return tavolo;
    }

    public Sala getSala() {
        return sala;
    }

    public Cassiere getCassiere() {
        return cassiere;
    }

    public ActivationObject getActivation() {
        return ao;
    }

    public int getIdTavolo() {
        // This and the following id and conto accessors dereference tavolo, sala or pc, so they
        // throw if that object was passed as null.
        return tavolo.getId();
    }

    public int getIdSala() {
        return sala.getId();
    }

    public int getConto() {
        return tavolo.getnConto();
    }

    public int getIdCassa() {
        return pc.getId();
    }

    public PuntoVendita getPv() {
        return pv;
    }

    public long getNumeroTicket() {
        return numeroTicket;
    }

    @Override
    public void completeOperation(ComandaResponse cr) {
        // Passes the printer response straight to the wrapped callback; a null callback throws
        // here.
        iOperationComanda.completeOperation(cr);
    }

    public boolean isReprint() {
        return isReprint;
    }

    public ArrayList<PreparazioneCode> getPreparazioneCode() {
        return preparazioneCode;
    }
}
