package it.brasabex.mobipos.models.estore.mobipos;

import it.brasabex.mobipos.models.estore.AbstractOrdine;

public class OrdineEstore extends AbstractOrdine {

    private String dataOrdine;
    private String dataConsegna;
    private String oraConsegna;
    private String nome;
    private String cognome;
    private boolean email;
    private String telefono;
    private String tipoConsegna;
    private String indirizzoConsegna;
    private String oraRitiroRider;
    private boolean tipoRider;
    private int alvolante;
    private double tipoPagamento;
    private double totale;
    private boolean note;
    private String puntiUsati;
    private boolean printedComanda;
    private String prodotti;
    private double scontoFidelity;
    private double importoScontoCoupon;
    private String codiceCoupon;
    private double importoScontoServizio;
    private double scontoPercentualeServizio;
    private double importoConsegna;
    private String alvolanteNote;
    private String nomeConsegna;
    private String cognomeConsegna;
    private String indirizzoTwoConsegna;
    private double totaleNetto;
    private int idFdelity;
    private int puntiVirtualiPresi;

    public String getDataOrdine() {
        return dataOrdine;
    }

    public String getDataConsegna() {
        return dataConsegna;
    }

    public String getOraConsegna() {
        return oraConsegna;
    }

    public String getNome() {
        return nome;
    }

    public String getCognome() {
        return cognome;
    }

    public boolean getEmail() {
        return email;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getTipoConsegna() {
        return tipoConsegna;
    }

    public String getIndirizzoConsegna() {
        return indirizzoConsegna;
    }

    public String getOraRitiroRider() {
        return oraRitiroRider;
    }

    public boolean getTipoRider() {
        return tipoRider;
    }

    public int getAlvolante() {
        return alvolante;
    }

    public double getTipoPagamento() {
        return tipoPagamento;
    }

    public double getTotale() {
        return totale;
    }

    public boolean getNote() {
        return note;
    }

    public String getPuntiUsati() {
        return puntiUsati;
    }

    public boolean isPrintedComanda() {
        return printedComanda;
    }

    public String getProdotti() {
        return prodotti;
    }

    public double getScontoFidelity() {
        return scontoFidelity;
    }

    public double getImportoScontoCoupon() {
        return importoScontoCoupon;
    }

    public String getCodiceCoupon() {
        return codiceCoupon;
    }

    public double getImportoScontoServizio() {
        return importoScontoServizio;
    }

    public double getScontoPercentualeServizio() {
        return scontoPercentualeServizio;
    }

    public double getImportoConsegna() {
        return importoConsegna;
    }

    public String getAlvolanteNote() {
        return alvolanteNote;
    }

    public String getNomeConsegna() {
        return nomeConsegna;
    }

    public String getCognomeConsegna() {
        return cognomeConsegna;
    }

    public String getIndirizzoTwoConsegna() {
        return indirizzoTwoConsegna;
    }

    public double getTotaleNetto() {
        return totaleNetto;
    }

    public int getIdFdelity() {
        return idFdelity;
    }

    public int getPuntiVirtualiPresi() {
        return puntiVirtualiPresi;
    }
}
