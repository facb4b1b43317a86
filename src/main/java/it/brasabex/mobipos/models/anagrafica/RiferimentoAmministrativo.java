package it.brasabex.mobipos.models.anagrafica;

import java.io.Serializable;

/**
 * An administrative reference of a customer for electronic invoices: description, reference text
 * and whether it is the default one.
 */
public class RiferimentoAmministrativo implements Serializable {
    private String descrizione;
    private String riferimento;
    private boolean predefinito;

    public RiferimentoAmministrativo(String descrizione, String riferimento, boolean predefinito) {
        this.descrizione = descrizione;
        this.riferimento = riferimento;
        this.predefinito = predefinito;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getRiferimento() {
        return riferimento;
    }

    public boolean isPredefinito() {
        return predefinito;
    }
}
