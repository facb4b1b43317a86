/*
 * Holds an operator's id and name, set only by the public constructor; the protected no-argument
 * constructor leaves id at 0 and name null.
 */
package it.brasabex.mobipos.models.users;

import java.io.Serializable;

/**
 * What cashiers and waiters share: id and name.
 */
public abstract class OperatoreAbstract implements Serializable {
    private int id;
    private String nominativo;

    protected OperatoreAbstract() {
    }

    public OperatoreAbstract(int id, String nominativo) {
        this.id = id;
        this.nominativo = nominativo;
    }

    public int getId() {
        return id;
    }

    public String getNominativo() {
        return nominativo;
    }
}
