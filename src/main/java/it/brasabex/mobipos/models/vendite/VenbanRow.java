package it.brasabex.mobipos.models.vendite;


public class VenbanRow implements java.io.Serializable {

    private String matricolaReso;
    private int sconto;
    private double prezzoScontato;
    private double prezzo;
    private String tipo;
    private double idProdotto;
    private double totale;
    private int refunded;
    private boolean checked;
    private boolean idIva;
    private long remoteVenbanId;
    private long idVenban;
    private boolean rowVendita;
    private String reparto;
    private double qty;
    private String dateReso;
    private String zClosureReso;
    private int numeroReso;
    private int remoteVenbanRowId;
    private double qtyFixFiscal;
    private double totaleSconto;
    private int id;
    private String descrizioneProdotto;
    private int idListino;
    private double tara;
    private String valoriNutrizionali;
    private int idSezioneMenu;
    private double totaleToPrint;
    private String barcode;
    private int refundedVid;

    public void setMatricolaReso(String matricolaReso) {
        this.matricolaReso = matricolaReso;
    }

    public String getMatricolaReso() {
        return matricolaReso;
    }

    public int getSconto() {
        return sconto;
    }

    public void setSconto(int sconto) {
        this.sconto = sconto;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public String getTipo() {
        return tipo;
    }

    public double getIdProdotto() {
        return idProdotto;
    }

    public double getTotale() {
        return totale;
    }

    public int getRefunded() {
        return refunded;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean getIdIva() {
        return idIva;
    }

    public long getRemoteVenbanId() {
        return remoteVenbanId;
    }

    public long getIdVenban() {
        return idVenban;
    }

    public void setIdVenban(long idVenban) {
        this.idVenban = idVenban;
    }

    public boolean isRowVendita() {
        return rowVendita;
    }

    public String getReparto() {
        return reparto;
    }

    public double getQty() {
        return qty;
    }

    public String getDateReso() {
        return dateReso;
    }

    public String getzClosureReso() {
        return zClosureReso;
    }

    public int getNumeroReso() {
        return numeroReso;
    }

    public int getRemoteVenbanRowId() {
        return remoteVenbanRowId;
    }

    public double getQtyFixFiscal() {
        return qtyFixFiscal;
    }

    public double getTotaleSconto() {
        return totaleSconto;
    }

    public int getId() {
        return id;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public int getIdListino() {
        return idListino;
    }

    public double getTara() {
        return tara;
    }

    public String getValoriNutrizionali() {
        return valoriNutrizionali;
    }

    public int getIdSezioneMenu() {
        return idSezioneMenu;
    }

    public double getTotaleToPrint() {
        return totaleToPrint;
    }

    public String getBarcode() {
        return barcode;
    }

    public int getRefundedVid() {
        return refundedVid;
    }
}
