package it.brasabex.mobipos.models.vendite;

import it.brasabex.mobipos.models.RigaVenditaAbstract;

/**
 * A line of a counter sale (tb_venban_rows): the shared sale-line fields plus the sale it belongs
 * to and the amounts the fiscal printers are sent.
 */
public class VenbanRow extends RigaVenditaAbstract {
    private long idVenban;
    private int refunded;
    private boolean checked;
    private String reparto;
    private java.util.ArrayList<it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale> valoriNutrizionali;

    public VenbanRow(long id, long idVenban, String tipo, long idProdotto, int idIva, int idColore, int idListino, int stampato,
                     int idCassiere, String frazioneMix, String barcode, String dataIns, String dataVar, double sconto, double qty,
                     double prezzo, double prezzoScontato, double totale, String descrizioneProdotto, String descrizioneProdottoEcr,
                     long riferimento, int refunded, double tara, long remoteVenbanRowId, long remoteVenbanId, String matricolaReso,
                     int zClosureReso, String dateReso, int numeroReso, long refundedVid, long idSezioneMenu, long idCameriereLong,
                     boolean extraMenu, int idCameriere) {
        super(descrizioneProdotto, descrizioneProdottoEcr, sconto, qty, prezzo, prezzoScontato, totale, tara, idProdotto, id, idIva,
                idColore, idListino, idCassiere, tipo, frazioneMix, barcode, dataIns, dataVar, riferimento, remoteVenbanRowId,
                remoteVenbanId, matricolaReso, zClosureReso, dateReso, numeroReso, refundedVid, idSezioneMenu, extraMenu, stampato,
                idCameriere != 0 ? idCameriere : (int) idCameriereLong);
        this.idVenban = idVenban;
        this.refunded = refunded;
        this.reparto = String.valueOf(idIva);
    }

    public long getIdVenban() {
        return idVenban;
    }

    public void setIdVenban(long idVenban) {
        this.idVenban = idVenban;
    }

    public int getRefunded() {
        return refunded;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * The printer department the line is sent to.
     */
    public String getReparto() {
        return reparto;
    }

    public void setReparto(String reparto) {
        this.reparto = reparto;
    }

    public java.util.ArrayList<it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale> getValoriNutrizionali() {
        return valoriNutrizionali;
    }

    public void setValoriNutrizionali(java.util.ArrayList<it.brasabex.mobipos.models.estore.OrdineValoreNutrizionale> valoriNutrizionali) {
        this.valoriNutrizionali = valoriNutrizionali;
    }

    private boolean wholeQty() {
        return getQty() == Math.rint(getQty());
    }

    /**
     * Fiscal printers take whole quantities: a weighed line goes as one piece at its total.
     */
    public double getQtyFixFiscal() {
        return wholeQty() ? getQty() : 1;
    }

    public double getRowPrezzoFixFiscal() {
        return wholeQty() ? getPrezzo() : getTotale();
    }

    public double getRowPrezzoFixFiscal(int decimali) {
        return it.brasabex.utilslibrary.Precision.round(getRowPrezzoFixFiscal(), decimali, java.math.BigDecimal.ROUND_HALF_UP);
    }

    /**
     * A discount line (SC); with conRigheNegative also a sale line with a negative total.
     */
    public boolean isDiscountRow(boolean conRigheNegative) {
        return "SC".equalsIgnoreCase(getTipo()) || (conRigheNegative && isRowVendita() && getTotale() < 0);
    }

    /** Whether the line's total differs from list price times quantity. */
    public boolean haveDifferenzaSconto() {
        return getTotaleSconto() != 0;
    }

    /**
     * The discount of the line: list price times quantity less its total, to the cent.
     */
    public double getTotaleSconto() {
        return Math.round((getPrezzo() * getQty() - getTotale()) * 100) / 100.0;
    }

    public double getTotaleToPrint() {
        return getTotale();
    }

    /** The type the row takes as a table movement: sales and table rows share the type codes. */
    public String getTipoVenToRisto(android.content.Context context) {
        return getTipo();
    }
}
