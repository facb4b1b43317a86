package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.vendite.Venban;

public class ItemDigitalVenban implements java.io.Serializable {

    private Venban venban;
    private String uniqueId;
    private String email;
    private long idVenban;

    public ItemDigitalVenban(long idVenban, String uniqueId, String email) {
        this.idVenban = idVenban;
        this.uniqueId = uniqueId;
        this.email = email;
    }

    public Venban getVenban() {
        return venban;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getEmail() {
        return email;
    }
}
