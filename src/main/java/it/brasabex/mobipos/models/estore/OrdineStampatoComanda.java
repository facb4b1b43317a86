/*
 * Mutable record of an order whose kitchen ticket was printed: order id, TipoOrdineCloud type,
 * delivery date kept as text, client name and display id. Apart from getters and setters, it only
 * turns the delivery date text into epoch milliseconds, using the pattern from
 * DateController.getInternationalPattern.
 */
package it.brasabex.mobipos.models.estore;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.utilslibrary.DateController;

import java.text.DateFormat;
import java.util.Date;

public class OrdineStampatoComanda {
    private long idOrdine;
    private TipoOrdineCloud tipoOrdine;
    private String dataConsegna;
    private String cliente;
    private String displayId;

    public OrdineStampatoComanda(long idOrdine, TipoOrdineCloud tipoOrdine, String dataConsegna, String cliente, String displayId) {
        this.idOrdine = idOrdine;
        this.tipoOrdine = tipoOrdine;
        this.dataConsegna = dataConsegna;
        this.displayId = displayId;
        this.cliente = cliente;
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public void setIdOrdine(long idOrdine) {
        this.idOrdine = idOrdine;
    }

    public TipoOrdineCloud getTipoOrdine() {
        return tipoOrdine;
    }

    public void setTipoOrdine(TipoOrdineCloud tipoOrdine) {
        this.tipoOrdine = tipoOrdine;
    }

    public String getDataConsegna() {
        return dataConsegna;
    }

    public void setDataConsegna(String dataConsegna) {
        this.dataConsegna = dataConsegna;
    }

    public String getCliente() {
        return cliente;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    /**
     * Trims the stored date text, parses it with the shared pattern and returns Date.getTime. Any
     * failure, such as a null date throwing on trim or text that does not match the pattern, is
     * printed and returns 1, so such orders compare as earlier than any real date after the epoch.
     */
    public long getTimeConsegna(){
        try {
            DateFormat formatter = DateController.getInternationalPattern();
            Date dateUTC = formatter.parse(getDataConsegna().trim());
            return dateUTC.getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }
}
