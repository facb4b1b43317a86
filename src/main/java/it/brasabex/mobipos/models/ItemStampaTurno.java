/*
 * Carries what a turn print needs (till, sale point, activation object, table, room, cashier, the
 * Turno and the avanzaTurno flag) and implements IOperationComanda by forwarding completeOperation
 * to the callback supplied at construction. All fields are final, so an instance does not change
 * after creation.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.interfaces.IOperationComanda;
import it.brasabex.mobipos.models.printers.ComandaResponse;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;

public class ItemStampaTurno implements IOperationComanda{
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final ActivationObject ao;
    private final Tavolo tavolo;
    private final Sala sala;
    private final Cassiere cassiere;
    private final Turno turno;
    private final boolean avanzaTurno;
    private final IOperationComanda iOperationComanda;

    public ItemStampaTurno(PuntoCassa pc, PuntoVendita pv, ActivationObject ao, Tavolo tavolo, Sala sala, Cassiere cassiere, Turno turno, boolean avanzaTurno, IOperationComanda iOperationComanda){
        this.pc = pc;
        this.pv = pv;
        this.ao = ao;
        this.tavolo = tavolo;
        this.sala = sala;
        this.cassiere = cassiere;
        this.turno = turno;
        this.avanzaTurno = avanzaTurno;
        this.iOperationComanda = iOperationComanda;
    }

    public Turno getTurno() {
        return turno;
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
        // Like getIdSala, getConto and getIdCassa, reads straight from the held object and throws
        // if it was passed as null.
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

    public boolean isAvanzaTurno() {
        return avanzaTurno;
    }

    public PuntoVendita getPv() {
        return pv;
    }

    @Override
    public void completeOperation(ComandaResponse cr) {
        // Forwards the printer response unchanged to the wrapped callback, which must be non-null.
        iOperationComanda.completeOperation(cr);
    }
}
