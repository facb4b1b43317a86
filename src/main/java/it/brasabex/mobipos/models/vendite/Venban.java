package it.brasabex.mobipos.models.vendite;

import it.brasabex.mobipos.models.CloudOrdini;
import java.util.ArrayList;

public class Venban implements java.io.Serializable {

    private boolean completed;
    private String tipoMovimento;
    private double totale;
    private int tipoPagamento;
    private CloudOrdini idOrdine;
    private long id;
    private double paga1;
    private String venbanGenerazioneCoupon;
    private ArrayList<VenbanPayment> pagamentiPersonalizzati;
    private int numeroTicket;
    private int idPuntoVendita;
    private int idPuntoCassa;
    private String data;
    private int numero;
    private boolean ristampaFiscale;
    private boolean locked;
    private double totalePezzi;
    private double totaleScontato;
    private double paga10;
    private VenbanFidelity venbanFidelity;
    private int nConto;
    private boolean rfPrinted;
    private String zClosure;
    private boolean checked;
    private int idCliente;
    private boolean segueFattura;
    private boolean invoiced;
    private String matricola;
    private double paga2;
    private double paga3;
    private double paga4;
    private int idCassiere;
    private int idTavolo;
    private int idSala;
    private String scontrinoParlante;
    private double pagaResoMerce;
    private VenbanPayment lastPaymentContanti;
    private boolean sync;
    private boolean fiscaleStampato;
    private boolean stampatoDaFiscaleOrdini;
    private int oldNumero;
    private String oldData;
    private int bookingId;
    private double paga9;
    private boolean dataMonitorProduzione;
    private String dataVar;
    private String dataIns;
    private String fiscalVoidDate;
    private int idOrdineEstore;

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean getCompleted() {
        return completed;
    }

    public void setTipoMovimento(String tipoMovimento) {
        this.tipoMovimento = tipoMovimento;
    }

    public String getTipoMovimento() {
        return tipoMovimento;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    public void setIdOrdine(CloudOrdini idOrdine) {
        this.idOrdine = idOrdine;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getPaga1() {
        return paga1;
    }

    public void setPaga1(double paga1) {
        this.paga1 = paga1;
    }

    public String getVenbanGenerazioneCoupon() {
        return venbanGenerazioneCoupon;
    }

    public ArrayList<VenbanPayment> getPagamentiPersonalizzati() {
        return pagamentiPersonalizzati;
    }

    public void setPagamentiPersonalizzati(ArrayList<VenbanPayment> pagamentiPersonalizzati) {
        this.pagamentiPersonalizzati = pagamentiPersonalizzati;
    }

    public int getNumeroTicket() {
        return numeroTicket;
    }

    public int getIdPuntoVendita() {
        return idPuntoVendita;
    }

    public int getIdPuntoCassa() {
        return idPuntoCassa;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public boolean getRistampaFiscale() {
        return ristampaFiscale;
    }

    public void setRistampaFiscale(boolean ristampaFiscale) {
        this.ristampaFiscale = ristampaFiscale;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setTotalePezzi(double totalePezzi) {
        this.totalePezzi = totalePezzi;
    }

    public double getTotalePezzi() {
        return totalePezzi;
    }

    public void setTotaleScontato(double totaleScontato) {
        this.totaleScontato = totaleScontato;
    }

    public void setPaga10(double paga10) {
        this.paga10 = paga10;
    }

    public double getPaga10() {
        return paga10;
    }

    public VenbanFidelity getVenbanFidelity() {
        return venbanFidelity;
    }

    public void setVenbanFidelity(VenbanFidelity venbanFidelity) {
        this.venbanFidelity = venbanFidelity;
    }

    public int getNConto() {
        return nConto;
    }

    public void setRfPrinted(boolean rfPrinted) {
        this.rfPrinted = rfPrinted;
    }

    public String getzClosure() {
        return zClosure;
    }

    public boolean isChecked() {
        return checked;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    public boolean isSegueFattura() {
        return segueFattura;
    }

    public void setSegueFattura(boolean segueFattura) {
        this.segueFattura = segueFattura;
    }

    public boolean getInvoiced() {
        return invoiced;
    }

    public void setInvoiced(boolean invoiced) {
        this.invoiced = invoiced;
    }

    public void setMatricola(String matricola) {
        this.matricola = matricola;
    }

    public String getMatricola() {
        return matricola;
    }

    public double getPaga2() {
        return paga2;
    }

    public void setPaga2(double paga2) {
        this.paga2 = paga2;
    }

    public double getPaga3() {
        return paga3;
    }

    public void setPaga3(double paga3) {
        this.paga3 = paga3;
    }

    public double getPaga4() {
        return paga4;
    }

    public void setPaga4(double paga4) {
        this.paga4 = paga4;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public int getIdSala() {
        return idSala;
    }

    public String getScontrinoParlante() {
        return scontrinoParlante;
    }

    public void setScontrinoParlante(String scontrinoParlante) {
        this.scontrinoParlante = scontrinoParlante;
    }

    public double getPagaResoMerce() {
        return pagaResoMerce;
    }

    public VenbanPayment getLastPaymentContanti() {
        return lastPaymentContanti;
    }

    public boolean getSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean getFiscaleStampato() {
        return fiscaleStampato;
    }

    public void setFiscaleStampato(boolean fiscaleStampato) {
        this.fiscaleStampato = fiscaleStampato;
    }

    public boolean isStampatoDaFiscaleOrdini() {
        return stampatoDaFiscaleOrdini;
    }

    public void setOldNumero(int oldNumero) {
        this.oldNumero = oldNumero;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public void setPaga9(double paga9) {
        this.paga9 = paga9;
    }

    public void setDataMonitorProduzione(boolean dataMonitorProduzione) {
        this.dataMonitorProduzione = dataMonitorProduzione;
    }

    public void setDataVar(String dataVar) {
        this.dataVar = dataVar;
    }

    public void setDataIns(String dataIns) {
        this.dataIns = dataIns;
    }

    public void setFiscalVoidDate(String fiscalVoidDate) {
        this.fiscalVoidDate = fiscalVoidDate;
    }

    public int getIdOrdineEstore() {
        return idOrdineEstore;
    }
}
