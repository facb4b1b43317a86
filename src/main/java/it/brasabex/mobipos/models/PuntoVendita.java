/*
 * Holds one shop's settings. The constructor sets only id, description and modulo, and nothing in
 * this class assigns the other fields, which start at false, 0 or null. The exception is
 * logoutCassiereOperazioni, which starts as an empty set. Most getters return a field as stored,
 * while a few derive their answer from a field combined with other input.
 */
package it.brasabex.mobipos.models;

import it.brasabex.utilslibrary.Utils;


public class PuntoVendita implements java.io.Serializable {

    private int countryId;
    private boolean condividiSale;
    private int id;
    private int modulo;
    private boolean estore;
    private boolean deliverect;
    private boolean gestioneOperatori;
    private boolean flagBHF;
    private boolean condividiConti;
    private String descrizione;
    private int tipoImportazioneConti;
    private String tipoGenerazioneFidelity;
    /**
     * Kept as text; getTipoGenerazioneFidelityDefault turns it into an int on each call.
     */
    private String tipoGenerazioneFidelityDefault;
    private boolean raggruppaVarianti;
    private String descrizioneSegueTurnoComanda;
    private boolean lasagnaMarketing;
    private int idListinoDeliverect;
    private String descAcconto;
    private boolean manciaAChiusura;
    private boolean stampaTurnoNoContenuto;
    private boolean stpTurnoRiepilogo;
    private boolean mostraCopertiSala;

    public PuntoVendita(int id, String descrizione, int modulo) {
        this.id = id;
        this.descrizione = descrizione;
        this.modulo = modulo;
    }

    public int getCountryId() {
        return countryId;
    }

    public boolean isCondividiSale() {
        return condividiSale;
    }

    public int getId() {
        return id;
    }

    public int getModulo() {
        return modulo;
    }

    public boolean getEstore() {
        return estore;
    }

    public boolean isDeliverect() {
        return deliverect;
    }

    public boolean getGestioneOperatori() {
        return gestioneOperatori;
    }

    public boolean getFlagBHF() {
        return flagBHF;
    }

    public boolean getCondividiConti() {
        return condividiConti;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipoImportazioneConti() {
        return tipoImportazioneConti;
    }

    public String getTipoGenerazioneFidelity() {
        return tipoGenerazioneFidelity;
    }

    /**
     * Il metodo di generazione fidelity predefinito (1 automatica, 3 manuale, 5 prestampata; 0 nessuno).
     */
    public int getTipoGenerazioneFidelityDefault() {
        // The value is stored as text and turned into an int here, so callers compare against the
        // numeric codes listed above rather than strings.
        return Utils.zeroIfNullOrEmptyToInt(tipoGenerazioneFidelityDefault);
    }

    public boolean isRaggruppaVarianti() {
        return raggruppaVarianti;
    }

    public String getDescrizioneSegueTurnoComanda() {
        return descrizioneSegueTurnoComanda;
    }

    public boolean isLasagnaMarketing() {
        return lasagnaMarketing;
    }

    public int getidListinoDeliverect() {
        return idListinoDeliverect;
    }

    public String getDescAcconto() {
        return descAcconto;
    }

    public boolean isManciaAChiusura() {
        return manciaAChiusura;
    }

    public boolean getStampaTurnoNoContenuto() {
        return stampaTurnoNoContenuto;
    }

    public boolean getStpTurnoRiepilogo() {
        return stpTurnoRiepilogo;
    }

    /**
     * Whether the rooms bar shows the covers served today in each room (mostraCopertiSala in the
     * shop's sync data).
     */
    public boolean canShowCoperti() {
        return mostraCopertiSala;
    }

    /**
     * Condivisione delle sale configurata e attivata su questa postazione.
     */
    public boolean isActiveCondividiSale(android.content.Context context) {
        // Needs both the shop flag and this station's own setting from
        // MobiPOSApplication.getActiveSale. The shop flag is checked first, so the application
        // call is skipped when the shop has sharing off.
        return condividiSale && it.brasabex.mobipos.activities.MobiPOSApplication.getActiveSale(context);
    }

    /** The operations after which the shop logs the cashier out (none unless the shop sets them). */
    private java.util.EnumSet<it.brasabex.mobipos.evalue.OpCashierType> logoutCassiereOperazioni = java.util.EnumSet.noneOf(it.brasabex.mobipos.evalue.OpCashierType.class);

    public boolean logoutCashierByOp(it.brasabex.mobipos.evalue.OpCashierType op) {
        // Returns false when the set is null or lacks op. With the default empty set, every
        // operation returns false, so no operation logs the cashier out.
        return logoutCassiereOperazioni != null && logoutCassiereOperazioni.contains(op);
    }
}
