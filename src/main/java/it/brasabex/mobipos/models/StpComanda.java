/*
 * Describes one order-ticket printer: its model, network address, copies, spacing, logos, summary
 * and price options, and a text layout. Most values are fixed by the full constructor; only status
 * and cassiereStatus change afterwards through setters. getWriteParam parses the layout string to
 * give the print style of one ticket text. The short constructor fills fixed defaults for a
 * printer made on the spot.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.model.ModelloBase;

public class StpComanda implements java.io.Serializable {

    private long id;
    private String descrizione;
    private ModelloBase modello;
    private String ipAddress;
    private int status;
    private boolean raggruppaPietanze;
    private boolean riepilogativa;
    private int copie;
    private int spaceStart;
    private int keyLogoIntestazione;
    private boolean stampaNumeroComanda;
    private int reportTurnoOrdinal;
    private boolean stampaPrezzi;
    private boolean rigaVuota;
    private boolean totalePrezzi;
    private int keyLogoPiePagina;
    private int spaceEnd;
    private boolean beep;
    private int tipoRiepilogo;
    private String cassiereStatus;
    private String layoutTesto;

    /**
     * When the summary ticket prints: once at the end of the order, or at the end of each course.
     */
    public enum TypeReportTurno {
        /**
         * Ordinals follow declaration order, A_FINE_COMANDA 0 and A_FINE_TURNO 1, so reordering
         * these constants changes what any stored ordinal means.
         */
        A_FINE_COMANDA, A_FINE_TURNO
    }

    /** What a printer's layout is for: the order tickets or the pre-bill (its column tipo). */
    public enum TypeComanda {
        /**
         * Ordinals follow declaration order too: COMANDA is 0 and PRECONTO is 1.
         */
        COMANDA, PRECONTO
    }

    /** The print style of one text of the order ticket, from the printer's layout. */
    public it.brasabex.library.printerlibrary.WritePrinterParams getWriteParam(it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp.TestoValue value) {
        // Parses layoutTesto anew on each call and caches nothing, so printing many texts parses
        // the same string once per text.
        return new it.brasabex.mobipos.models.configurazione.printers.LayoutTestoStp(layoutTesto).getWriteParam(value);
    }

    /**
     * Takes every setting except cassiereStatus, which stays null until setCassiereStatus is
     * called; arguments are stored as given, with no checks.
     */
    public StpComanda(long id, String descrizione, ModelloBase modello, String ipAddress, int status, boolean raggruppaPietanze,
                      boolean riepilogativa, int copie, int spaceStart, int keyLogoIntestazione, boolean stampaNumeroComanda,
                      int reportTurnoOrdinal, boolean stampaPrezzi, boolean rigaVuota, boolean totalePrezzi, int keyLogoPiePagina,
                      int spaceEnd, boolean beep, int tipoRiepilogo, String layoutTesto) {
        this.id = id;
        this.descrizione = descrizione;
        this.modello = modello;
        this.ipAddress = ipAddress;
        this.status = status;
        this.raggruppaPietanze = raggruppaPietanze;
        this.riepilogativa = riepilogativa;
        this.copie = copie;
        this.spaceStart = spaceStart;
        this.keyLogoIntestazione = keyLogoIntestazione;
        this.stampaNumeroComanda = stampaNumeroComanda;
        this.reportTurnoOrdinal = reportTurnoOrdinal;
        this.stampaPrezzi = stampaPrezzi;
        this.rigaVuota = rigaVuota;
        this.totalePrezzi = totalePrezzi;
        this.keyLogoPiePagina = keyLogoPiePagina;
        this.spaceEnd = spaceEnd;
        this.beep = beep;
        this.tipoRiepilogo = tipoRiepilogo;
        this.layoutTesto = layoutTesto;
    }

    /**
     * A printer made on the spot (the e-store's order printer): one copy, no summary, nothing
     * but the order itself.
     */
    public StpComanda(long id, String descrizione, ModelloBase modello, String ipAddress) {
        // Passes status 1 and copies 1, with prices printed and totalled. It turns off grouping,
        // the summary, the ticket number, the blank line and the beep, and sets spacing, logos,
        // reportTurnoOrdinal and tipoRiepilogo to 0 and layoutTesto to null.
        this(id, descrizione, modello, ipAddress, 1, false, false, 1, 0, 0, false, 0, true, false, true, 0, 0, false, 0, null);
    }

    public long getId() {
        return id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public ModelloBase getModello() {
        return modello;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isRaggruppaPietanze() {
        return raggruppaPietanze;
    }

    public boolean isRiepilogativa() {
        return riepilogativa;
    }

    public int getCopie() {
        return copie;
    }

    public int getSpaceStart() {
        return spaceStart;
    }

    public int getKeyLogoIntestazione() {
        return keyLogoIntestazione;
    }

    public boolean isStampaNumeroComanda() {
        return stampaNumeroComanda;
    }

    public int getReportTurnoOrdinal() {
        return reportTurnoOrdinal;
    }

    public boolean isStampaPrezzi() {
        return stampaPrezzi;
    }

    public boolean isRigaVuota() {
        return rigaVuota;
    }

    public boolean isTotalePrezzi() {
        return totalePrezzi;
    }

    public int getKeyLogoPiePagina() {
        return keyLogoPiePagina;
    }

    public int getSpaceEnd() {
        return spaceEnd;
    }

    /**
     * Returns the same field as isBeep, so either accessor gives the same answer.
     */
    public boolean getBeep() {
        return beep;
    }

    public boolean isBeep() {
        return beep;
    }

    public int getTipoRiepilogo() {
        return tipoRiepilogo;
    }

    public String getCassiereStatus() {
        return cassiereStatus;
    }

    public void setCassiereStatus(String cassiereStatus) {
        this.cassiereStatus = cassiereStatus;
    }
}
