package it.brasabex.mobipos.models;


public abstract class RigaVenditaAbstract implements java.io.Serializable {

    private int idProdotto;
    private int idListino;
    private double totale;
    private String descrizioneProdotto;
    private double qty;
    private double prezzo;
    private double sconto;
    private String descrizioneProdottoEcr;
    private double prezzoScontato;
    private long id;
    private String tipo;
    private boolean rowVendita;
    private String matricolaReso;
    private int riferimento;
    private String dataIns;
    private String qtyToPrint;
    private boolean rowNoZero;
    private double tara;
    private String zClosureReso;
    private int numeroReso;
    private boolean rowUpdateRif;
    private boolean modifierType;
    private String frazioneMix;

    public int getIdProdotto() {
        return idProdotto;
    }

    public int getIdListino() {
        return idListino;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public void setDescrizioneProdotto(String descrizioneProdotto) {
        this.descrizioneProdotto = descrizioneProdotto;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public double getSconto() {
        return sconto;
    }

    public void setSconto(double sconto) {
        this.sconto = sconto;
    }

    public void setDescrizioneProdottoEcr(String descrizioneProdottoEcr) {
        this.descrizioneProdottoEcr = descrizioneProdottoEcr;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public void setPrezzoScontato(double prezzoScontato) {
        this.prezzoScontato = prezzoScontato;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean isRowVendita() {
        return rowVendita;
    }

    public void setMatricolaReso(String matricolaReso) {
        this.matricolaReso = matricolaReso;
    }

    public void setRiferimento(int riferimento) {
        this.riferimento = riferimento;
    }

    public String getDataIns() {
        return dataIns;
    }

    public String getQtyToPrint() {
        return qtyToPrint;
    }

    public boolean isRowNoZero() {
        return rowNoZero;
    }

    public double getTara() {
        return tara;
    }

    public void setzClosureReso(String zClosureReso) {
        this.zClosureReso = zClosureReso;
    }

    public void setNumeroReso(int numeroReso) {
        this.numeroReso = numeroReso;
    }

    public boolean isRowUpdateRif() {
        return rowUpdateRif;
    }

    public boolean isModifierType() {
        return modifierType;
    }

    public String getFrazioneMix() {
        return frazioneMix;
    }
}
