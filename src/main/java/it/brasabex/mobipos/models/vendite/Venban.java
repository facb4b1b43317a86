/*
 * Holds one sale record as mutable state: the constructor fills nearly every field at once,
 * turning each 0/1 integer flag into a boolean, and the getters and setters then read and change
 * single fields with no cross-checks. Apart from setIdOrdine, each setter changes only its own
 * field, so amounts, totals, numbers and dates never update one another. setIdOrdine stores the
 * source order and copies its id into the e-store or cloud id field according to the order type.
 * The constructor leaves five fields at Java defaults until their setters run.
 */
package it.brasabex.mobipos.models.vendite;

import it.brasabex.mobipos.models.CloudOrdini;
import java.util.ArrayList;

public class Venban implements java.io.Serializable {

    /**
     * Record id that setId can replace; idRemoto is a separate id that only the constructor sets.
     */
    private long id;
    private int idPuntoVendita;
    private int idPuntoCassa;
    /**
     * Sale number; setNumero overwrites it without saving the previous value, so a caller that
     * needs the old number must pass it to setOldNumero first.
     */
    private int numero;
    private int tipoPagamento;
    /**
     * Payment amounts are kept apart from totale: setting any of them leaves totale and the other
     * amounts unchanged, so keeping their sum equal to the total is up to the caller.
     */
    private double paga1;
    private double paga2;
    private double paga3;
    private double paga4;
    private double paga9;
    private double paga10;
    private int idCassiere;
    /**
     * Dates are plain strings with no parsing or format check, and setData leaves dataIns and
     * dataVar untouched.
     */
    private String data;
    private String dataIns;
    private String dataVar;
    private double totalePezzi;
    private double totale;
    private int idCliente;
    private int nConto;
    private boolean completed;
    private String tipoMovimento;
    private String matricola;
    private double totaleScontato;
    private boolean locked;
    private boolean segueFattura;
    private int idTavolo;
    private int idSala;
    private long numeroTicket;
    private boolean invoiced;
    private boolean sync;
    private boolean fiscaleStampato;
    private String codiceLotteria;
    private int zClosure;
    /**
     * Not a constructor parameter, unlike oldData, so it is 0 on every new instance until
     * setOldNumero runs.
     */
    private int oldNumero;
    private boolean rfPrinted;
    private String oldData;
    private boolean ristampaFiscale;
    private double pagaResoMerce;
    /**
     * Stored by reference in both the constructor and the setter, so changes made through the
     * caller's list are seen by getPagamentiPersonalizzati, and null is kept as given.
     */
    private ArrayList<VenbanPayment> pagamentiPersonalizzati;
    private int idOrdineEstore;
    private long idRemoto;
    /**
     * The one flag passed to the constructor as a boolean rather than as a 0/1 integer.
     */
    private boolean checked;
    private long refundedVid;
    private String scontrinoParlante;
    private String fiscalVoidDate;
    private VenbanFidelity venbanFidelity;
    private long idOrdineCloud;
    private boolean stampatoDaFiscaleOrdini;
    private int bookingId;
    /**
     * Filled by setIdOrdine; the constructor leaves it null.
     */
    private CloudOrdini idOrdine;
    /**
     * These three start as null, null and false, since the constructor does not take them.
     */
    private VenbanGenerazioneCoupon venbanGenerazioneCoupon;
    private VenbanPayment lastPaymentContanti;
    private boolean dataMonitorProduzione;

    /**
     * A sale (tb_venban) in the order of its columns: tipoPagamento is the payment kind that the
     * amounts paga1 (cash), paga2 (card), paga3, paga4, paga9 and paga10 split; tipoMovimento is
     * "SC" for a receipt, "PR" for a pre-bill.
     */
    public Venban(long id, int idPuntoVendita, int idPuntoCassa, int numero, int tipoPagamento, double paga1, double paga2,
                  double paga3, double paga4, double paga9, double paga10, int idCassiere, String data, String dataIns,
                  String dataVar, double totalePezzi, double totale, int idCliente, int nConto, int completed,
                  String tipoMovimento, String matricola, double totaleScontato, int locked, int segueFattura, int idTavolo,
                  int idSala, long numeroTicket, int invoiced, int sync, int fiscaleStampato, String codiceLotteria, int zClosure,
                  int rfPrinted, String oldData, int ristampaFiscale, double pagaResoMerce,
                  ArrayList<VenbanPayment> pagamentiPersonalizzati, int idOrdineEstore, long idRemoto, boolean checked,
                  long refundedVid, String scontrinoParlante, String fiscalVoidDate, VenbanFidelity venbanFidelity,
                  long idOrdineCloud, int stampatoDaFiscaleOrdini, int bookingId) {
        // Fields are assigned straight from the arguments with no range or null checks, so a null
        // list or string is kept as is.
        this.id = id;
        this.idPuntoVendita = idPuntoVendita;
        this.idPuntoCassa = idPuntoCassa;
        this.numero = numero;
        this.tipoPagamento = tipoPagamento;
        this.paga1 = paga1;
        this.paga2 = paga2;
        this.paga3 = paga3;
        this.paga4 = paga4;
        this.paga9 = paga9;
        this.paga10 = paga10;
        this.idCassiere = idCassiere;
        this.data = data;
        this.dataIns = dataIns;
        this.dataVar = dataVar;
        this.totalePezzi = totalePezzi;
        this.totale = totale;
        this.idCliente = idCliente;
        this.nConto = nConto;
        // Only exactly 1 maps to true: 0 gives false, and so do 2 or -1, for this and every other
        // integer flag below.
        this.completed = completed == 1;
        this.tipoMovimento = tipoMovimento;
        this.matricola = matricola;
        this.totaleScontato = totaleScontato;
        this.locked = locked == 1;
        this.segueFattura = segueFattura == 1;
        this.idTavolo = idTavolo;
        this.idSala = idSala;
        this.numeroTicket = numeroTicket;
        this.invoiced = invoiced == 1;
        this.sync = sync == 1;
        this.fiscaleStampato = fiscaleStampato == 1;
        this.codiceLotteria = codiceLotteria;
        this.zClosure = zClosure;
        this.rfPrinted = rfPrinted == 1;
        this.oldData = oldData;
        this.ristampaFiscale = ristampaFiscale == 1;
        this.pagaResoMerce = pagaResoMerce;
        this.pagamentiPersonalizzati = pagamentiPersonalizzati;
        this.idOrdineEstore = idOrdineEstore;
        this.idRemoto = idRemoto;
        this.checked = checked;
        this.refundedVid = refundedVid;
        this.scontrinoParlante = scontrinoParlante;
        this.fiscalVoidDate = fiscalVoidDate;
        this.venbanFidelity = venbanFidelity;
        this.idOrdineCloud = idOrdineCloud;
        this.stampatoDaFiscaleOrdini = stampatoDaFiscaleOrdini == 1;
        this.bookingId = bookingId;
    }

    /**
     * Writes the boolean directly, so the constructor's exactly-1 rule does not apply to later
     * changes.
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean getCompleted() {
        return completed;
    }

    /**
     * Any string is accepted, including null and values other than the two the constructor comment
     * names.
     */
    public void setTipoMovimento(String tipoMovimento) {
        this.tipoMovimento = tipoMovimento;
    }

    public String getTipoMovimento() {
        return tipoMovimento;
    }

    public double getTotale() {
        return totale;
    }

    /**
     * Changes only totale; totaleScontato and the payment amounts are not recalculated.
     */
    public void setTotale(double totale) {
        this.totale = totale;
    }

    public int getTipoPagamento() {
        return tipoPagamento;
    }

    /**
     * Changes the kind only; the amounts in paga1 to paga10 stay as they were, so they may no
     * longer match the new kind.
     */
    public void setTipoPagamento(int tipoPagamento) {
        this.tipoPagamento = tipoPagamento;
    }

    /**
     * Exactly one of the two id fields is written per call and the other keeps its old value, so
     * two calls with orders of different types leave both set; a null order only sets idOrdine to
     * null and leaves both id fields as they were.
     */
    public void setIdOrdine(CloudOrdini idOrdine) {
        this.idOrdine = idOrdine;
        // the sale keeps the order it comes from: an e-store order by its e-store id, the others
        // by their cloud id
        if (idOrdine != null) {
            // The cast keeps only the low 32 bits of the long id, so an id of 4294967297 would be
            // stored as 1.
            if (idOrdine.getOrdineTipo() == it.brasabex.mobipos.evalue.TipoOrdineCloud.DELIVERY_MOBIPOS)
                this.idOrdineEstore = (int) idOrdine.getIdOrdine();
            else
                this.idOrdineCloud = idOrdine.getIdOrdine();
        }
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

    public VenbanGenerazioneCoupon getVenbanGenerazioneCoupon() {
        return venbanGenerazioneCoupon;
    }

    public void setVenbanGenerazioneCoupon(VenbanGenerazioneCoupon venbanGenerazioneCoupon) {
        this.venbanGenerazioneCoupon = venbanGenerazioneCoupon;
    }

    /**
     * Returns the stored list itself, not a copy, so edits through the result change this sale.
     */
    public ArrayList<VenbanPayment> getPagamentiPersonalizzati() {
        return pagamentiPersonalizzati;
    }

    public void setPagamentiPersonalizzati(ArrayList<VenbanPayment> pagamentiPersonalizzati) {
        this.pagamentiPersonalizzati = pagamentiPersonalizzati;
    }

    public long getNumeroTicket() {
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

    /**
     * Independent of totale: no check keeps the discounted total at or below it.
     */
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

    public int getzClosure() {
        return zClosure;
    }

    public void setzClosure(int zClosure) {
        this.zClosure = zClosure;
    }

    public String getCodiceLotteria() {
        return codiceLotteria;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(int idCliente) {
        this.idCliente = idCliente;
    }

    /**
     * invoiced and segueFattura are separate flags; setting one does not change the other.
     */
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

    /**
     * Like the other amounts, changing it leaves totale as it is.
     */
    public void setPagaResoMerce(double pagaResoMerce) {
        this.pagaResoMerce = pagaResoMerce;
    }

    /**
     * Returns null unless the field has been assigned, since the constructor never sets it.
     */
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

    /**
     * Stores the value alone; setOldData is a separate call, so the two can be set independently.
     */
    public void setOldNumero(int oldNumero) {
        this.oldNumero = oldNumero;
    }

    public void setOldData(String oldData) {
        this.oldData = oldData;
    }

    /**
     * Replaces the booking id that the constructor received as its last argument.
     */
    public void setBookingId(int bookingId) {
        this.bookingId = bookingId;
    }

    public void setPaga9(double paga9) {
        this.paga9 = paga9;
    }

    /**
     * The field starts false and is only written here.
     */
    public void setDataMonitorProduzione(boolean dataMonitorProduzione) {
        this.dataMonitorProduzione = dataMonitorProduzione;
    }

    public void setDataVar(String dataVar) {
        this.dataVar = dataVar;
    }

    public void setDataIns(String dataIns) {
        this.dataIns = dataIns;
    }

    /**
     * Stored as given, with no format check; null clears it.
     */
    public void setFiscalVoidDate(String fiscalVoidDate) {
        this.fiscalVoidDate = fiscalVoidDate;
    }

    /**
     * Holds either the constructor value or the narrowed id written by setIdOrdine for a
     * DELIVERY_MOBIPOS order.
     */
    public int getIdOrdineEstore() {
        return idOrdineEstore;
    }

    public double getPaga9() {
        return paga9;
    }

    public String getDataIns() {
        return dataIns;
    }

    public String getDataVar() {
        return dataVar;
    }

    public double getTotaleScontato() {
        return totaleScontato;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isRfPrinted() {
        return rfPrinted;
    }

    public int getOldNumero() {
        return oldNumero;
    }

    public String getOldData() {
        return oldData;
    }

    public long getIdRemoto() {
        return idRemoto;
    }

    public long getRefundedVid() {
        return refundedVid;
    }

    public String getFiscalVoidDate() {
        return fiscalVoidDate;
    }

    /**
     * Holds the constructor value until setIdOrdine receives an order of any type but
     * DELIVERY_MOBIPOS.
     */
    public long getIdOrdineCloud() {
        return idOrdineCloud;
    }

    public int getBookingId() {
        return bookingId;
    }
}
