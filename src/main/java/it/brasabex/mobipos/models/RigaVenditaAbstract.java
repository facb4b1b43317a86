package it.brasabex.mobipos.models;

import java.io.Serializable;
import java.util.Locale;

/**
 * What every sale line shares, counter (VenbanRow) or table (MovimentoRisto): product, prices,
 * discount, quantity, tare, VAT, price list, cashier and waiter, type, size, barcode, dates, the
 * row it hangs on (riferimento), the cloud ids, the refund data and the menu section.
 * Types: "P" product sold, "V" and "I" variant and ingredient modifiers of the row they refer to,
 * the others (discounts, tips, services) are lines of the bill.
 */
public abstract class RigaVenditaAbstract implements Serializable {
    public static final String TIPO_PRODOTTO = "P";
    public static final String TIPO_VARIANTE = "V";
    public static final String TIPO_INGREDIENTE = "I";

    private long id;
    private String descrizioneProdotto;
    private String descrizioneProdottoEcr;
    private double sconto;
    private double qty;
    private double prezzo;
    private double prezzoScontato;
    private double totale;
    private double tara;
    private long idProdotto;
    private int idIva;
    private int idColore;
    private int idListino;
    private int idCassiere;
    private String tipo;
    private String frazioneMix;
    private String barcode;
    private String dataIns;
    private String dataVar;
    private long riferimento;
    private long remoteVenbanRowId;
    private long remoteVenbanId;
    private String matricolaReso;
    private int zClosureReso;
    private String dateReso;
    private int numeroReso;
    private long refundedVid;
    private long idSezioneMenu;
    private boolean extraMenu;
    private int stampato;
    private int idCameriere;

    public RigaVenditaAbstract(String descrizioneProdotto, String descrizioneProdottoEcr, double sconto, double qty, double prezzo,
                               double prezzoScontato, double totale, double tara, long idProdotto, long id, int idIva, int idColore,
                               int idListino, int idCassiere, String tipo, String frazioneMix, String barcode, String dataIns,
                               String dataVar, long riferimento, long remoteVenbanRowId, long remoteVenbanId, String matricolaReso,
                               int zClosureReso, String dateReso, int numeroReso, long refundedVid, long idSezioneMenu,
                               boolean extraMenu, int stampato, int idCameriere) {
        this.descrizioneProdotto = descrizioneProdotto;
        this.descrizioneProdottoEcr = descrizioneProdottoEcr;
        this.sconto = sconto;
        this.qty = qty;
        this.prezzo = prezzo;
        this.prezzoScontato = prezzoScontato;
        this.totale = totale;
        this.tara = tara;
        this.idProdotto = idProdotto;
        this.id = id;
        this.idIva = idIva;
        this.idColore = idColore;
        this.idListino = idListino;
        this.idCassiere = idCassiere;
        this.tipo = tipo;
        this.frazioneMix = frazioneMix;
        this.barcode = barcode;
        this.dataIns = dataIns;
        this.dataVar = dataVar;
        this.riferimento = riferimento;
        this.remoteVenbanRowId = remoteVenbanRowId;
        this.remoteVenbanId = remoteVenbanId;
        this.matricolaReso = matricolaReso;
        this.zClosureReso = zClosureReso;
        this.dateReso = dateReso;
        this.numeroReso = numeroReso;
        this.refundedVid = refundedVid;
        this.idSezioneMenu = idSezioneMenu;
        this.extraMenu = extraMenu;
        this.stampato = stampato;
        this.idCameriere = idCameriere;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescrizioneProdotto() {
        return descrizioneProdotto;
    }

    public void setDescrizioneProdotto(String descrizioneProdotto) {
        this.descrizioneProdotto = descrizioneProdotto;
    }

    public String getDescrizioneProdottoEcr() {
        return descrizioneProdottoEcr;
    }

    /** The printer's description cut to the width of a receipt row. */
    public String getDescrizioneProdottoEcr(int maxLength) {
        String descrizione = descrizioneProdottoEcr == null ? "" : descrizioneProdottoEcr;
        return descrizione.length() > maxLength ? descrizione.substring(0, Math.max(maxLength, 0)) : descrizione;
    }

    public void setDescrizioneProdottoEcr(String descrizioneProdottoEcr) {
        this.descrizioneProdottoEcr = descrizioneProdottoEcr;
    }

    public double getSconto() {
        return sconto;
    }

    public void setSconto(double sconto) {
        this.sconto = sconto;
    }

    public double getQty() {
        return qty;
    }

    public void setQty(double qty) {
        this.qty = qty;
    }

    /**
     * The quantity as receipts and displays show it: whole numbers without decimals, weights with
     * three.
     */
    /** The same, cut to the given width for a printed line. */
    public String getQtyToPrint(int lunghezza) {
        return it.brasabex.utilslibrary.Utils.substring(getQtyToPrint(), lunghezza);
    }

    public String getQtyToPrint() {
        return qty == Math.rint(qty) ? String.valueOf((long) qty) : String.format(Locale.ITALY, "%.3f", qty);
    }

    public double getPrezzo() {
        return prezzo;
    }

    public void setPrezzo(double prezzo) {
        this.prezzo = prezzo;
    }

    public double getPrezzoScontato() {
        return prezzoScontato;
    }

    public void setPrezzoScontato(double prezzoScontato) {
        this.prezzoScontato = prezzoScontato;
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
    }

    public double getTara() {
        return tara;
    }

    public long getIdProdotto() {
        return idProdotto;
    }

    public int getIdIva() {
        return idIva;
    }

    public int getIdColore() {
        return idColore;
    }

    public int getIdListino() {
        return idListino;
    }

    public int getIdCassiere() {
        return idCassiere;
    }

    public void setIdCassiere(int idCassiere) {
        this.idCassiere = idCassiere;
    }

    public String getTipo() {
        return tipo;
    }

    public String getFrazioneMix() {
        return frazioneMix == null ? "" : frazioneMix;
    }

    /** A line that is a share of a mixed product (it carries its fraction of the mix). */
    public boolean isRowMix() {
        return !getFrazioneMix().isEmpty();
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDataIns() {
        return dataIns;
    }

    public String getDataVar() {
        return dataVar;
    }

    public long getRiferimento() {
        return riferimento;
    }

    public void setRiferimento(long riferimento) {
        this.riferimento = riferimento;
    }

    public long getRemoteVenbanRowId() {
        return remoteVenbanRowId;
    }

    public long getRemoteVenbanId() {
        return remoteVenbanId;
    }

    public String getMatricolaReso() {
        return matricolaReso;
    }

    public void setMatricolaReso(String matricolaReso) {
        this.matricolaReso = matricolaReso;
    }

    public int getzClosureReso() {
        return zClosureReso;
    }

    public void setzClosureReso(int zClosureReso) {
        this.zClosureReso = zClosureReso;
    }

    public String getDateReso() {
        return dateReso;
    }

    public void setDateReso(String dateReso) {
        this.dateReso = dateReso;
    }

    public int getNumeroReso() {
        return numeroReso;
    }

    public void setNumeroReso(int numeroReso) {
        this.numeroReso = numeroReso;
    }

    public long getRefundedVid() {
        return refundedVid;
    }

    public long getIdSezioneMenu() {
        return idSezioneMenu;
    }

    public boolean isExtraMenu() {
        return extraMenu;
    }

    public boolean getStampato() {
        return stampato == 1;
    }

    public int getIdCameriere() {
        return idCameriere;
    }

    /**
     * A product sold, the only row counted in pieces and turns.
     */
    public boolean isRowVendita() {
        return TIPO_PRODOTTO.equals(tipo);
    }

    /**
     * A product row, which may not be sold at a zero total.
     */
    public boolean isRowNoZero() {
        return isRowVendita();
    }

    /**
     * A variant or ingredient of the row it refers to.
     */
    public boolean isModifierType() {
        return TIPO_VARIANTE.equals(tipo) || TIPO_INGREDIENTE.equals(tipo);
    }

    /**
     * A modifier, whose riferimento follows the row it hangs on when that row moves.
     */
    public boolean isRowUpdateRif() {
        return isModifierType();
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
