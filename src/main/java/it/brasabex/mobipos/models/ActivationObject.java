/*
 * Holds a mutable bundle of account data: names, ids, an auth code, dates, a web-service endpoint,
 * a database name and many feature flags. The constructor takes the flags as 0/1 ints and turns
 * them into booleans, and nearly every other member is a plain getter or setter. Only two methods
 * compute anything: hasKitchenMonitors combines a flag with a caller's list, and getWSEndpoint may
 * rewrite the stored endpoint when it is read. No field is validated, so nulls and malformed dates
 * pass through unchanged.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.kitchenmonitors.KitchenMonitor;

import java.util.ArrayList;

public class ActivationObject {

    /**
     * The identity strings are stored and returned exactly as given, with no null or format
     * checks.
     */
    private String _name;
    private String _surname;
    private String _rs;
    private int _cl_id;
    private String authCode;
    private String endDate;
    /**
     * Only the constructor sets lastDate; the class has a getter for it but no setter.
     */
    private String lastDate;
    private int id_punto_vendita;
    private int id_punto_cassa;
    /**
     * The boolean flags from here on are filled by the constructor's equals-1 conversion. Their
     * setters take booleans directly, except setModuloEStore.
     */
    private boolean isTrial;
    private boolean customSplash;
    private boolean moduloRistorazione;
    private boolean moduloFidelity;
    private boolean moduloMagazzino;
    /**
     * Read through getWSEndpoint, which can change this field in place the first time it is
     * called.
     */
    private String WSEndpoint;
    private boolean moduloMobiMenu;
    private boolean moduloPresentationDisplay;
    private boolean moduloEStore;
    private boolean moduloPagamentiElettronici;
    private boolean moduloBuoniPastoElettronici;
    private boolean moduloKitchenMonitors;
    private boolean moduloKiosk;
    /**
     * The date fields are kept as plain strings; nothing in this class parses or compares them.
     */
    private String dataScadenzaPuntoVendita;
    private boolean moduloMonitorProduzione;
    private boolean moduloPuntiPreparazione;
    private String dbName;
    private String dataScadenzaFatturazione;
    /**
     * Kept as the raw int, unlike the flags, so values other than 0 and 1 survive unchanged.
     */
    private int tipoModuloFatt;
    private boolean checkCreditiFat;
    private boolean moduloValoriNutrizionali;
    public static final int INVIO_FATTURE_DISATTIVO = 0;
    public static final int INVIO_FATTURA_ONCLICK = 1;
    public static final int INVIO_FATTURA_CON_ME = 2;



    /**
     * Each int flag argument becomes true only when it is exactly 1, so 0, 2 and -1 all give
     * false. The argument order does not match the field order: isTrial, moduloRistorazione and
     * customSplash come before the dates. Positional calls must therefore follow this parameter
     * list exactly.
     */
    public ActivationObject(String name, String surname, String rs, int cl_id, int id_punto_vendita, int id_punto_cassa, int isTrial, int moduloRistorazione, int customSplash, String endDate, String lastDate, String authCode, int moduloFidelity, int moduloMagazzino, String WSEndpoint, int moduloMobiMenu, int moduloPresentationDisplay, int moduloEStore, int moduloPagamentiElettronici, int moduloBuoniPastoElettronici, int moduloKitchenMonitors, int moduloKiosk, String dataScadenzaPuntoVendita, int moduloMonitorProduzione, int moduloPuntiPreparazione, String dbName, String dataScadenzaFatturazione, int tipoModuloFatt, int checkCreditiFat, int moduloValoriNutrizionali) {
        this._name = name;
        this._surname = surname;
        this._rs = rs;
        this._cl_id = cl_id;
        this.id_punto_vendita = id_punto_vendita;
        this.id_punto_cassa = id_punto_cassa;
        this.isTrial = isTrial == 1;
        this.moduloRistorazione = moduloRistorazione == 1;
        this.customSplash = customSplash == 1;
        this.endDate = endDate;
        this.lastDate = lastDate;
        this.authCode = authCode;
        this.moduloFidelity = moduloFidelity == 1;
        this.moduloMagazzino = moduloMagazzino == 1;
        this.WSEndpoint = WSEndpoint;
        this.moduloMobiMenu = moduloMobiMenu == 1;
        this.moduloPresentationDisplay = moduloPresentationDisplay == 1;
        this.moduloEStore = moduloEStore == 1;
        this.moduloPagamentiElettronici = moduloPagamentiElettronici == 1;
        this.moduloBuoniPastoElettronici = moduloBuoniPastoElettronici == 1;
        this.moduloKitchenMonitors = moduloKitchenMonitors == 1;
        this.moduloKiosk = moduloKiosk == 1;
        this.dataScadenzaPuntoVendita = dataScadenzaPuntoVendita;
        this.moduloMonitorProduzione = moduloMonitorProduzione == 1;
        this.moduloPuntiPreparazione = moduloPuntiPreparazione == 1;
        this.dbName = dbName;
        this.dataScadenzaFatturazione = dataScadenzaFatturazione;
        this.tipoModuloFatt = tipoModuloFatt;
        this.checkCreditiFat = checkCreditiFat == 1;
        this.moduloValoriNutrizionali = moduloValoriNutrizionali == 1;
    }

    public boolean isModuloValoriNutrizionali() {
        return moduloValoriNutrizionali;
    }

    public void setModuloValoriNutrizionali(boolean moduloValoriNutrizionali) {
        this.moduloValoriNutrizionali = moduloValoriNutrizionali;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public boolean isModuloPuntiPreparazione() {
        return moduloPuntiPreparazione;
    }

    public void setModuloPuntiPreparazione(boolean moduloPuntiPreparazione) {
        this.moduloPuntiPreparazione = moduloPuntiPreparazione;
    }

    public boolean isModuloMonitorProduzione() {
        return moduloMonitorProduzione;
    }

    public void setModuloMonitorProduzione(boolean moduloMonitorProduzione) {
        this.moduloMonitorProduzione = moduloMonitorProduzione;
    }

    public String getDataScadenzaPuntoVendita() {
        return dataScadenzaPuntoVendita;
    }

    public void setDataScadenzaPuntoVendita(String dataScadenzaPuntoVendita) {
        this.dataScadenzaPuntoVendita = dataScadenzaPuntoVendita;
    }

    public boolean isModuloKiosk() {
        return moduloKiosk;
    }

    public void setModuloKiosk(boolean moduloKiosk) {
        this.moduloKiosk = moduloKiosk;
    }

    /**
     * Returns true whenever the kitchen-monitor flag is off, whatever the list holds. When the
     * flag is on, it returns true only for a non-empty list. For example, flag on with an empty
     * list gives false, while flag off with an empty list gives true. The list is only read when
     * the flag is on.
     */
    public boolean hasKitchenMonitors(ArrayList<KitchenMonitor> list){
        return !isModuloKitchenMonitors() || (!list.isEmpty() && isModuloKitchenMonitors());
    }

    public boolean isModuloKitchenMonitors() {
        return moduloKitchenMonitors;
    }

    public void setModuloKitchenMonitors(boolean moduloKitchenMonitors) {
        this.moduloKitchenMonitors = moduloKitchenMonitors;
    }

    public boolean isTrial() {
        return isTrial;
    }

    public void setTrial(boolean trial) {
        isTrial = trial;
    }

    public boolean isModuloRistorazione() {
        return moduloRistorazione;
    }

    public void setModuloRistorazione(boolean moduloRistorazione) {
        this.moduloRistorazione = moduloRistorazione;
    }

    public boolean isCustomSplash() {
        return customSplash;
    }

    public void setCustomSplash(boolean customSplash) {
        this.customSplash = customSplash;
    }

    public boolean isModuloFidelity() {
        return moduloFidelity;
    }

    public void setModuloFidelity(boolean moduloFidelity) {
        this.moduloFidelity = moduloFidelity;
    }

    public boolean isModuloMagazzino() {
        return moduloMagazzino;
    }

    public void setModuloMagazzino(boolean moduloMagazzino) {
        this.moduloMagazzino = moduloMagazzino;
    }

    public boolean isModuloMobiMenu() {
        return moduloMobiMenu;
    }

    public void setModuloMobiMenu(boolean moduloMobiMenu) {
        this.moduloMobiMenu = moduloMobiMenu;
    }

    public boolean isModuloPresentationDisplay() {
        return moduloPresentationDisplay;
    }

    public void setModuloPresentationDisplay(boolean moduloPresentationDisplay) {
        this.moduloPresentationDisplay = moduloPresentationDisplay;
    }

    public boolean isModuloPagamentiElettronici() {
        return moduloPagamentiElettronici;
    }

    public void setModuloPagamentiElettronici(boolean moduloPagamentiElettronici) {
        this.moduloPagamentiElettronici = moduloPagamentiElettronici;
    }

    public boolean isModuloBuoniPastoElettronici() {
        return moduloBuoniPastoElettronici;
    }

    public void setModuloBuoniPastoElettronici(boolean moduloBuoniPastoElettronici) {
        this.moduloBuoniPastoElettronici = moduloBuoniPastoElettronici;
    }

    /**
     * This is a get-prefixed boolean accessor, unlike the is-prefixed ones used for the other
     * flags.
     */
    public boolean getModuloEStore() { return moduloEStore; }

    /**
     * Takes an int and applies the constructor's equals-1 rule, so setModuloEStore(1) turns the
     * flag on and any other value turns it off.
     */
    public void setModuloEStore(int moduloEStore) {
        this.moduloEStore = moduloEStore == 1;
    }

    /**
     * If the stored value does not start with "http", the prefix is added and the result is
     * written back to the field. Later calls then return the same string without prefixing it
     * again. For example, "abc" becomes "httpabc", while a value already starting with "http" is
     * returned as it is.
     */
    public String getWSEndpoint() {
        if(!WSEndpoint.startsWith("http"))
            WSEndpoint = "http" + WSEndpoint;
        return WSEndpoint;
    }

    public void setWSEndpoint(String WSEndpoint) {
        this.WSEndpoint = WSEndpoint;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getLastDate() {
        return lastDate;
    }

    /**
     * The accessor names drop the underscores of their fields: getIdPuntoCassa reads
     * id_punto_cassa, and getClId reads _cl_id.
     */
    public int getIdPuntoCassa() {
        return id_punto_cassa;
    }

    public void setIdPuntoCassa(int id_punto_cassa) {
        this.id_punto_cassa = id_punto_cassa;
    }

    public int getIdPuntoVendita() {
        return id_punto_vendita;
    }

    public void setIdPuntoVendita(int id_punto_vendita) {
        this.id_punto_vendita = id_punto_vendita;
    }

    public int getClId() {
        return _cl_id;
    }

    public void setClId(int cl_id) {
        this._cl_id = cl_id;
    }

    public String getRs() {
        return _rs;
    }

    public void setRs(String _rs) {
        this._rs = _rs;
    }

    public String getSurname() {
        return _surname;
    }

    public void setSurname(String _surname) {
        this._surname = _surname;
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public String getDataScadenzaFatturazione() {
        return dataScadenzaFatturazione;
    }

    public void setDataScadenzaFatturazione(String dataScadenzaFatturazione) {
        this.dataScadenzaFatturazione = dataScadenzaFatturazione;
    }

    public int getTipoModuloFatt() {
        return tipoModuloFatt;
    }

    public void setTipoModuloFatt(int tipoModuloFatt) {
        this.tipoModuloFatt = tipoModuloFatt;
    }

    public boolean isCheckCreditiFat() {
        return checkCreditiFat;
    }

    public void setCheckCreditiFat(boolean checkCreditiFat) {
        this.checkCreditiFat = checkCreditiFat;
    }
}
