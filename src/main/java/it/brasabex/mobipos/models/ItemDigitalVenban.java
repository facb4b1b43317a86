/*
 * Links a sale, either as a full Venban or by id alone, to the uniqueId and email used for its
 * digital copy; uniqueId and email can be changed later, but the sale link cannot.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.vendite.Venban;

public class ItemDigitalVenban implements java.io.Serializable {

    private Venban venban;
    private long idVenban;
    private String uniqueId;
    private String email;

    /**
     * The digital receipt of a sale: its document id on the fiscal printer and the address it is
     * mailed to.
     */
    public ItemDigitalVenban(long idVenban, String uniqueId, String email) {
        this.idVenban = idVenban;
        this.uniqueId = uniqueId;
        this.email = email;
    }

    public ItemDigitalVenban(Venban venban, String uniqueId, String email) {
        // Delegates to the id-based constructor with venban.getId(), so venban must be non-null;
        // objects made from an id alone keep venban null, and getVenban returns null for them.
        this(venban.getId(), uniqueId, email);
        this.venban = venban;
    }

    public long getIdVenban() {
        return idVenban;
    }

    public void setEmail(String email) {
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
