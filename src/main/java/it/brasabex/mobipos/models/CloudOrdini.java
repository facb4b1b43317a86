package it.brasabex.mobipos.models;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;

public class CloudOrdini implements java.io.Serializable {

    private long idOrdine;
    private boolean dataMonitorProduzione;
    private TipoOrdineCloud ordineTipo;
    private int source;
    private double tipoPagamento;
    private double numero;
    private String nominativoOrdine;
    private String note;
    private String puntiUsati;
    private int formaPagamentoMobiposByOrdine;
    private int idTavolo;
    private int nConto;
    private String dataOra;
    private String tipoServizio;

    /**
     * An online order brought onto a table's bill. The points used and the service (kind of
     * delivery) come as numbers or texts as each channel gives them; the source is also the
     * order's own payment form (-1 or 0: paid at the till).
     */
    public CloudOrdini(long idOrdine, TipoOrdineCloud ordineTipo, int idTavolo, int nConto, Object puntiUsati, String dataOra,
                       String nominativoOrdine, String note, double tipoPagamento, double numero, int source,
                       int dataMonitorProduzione, Object tipoServizio) {
        this.idOrdine = idOrdine;
        this.ordineTipo = ordineTipo;
        this.idTavolo = idTavolo;
        this.nConto = nConto;
        this.puntiUsati = String.valueOf(puntiUsati);
        this.dataOra = dataOra;
        this.nominativoOrdine = nominativoOrdine;
        this.note = note;
        this.tipoPagamento = tipoPagamento;
        this.numero = numero;
        this.source = source;
        this.formaPagamentoMobiposByOrdine = source;
        this.dataMonitorProduzione = dataMonitorProduzione != 0;
        this.tipoServizio = String.valueOf(tipoServizio);
    }

    public long getIdOrdine() {
        return idOrdine;
    }

    public boolean getDataMonitorProduzione() {
        return dataMonitorProduzione;
    }

    public TipoOrdineCloud getOrdineTipo() {
        return ordineTipo;
    }

    public int getSource() {
        return source;
    }

    public double getTipoPagamento() {
        return tipoPagamento;
    }

    public double getNumero() {
        return numero;
    }

    public String getNominativoOrdine() {
        return nominativoOrdine;
    }

    public String getNote() {
        return note;
    }

    public int getPuntiUsati() {
        return org.apache.commons.lang3.math.NumberUtils.toInt(puntiUsati);
    }

    public int getFormaPagamentoMobiposByOrdine() {
        return formaPagamentoMobiposByOrdine;
    }

    public boolean hasOrdineMenuDigitale() {
        return ordineTipo == TipoOrdineCloud.MENU_DIGITALE;
    }

    /** An order of the shop's own delivery or of a delivery channel. */
    public boolean hasOrdineDelivery() {
        return ordineTipo == TipoOrdineCloud.DELIVERY_MOBIPOS || ordineTipo == TipoOrdineCloud.DELIVERECT;
    }

    /**
     * The kind of service of a delivery order as the receipt prints it (delivery, take-away, at
     * the table), empty for the other orders.
     */
    public String getStrConsegna(android.content.Context context) {
        int tipo = org.apache.commons.lang3.math.NumberUtils.toInt(tipoServizio);
        if (ordineTipo == TipoOrdineCloud.DELIVERECT)
            return it.brasabex.mobipos.models.estore.deliverect.OrdineDeliverect.getLiteralOrderType(context, tipo);
        if (ordineTipo == TipoOrdineCloud.DELIVERY_MOBIPOS)
            return context.getString(tipo == 0 ? it.brasabex.mobipos.R.string.delivery : it.brasabex.mobipos.R.string.takeAway);
        return "";
    }

    /**
     * The order's date and time (of delivery or pick-up) in the given format, as given when it is
     * not a date.
     */
    public String getDataMonitorProduzioneToFormat(java.text.SimpleDateFormat format) {
        try {
            return format.format(it.brasabex.utilslibrary.DateController.getInternationalPattern().parse(dataOra));
        } catch (Exception e) {
            return dataOra;
        }
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public int getnConto() {
        return nConto;
    }
}
