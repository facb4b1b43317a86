/*
 * Immutable snapshot of the sync state, built in one call to a long positional constructor and
 * read back through one getter per field. All fields are final and there are no setters, so
 * recording a newer state means building a new LastUpdate. Apart from the id and three strings,
 * every value is a long revision kept separately per data group, so each group's revision can be
 * read on its own.
 */
package it.brasabex.mobipos.models;

/**
 * Stato dell'ultima sincronizzazione con il cloud: data, checksum degli ultimi file completo e
 * incrementale e la revisione di ogni gruppo di dati ricevuto (nell'ordine del costruttore).
 */
public class LastUpdate {
    /**
     * Kept as an int, unlike the revisions, which are all long.
     */
    private final int id;
    /**
     * Held as text; the class neither parses nor checks it, so its format is whatever the caller
     * passed.
     */
    private final String lastUpdate;
    /**
     * Checksum of the last full file as a string, stored unchecked. It and lastIncMD5 are both
     * String, so swapping them in the constructor compiles without error.
     */
    private final String lastFullMD5;
    private final String lastIncMD5;
    /**
     * First of the 35 revision fields, all long and all final; their order here matches the
     * constructor's parameter order.
     */
    private final long lastRevClienti;
    private final long lastRevFidelity;
    private final long lastRevProdotti;
    private final long lastRevCassieri;
    private final long lastRevIva;
    private final long lastRevListini;
    private final long lastRevMisure;
    private final long lastRevNegozi;
    private final long lastRevRaggruppamentiPulsante;
    private final long lastRevCasse;
    private final long lastRevTastiFunzioni;
    private final long lastRevPagamenti;
    private final long lastRevPromo;
    private final long lastRevPromoArticoli;
    private final long lastRevIntestazioni;
    private final long lastRevCamerieri;
    private final long lastRevCommenti;
    private final long lastRevVarianti;
    private final long lastRevSale;
    private final long lastRevTavoli;
    private final long lastRevStpProdotti;
    private final long lastRevCategorieMerc;
    private final long lastRevSottoCategorieMerc;
    private final long lastRevCausaliScarto;
    private final long lastRevComunicazioni;
    private final long lastRevAdvs;
    private final long lastRevAdvsScheduling;
    private final long lastRevKitchenMonitors;
    private final long lastRevKitchenMonitorsProducts;
    private final long lastRevTipologie;
    private final long lastRevContenitoriPreparazione;
    private final long lastRevEliminaCode;
    private final long lastRevZone;
    private final long lastRevValoriNutrizionali;
    private final long lastRevStpComande;

    /**
     * Takes 39 arguments by position: an int, three Strings, then 35 longs. Because the longs
     * share one type, passing two of them in each other's place compiles and runs and only shows
     * up as wrong revisions, so every call must follow this exact order.
     */
    public LastUpdate(int id, String lastUpdate, String lastFullMD5, String lastIncMD5, long lastRevClienti, long lastRevFidelity, long lastRevProdotti, long lastRevCassieri, long lastRevIva, long lastRevListini, long lastRevMisure, long lastRevNegozi, long lastRevRaggruppamentiPulsante, long lastRevCasse, long lastRevTastiFunzioni, long lastRevPagamenti, long lastRevPromo, long lastRevPromoArticoli, long lastRevIntestazioni, long lastRevCamerieri, long lastRevCommenti, long lastRevVarianti, long lastRevSale, long lastRevTavoli, long lastRevStpProdotti, long lastRevCategorieMerc, long lastRevSottoCategorieMerc, long lastRevCausaliScarto, long lastRevComunicazioni, long lastRevAdvs, long lastRevAdvsScheduling, long lastRevKitchenMonitors, long lastRevKitchenMonitorsProducts, long lastRevTipologie, long lastRevContenitoriPreparazione, long lastRevEliminaCode, long lastRevZone, long lastRevValoriNutrizionali, long lastRevStpComande) {
        // Each parameter is copied to the field of the same name, one to one. Adding a revision
        // field needs a parameter, an assignment here and a getter, and it changes every call of
        // this constructor.
        this.id = id;
        this.lastUpdate = lastUpdate;
        this.lastFullMD5 = lastFullMD5;
        this.lastIncMD5 = lastIncMD5;
        // Revisions are stored as received: there is no check for negative or decreasing values.
        this.lastRevClienti = lastRevClienti;
        this.lastRevFidelity = lastRevFidelity;
        this.lastRevProdotti = lastRevProdotti;
        this.lastRevCassieri = lastRevCassieri;
        this.lastRevIva = lastRevIva;
        this.lastRevListini = lastRevListini;
        this.lastRevMisure = lastRevMisure;
        this.lastRevNegozi = lastRevNegozi;
        this.lastRevRaggruppamentiPulsante = lastRevRaggruppamentiPulsante;
        this.lastRevCasse = lastRevCasse;
        this.lastRevTastiFunzioni = lastRevTastiFunzioni;
        this.lastRevPagamenti = lastRevPagamenti;
        this.lastRevPromo = lastRevPromo;
        this.lastRevPromoArticoli = lastRevPromoArticoli;
        this.lastRevIntestazioni = lastRevIntestazioni;
        this.lastRevCamerieri = lastRevCamerieri;
        this.lastRevCommenti = lastRevCommenti;
        this.lastRevVarianti = lastRevVarianti;
        this.lastRevSale = lastRevSale;
        this.lastRevTavoli = lastRevTavoli;
        this.lastRevStpProdotti = lastRevStpProdotti;
        this.lastRevCategorieMerc = lastRevCategorieMerc;
        this.lastRevSottoCategorieMerc = lastRevSottoCategorieMerc;
        this.lastRevCausaliScarto = lastRevCausaliScarto;
        this.lastRevComunicazioni = lastRevComunicazioni;
        this.lastRevAdvs = lastRevAdvs;
        this.lastRevAdvsScheduling = lastRevAdvsScheduling;
        this.lastRevKitchenMonitors = lastRevKitchenMonitors;
        this.lastRevKitchenMonitorsProducts = lastRevKitchenMonitorsProducts;
        this.lastRevTipologie = lastRevTipologie;
        this.lastRevContenitoriPreparazione = lastRevContenitoriPreparazione;
        this.lastRevEliminaCode = lastRevEliminaCode;
        this.lastRevZone = lastRevZone;
        this.lastRevValoriNutrizionali = lastRevValoriNutrizionali;
        // This is the last assignment; because every field is final, leaving any one unassigned
        // here would stop the class from compiling.
        this.lastRevStpComande = lastRevStpComande;
    }

    /**
     * Getters return the stored values. The Strings are immutable and the rest are primitives, so
     * callers cannot alter an instance through them.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the same text given to the constructor, which may be null.
     */
    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLastFullMD5() {
        return lastFullMD5;
    }

    public String getLastIncMD5() {
        return lastIncMD5;
    }

    /**
     * Each revision getter returns its long unchanged, with no default applied.
     */
    public long getLastRevClienti() {
        return lastRevClienti;
    }

    public long getLastRevFidelity() {
        return lastRevFidelity;
    }

    public long getLastRevProdotti() {
        return lastRevProdotti;
    }

    public long getLastRevCassieri() {
        return lastRevCassieri;
    }

    public long getLastRevIva() {
        return lastRevIva;
    }

    public long getLastRevListini() {
        return lastRevListini;
    }

    public long getLastRevMisure() {
        return lastRevMisure;
    }

    public long getLastRevNegozi() {
        return lastRevNegozi;
    }

    public long getLastRevRaggruppamentiPulsante() {
        return lastRevRaggruppamentiPulsante;
    }

    public long getLastRevCasse() {
        return lastRevCasse;
    }

    public long getLastRevTastiFunzioni() {
        return lastRevTastiFunzioni;
    }

    public long getLastRevPagamenti() {
        return lastRevPagamenti;
    }

    public long getLastRevPromo() {
        return lastRevPromo;
    }

    public long getLastRevPromoArticoli() {
        return lastRevPromoArticoli;
    }

    public long getLastRevIntestazioni() {
        return lastRevIntestazioni;
    }

    public long getLastRevCamerieri() {
        return lastRevCamerieri;
    }

    public long getLastRevCommenti() {
        return lastRevCommenti;
    }

    public long getLastRevVarianti() {
        return lastRevVarianti;
    }

    public long getLastRevSale() {
        return lastRevSale;
    }

    public long getLastRevTavoli() {
        return lastRevTavoli;
    }

    public long getLastRevStpProdotti() {
        return lastRevStpProdotti;
    }

    public long getLastRevCategorieMerc() {
        return lastRevCategorieMerc;
    }

    public long getLastRevSottoCategorieMerc() {
        return lastRevSottoCategorieMerc;
    }

    public long getLastRevCausaliScarto() {
        return lastRevCausaliScarto;
    }

    public long getLastRevComunicazioni() {
        return lastRevComunicazioni;
    }

    public long getLastRevAdvs() {
        return lastRevAdvs;
    }

    public long getLastRevAdvsScheduling() {
        return lastRevAdvsScheduling;
    }

    public long getLastRevKitchenMonitors() {
        return lastRevKitchenMonitors;
    }

    public long getLastRevKitchenMonitorsProducts() {
        return lastRevKitchenMonitorsProducts;
    }

    public long getLastRevTipologie() {
        return lastRevTipologie;
    }

    public long getLastRevContenitoriPreparazione() {
        return lastRevContenitoriPreparazione;
    }

    public long getLastRevEliminaCode() {
        return lastRevEliminaCode;
    }

    public long getLastRevZone() {
        return lastRevZone;
    }

    public long getLastRevValoriNutrizionali() {
        return lastRevValoriNutrizionali;
    }

    /**
     * Getter for the last revision field, which is also the last constructor parameter.
     */
    public long getLastRevStpComande() {
        return lastRevStpComande;
    }
}
