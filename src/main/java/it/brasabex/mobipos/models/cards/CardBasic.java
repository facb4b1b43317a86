/*
 * Holds the fields every card subclass shares, all protected so that subclasses can read them
 * directly. Each subclass passes its own type value to the constructor. Afterwards only numCard
 * and id can change, through setters.
 */
package it.brasabex.mobipos.models.cards;

import java.io.Serializable;

/**
 * What every card shares: id, type value, card number, holder and whether it is enabled.
 */
public abstract class CardBasic implements Serializable {
    protected long id;
    protected int type;
    protected String numCard;
    protected String nome;
    protected String cognome;
    protected String email;
    protected boolean abilitata;

    public CardBasic(long id, int type, String numCard, String nome, String cognome, String email, boolean abilitata) {
        this.id = id;
        this.type = type;
        this.numCard = numCard;
        this.nome = nome;
        this.cognome = cognome;
        this.email = email;
        this.abilitata = abilitata;
    }

    public long getId() {
        return id;
    }

    public String getNumCard() {
        return numCard;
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

    public boolean isAbilitata() {
        return abilitata;
    }

    /**
     * Derived from abilitata rather than stored, so isLocked and isAbilitata always give opposite
     * answers.
     */
    public boolean isLocked() {
        return !abilitata;
    }

    public void setNumCard(String numCard) {
        this.numCard = numCard;
    }

    public void setId(long id) {
        this.id = id;
    }
}
