/*
 * Serializable wrapper of a single long counter, fixed at construction.
 */
package it.brasabex.mobipos.models;


public class ContatoreTicket implements java.io.Serializable {

    private long counter;

    public ContatoreTicket(long counter) {
        this.counter = counter;
    }

    public long getCounter() {
        return counter;
    }
}
