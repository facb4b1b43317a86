package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.configurazione.sala.CFSala;

import java.io.Serializable;

/**
 * A room of the shop (tb_sale): its cover charge and whether it is compulsory, its price list,
 * its service percentage (added on its own when servizio automatico is set) and its shop.
 */
public class Sala implements Serializable {
    private int id;
    private String descrizione;
    private double coperto;
    private int idListino;
    private int copertoObbligatorio;
    private double servizioPerc;
    private boolean servizioAutomatico;
    private int idPuntoVendita;
    private String dataBackUp = "";
    private CFSala cfLayout;

    public Sala(String descrizione, double coperto, int idListino, int copertoObbligatorio, double servizioPerc) {
        this.descrizione = descrizione;
        this.coperto = coperto;
        this.idListino = idListino;
        this.copertoObbligatorio = copertoObbligatorio;
        this.servizioPerc = servizioPerc;
    }

    public Sala(int id, String descrizione, double coperto, int idListino, int copertoObbligatorio, double servizioPerc,
                boolean servizioAutomatico, int idPuntoVendita) {
        this(descrizione, coperto, idListino, copertoObbligatorio, servizioPerc);
        this.id = id;
        this.servizioAutomatico = servizioAutomatico;
        this.idPuntoVendita = idPuntoVendita;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public double getCoperto() {
        return coperto;
    }

    public boolean getCopertoObbligatorio() {
        return copertoObbligatorio == 1;
    }

    public int getIdListino() {
        return idListino;
    }

    public double getServizioPerc() {
        return servizioPerc;
    }

    public boolean isServizioAutomatico() {
        return servizioAutomatico;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public void setIdPuntoVendita(int idPuntoVendita) {
        this.idPuntoVendita = idPuntoVendita;
    }

    public String getDataBackUp() {
        return dataBackUp;
    }

    public void setDataBackUp(String dataBackUp) {
        this.dataBackUp = dataBackUp;
    }

    /**
     * The room's floor layout (jsSala<id>.json), null when it has none and shows its tables in a grid.
     */
    public CFSala getCfLayout() {
        return cfLayout;
    }

    public void setCfLayout(CFSala cfLayout) {
        this.cfLayout = cfLayout;
    }
}
