/*
 * A sale line that extends RigaVenditaAbstract with inConto, idTavolo, idSala, nConto, nTurno,
 * fidelity and trasmesso, plus display-only state: kitchen-monitor values, preparazioneCode and a
 * checked mark. Every constructor ends in one of two field-by-field constructors, which hand the
 * shared values to the superclass and set the local ones. Copies either keep the source id,
 * replace it, or reset it to 0 with a recomputed total. Comparators order lines or tree nodes by
 * id, riferimento, modifier type or turn; toJsonObject flattens a line, and updateQty keeps qty
 * and totale in step.
 */
package it.brasabex.mobipos.models;

import it.brasabex.mobipos.models.eliminacode.PreparazioneCode;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class MovimentoRisto extends RigaVenditaAbstract {
    private static final long serialVersionUID = -6295859237894951474L;

    public boolean getTrasmesso() {
        return trasmesso;
    }

    public void setTrasmesso(boolean trasmesso) {
        this.trasmesso = trasmesso;
    }

    public int getnTurno() {
        return nTurno;
    }

    public void setnTurno(int nTurno) {
        this.nTurno = nTurno;
    }

    public int getnConto() {
        return nConto;
    }

    public void setnConto(int nConto) {
        this.nConto = nConto;
    }

    public String getFidelity() {
        return fidelity;
    }

    public int getBackgroundTurnoComanda() {
        return backgroundTurnoComanda;
    }

    public void setBackgroundTurnoComanda(int backgroundTurnoComanda) {
        this.backgroundTurnoComanda = backgroundTurnoComanda;
    }

    public void setFidelity(String fidelity) {
        this.fidelity = fidelity;
    }

    private String fidelity;
    private int nTurno;
    private int nConto;
    /**
     * backgroundTurnoComanda is set only through its setter. No constructor copies it and
     * toJsonObject leaves it out, so copies start at 0.
     */
    private int backgroundTurnoComanda;
    /**
     * Constructors store trasmesso == 1, so only 1 gives true, and the copy constructors turn it
     * back into 1 or 0.
     */
    private boolean trasmesso;

    /**
     * Unlike most fields, these three have setters and can change after construction.
     */
    private int inConto;
    private int idTavolo;
    private int idSala;

    //Non utilizzati come memoria ma come visualizzazione (dunque non nel costruttore) questi valori
    private int contrassegnaProntoKitchenMonitor;
    private int notificaKitchenMonitor;
    /**
     * preparazioneCode and isChecked are set by no constructor. They start as null and false, and
     * are not carried into copies or JSON.
     */
    private PreparazioneCode preparazioneCode;
    private boolean isChecked;

    /**
     * Copies every stored field of rs under a new id, dates and remote ids included, with stampato
     * and trasmesso passed through 1 or 0. Kitchen-monitor values, preparazioneCode, isChecked and
     * backgroundTurnoComanda are not copied.
     */
    public MovimentoRisto(long id, MovimentoRisto rs) {
        this(id, rs.getIdProdotto(),
                rs.getIdIva(),
                rs.getIdColore(),
                rs.getIdListino(),
                rs.getIdCassiere(),
                rs.getStampato() ? 1 : 0,
                rs.getRiferimento(),
                rs.getInConto(),
                rs.getIdTavolo(),
                rs.getIdSala(),
                rs.getTipo(),
                rs.getDescrizioneProdotto(),
                rs.getDescrizioneProdottoEcr(),
                rs.getFrazioneMix(),
                rs.getBarcode(),
                rs.getSconto(),
                rs.getQty(),
                rs.getPrezzo(),
                rs.getPrezzoScontato(),
                rs.getTotale(),
                rs.getDataIns(),
                rs.getDataVar(),
                rs.getFidelity(),
                rs.getnConto(),
                rs.getnTurno(),
                rs.getTrasmesso() ? 1 : 0,
                rs.getTara(),
                rs.getRemoteVenbanRowId(), rs.getRemoteVenbanId(),
                rs.getMatricolaReso(),
                rs.getzClosureReso(),
                rs.getDateReso(),
                rs.getNumeroReso(),
                rs.getRefundedVid(),
                rs.getIdSezioneMenu(),
                rs.isExtraMenu(), rs.getIdCameriere());
    }

    /**
     * Does the same field-for-field copy as the constructor above, but keeps rs's own id, so the
     * two objects share an id.
     */
    public MovimentoRisto(MovimentoRisto rs) {
        this(rs.getId(), rs.getIdProdotto(),
                rs.getIdIva(),
                rs.getIdColore(),
                rs.getIdListino(),
                rs.getIdCassiere(),
                rs.getStampato() ? 1 : 0,
                rs.getRiferimento(),
                rs.getInConto(),
                rs.getIdTavolo(),
                rs.getIdSala(),
                rs.getTipo(),
                rs.getDescrizioneProdotto(),
                rs.getDescrizioneProdottoEcr(),
                rs.getFrazioneMix(),
                rs.getBarcode(),
                rs.getSconto(),
                rs.getQty(),
                rs.getPrezzo(),
                rs.getPrezzoScontato(),
                rs.getTotale(),
                rs.getDataIns(),
                rs.getDataVar(),
                rs.getFidelity(),
                rs.getnConto(),
                rs.getnTurno(),
                rs.getTrasmesso() ? 1 : 0,
                rs.getTara(),
                rs.getRemoteVenbanRowId(), rs.getRemoteVenbanId(),
                rs.getMatricolaReso(),
                rs.getzClosureReso(),
                rs.getDateReso(),
                rs.getNumeroReso(),
                rs.getRefundedVid(),
                rs.getIdSezioneMenu(),
                rs.isExtraMenu(), rs.getIdCameriere());
    }

    /**
     * Builds a new line from rs. It gets a new cashier, protocollo as riferimento, and the given
     * qty and inConto. The id is 0 through the id-less constructor. Both dates become today and
     * the remote row and header ids are reset to 0. totale is rs's prezzoScontato times qty, passed
     * through Precision.round with 2 and 4.
     */
    public MovimentoRisto(MovimentoRisto rs, int idCassiere, long protocollo, double qty, int inConto) {
        this(rs.getIdProdotto(),
                rs.getIdIva(),
                rs.getIdColore(),
                rs.getIdListino(),
                idCassiere,
                rs.getStampato() ? 1 : 0,
                protocollo,
                inConto,
                rs.getIdTavolo(),
                rs.getIdSala(),
                rs.getTipo(),
                rs.getDescrizioneProdotto(),
                rs.getDescrizioneProdottoEcr(),
                rs.getFrazioneMix(),
                rs.getBarcode(),
                rs.getSconto(),
                qty,
                rs.getPrezzo(),
                rs.getPrezzoScontato(),
                Precision.round((rs.getPrezzoScontato() * qty), 2, 4),
                DateController.internToday(),
                DateController.internToday(),
                rs.getFidelity(),
                rs.getnConto(),
                rs.getnTurno(),
                rs.getTrasmesso() ? 1 : 0,
                rs.getTara(),
                0, 0,
                rs.getMatricolaReso(),
                rs.getzClosureReso(),
                rs.getDateReso(),
                rs.getNumeroReso(),
                rs.getRefundedVid(),
                rs.getIdSezioneMenu(),
                rs.isExtraMenu(), rs.getIdCameriere());
    }

    /**
     * Passes 0 as the id. The superclass takes idProdotto before id and receives taglia as its
     * frazione value, an order that differs from these parameters.
     */
    public MovimentoRisto(long idProdotto, int idIva, int idColore, int idListino, int idCassiere, int stampato, long riferimento, int inConto, int idTavolo,
                          int idSala, String tipo, String descr, String descrEcr, String taglia, String barcode,
                          double sconto, double qty, double prezzo, double prezzoScontato, double totale,
                          String dataIns, String dataVar, String fidelity, int nConto, int nTurno, int trasmesso,
                          double tara, long remoteVenbanRowId, long remoteVenbanId,
                          String matricolaReso, int zClosureReso, String dateReso, int numeroReso, long refundedVid,
                          long idSezioneMenu, boolean isExtraMenu, int idCameriere) {

        super(descr, descrEcr, sconto, qty, prezzo, prezzoScontato, totale, tara, idProdotto, 0, idIva, idColore, idListino, idCassiere, tipo, taglia,
                barcode, dataIns, dataVar, riferimento, remoteVenbanRowId, remoteVenbanId, matricolaReso,
                zClosureReso, dateReso, numeroReso, refundedVid, idSezioneMenu, isExtraMenu, stampato, idCameriere);

        // Sets the fields this class adds; every other value is held by the superclass.
        this.inConto = inConto;
        this.idTavolo = idTavolo;
        this.idSala = idSala;
        this.fidelity = fidelity;
        this.nConto = nConto;
        this.nTurno = nTurno;
        this.trasmesso = trasmesso == 1;
    }

    public MovimentoRisto(long id, long idProdotto, int idIva, int idColore, int idListino, int idCassiere, int stampato, long riferimento, int inConto,
                          int idTavolo, int idSala, String tipo, String descr, String descrEcr,
                          String taglia, String barcode, double sconto, double qty, double prezzo,
                          double prezzoScontato, double totale, String dataIns, String dataVar, String fidelity,
                          int nConto, int nTurno, int trasmesso, double tara, long remoteVenbanRowId,
                          long remoteVenbanId, String matricolaReso, int zClosureReso, String dateReso, int numeroReso,
                          long refundedVid, long idSezioneMenu, boolean isExtraMenu, int idCameriere) {

        // Matches the id-less constructor except that id is forwarded, so both bodies need the
        // same change when a field is added.
        super(descr, descrEcr, sconto, qty, prezzo, prezzoScontato, totale, tara, idProdotto, id, idIva, idColore, idListino, idCassiere, tipo, taglia,
                barcode, dataIns, dataVar, riferimento, remoteVenbanRowId, remoteVenbanId, matricolaReso,
                zClosureReso, dateReso, numeroReso, refundedVid, idSezioneMenu, isExtraMenu, stampato, idCameriere);

        this.inConto = inConto;
        this.idTavolo = idTavolo;
        this.idSala = idSala;
        this.fidelity = fidelity;
        this.nConto = nConto;
        this.nTurno = nTurno;
        this.trasmesso = trasmesso == 1;
    }

    public int getContrassegnaProntoKitchenMonitor() {
        return contrassegnaProntoKitchenMonitor;
    }

    public void setContrassegnaProntoKitchenMonitor(int contrassegnaProntoKitchenMonitor) {
        this.contrassegnaProntoKitchenMonitor = contrassegnaProntoKitchenMonitor;
    }

    public int getNotificaKitchenMonitor() {
        return notificaKitchenMonitor;
    }

    public void setNotificaKitchenMonitor(int notificaKitchenMonitor) {
        this.notificaKitchenMonitor = notificaKitchenMonitor;
    }

    public int getInConto() {
        return inConto;
    }

    public void setInConto(int inConto) {
        this.inConto = inConto;
    }

    public int getIdTavolo() {
        return idTavolo;
    }

    public void setIdTavolo(int idTavolo) {
        this.idTavolo = idTavolo;
    }

    public int getIdSala() {
        return idSala;
    }

    public void setIdSala(int idSala) {
        this.idSala = idSala;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Returns null until setPreparazioneCode has been called on this instance.
     */
    public PreparazioneCode getPreparazioneCode() {
        return preparazioneCode;
    }

    public void setPreparazioneCode(PreparazioneCode preparazioneCode) {
        this.preparazioneCode = preparazioneCode;
    }

    /**
     * Orders lines by ascending id; equal ids compare as 0.
     */
    public static class IdComparator implements Comparator<MovimentoRisto> {
        @Override
        public int compare(MovimentoRisto r1, MovimentoRisto r2) {
            return (int) (r1.getId() - r2.getId());
        }
    }

    /**
     * Orders by ascending riferimento, so after sorting, lines with the same riferimento sit next
     * to each other.
     */
    public static class RiferimentoComparator implements Comparator<MovimentoRisto> {
        @Override
        public int compare(MovimentoRisto r1, MovimentoRisto r2) {
            return (int) (r1.getRiferimento() - r2.getRiferimento());
        }
    }

    /**
     * Puts modifier rows first: a modifier scores 0 and any other row 1, so a modifier against a
     * non-modifier gives 0 - 1 = -1. Rows of the same kind compare equal, and a stable sort such
     * as List.sort keeps their order.
     */
    public static class TipoTreeComparator implements Comparator<TreeNode<MovimentoRisto>> {
        @Override
        public int compare(TreeNode<MovimentoRisto> r1, TreeNode<MovimentoRisto> r2) {
            return (!r1.getValue().isModifierType() ? 1 : 0) - (!r2.getValue().isModifierType() ? 1 : 0);
        }
    }

    /**
     * Ascending by nTurno, so lines of the same turn compare equal.
     */
    public static class TurnoComparator implements Comparator<MovimentoRisto> {
        @Override
        public int compare(MovimentoRisto mr1, MovimentoRisto mr2) {
            return mr1.getnTurno() - mr2.getnTurno();
        }
    }

    /**
     * Applies the TurnoComparator order to the values held by tree nodes.
     */
    public static class TurnoTreeComparator implements Comparator<TreeNode<MovimentoRisto>> {
        @Override
        public int compare(TreeNode<MovimentoRisto> mr1, TreeNode<MovimentoRisto> mr2) {
            return mr1.getValue().getnTurno() - mr2.getValue().getnTurno();
        }
    }

    /**
     * Readers must match the key names as spelled here: Taglia holds frazioneMix, and ZClouse and
     * DataRes hold the reso fields. Booleans become 1 or 0, and display-only state and
     * backgroundTurnoComanda are left out. With org.json, put with a null value removes the key,
     * so a null string such as fidelity is simply absent; a NaN or infinite double throws
     * JSONException.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Id", getId());
        jsonObject.put("IdProdotto", getIdProdotto());
        jsonObject.put("IdIva", getIdIva());
        jsonObject.put("IdColore", getIdColore());
        jsonObject.put("IdListino", getIdListino());
        jsonObject.put("IdCassiere", getIdCassiere());
        jsonObject.put("Stampato", getStampato() ? 1 : 0);
        jsonObject.put("Riferimento", getRiferimento());
        jsonObject.put("InConto", getInConto());
        jsonObject.put("IdTavolo", getIdTavolo());
        jsonObject.put("IdSala", getIdSala());
        jsonObject.put("Tipo", getTipo());
        jsonObject.put("DescrizioneProdotto", getDescrizioneProdotto());
        jsonObject.put("DescrizioneProdottoEcr", getDescrizioneProdottoEcr());
        jsonObject.put("Taglia", getFrazioneMix());
        jsonObject.put("Barcode", getBarcode());
        jsonObject.put("Sconto", getSconto());
        jsonObject.put("Qty", getQty());
        jsonObject.put("Prezzo", getPrezzo());
        jsonObject.put("PrezzoScontato", getPrezzoScontato());
        jsonObject.put("Totale", getTotale());
        jsonObject.put("DataIns", getDataIns());
        jsonObject.put("DataVar", getDataVar());
        jsonObject.put("Fidelity", getFidelity());
        jsonObject.put("NConto", getnConto());
        jsonObject.put("NTurno", getnTurno());
        jsonObject.put("Trasmesso", getTrasmesso() ? 1 : 0);
        jsonObject.put("Tara", getTara());
        // RemoveVID carries getRemoteVenbanId and RemoveVRID carries getRemoteVenbanRowId, the
        // reverse of the constructor's parameter order.
        jsonObject.put("RemoveVID", getRemoteVenbanId());
        jsonObject.put("RemoveVRID", getRemoteVenbanRowId());
        jsonObject.put("MatricolaReso", getMatricolaReso());
        jsonObject.put("ZClouse", getzClosureReso());
        jsonObject.put("DataRes", getDateReso());
        jsonObject.put("NumeroReso", getNumeroReso());
        jsonObject.put("Refund", getRefundedVid());
        jsonObject.put("IdSezione", getIdSezioneMenu());
        jsonObject.put("ExtraMenu", isExtraMenu() ? 1 : 0);
        jsonObject.put("IdCameriere", getIdCameriere());

        return jsonObject;
    }

    /**
     * A component of a menu served one by one (a menu "a esplosione"): a menu line with no
     * section of its own (-1).
     */
    public boolean isRowEsplosione() {
        // Calling equalsIgnoreCase on the constant makes a null tipo return false instead of
        // throwing.
        return getIdSezioneMenu() == -1 && ("ME".equalsIgnoreCase(getTipo()) || "MR".equalsIgnoreCase(getTipo()));
    }

    /**
     * A line that never goes to the kitchen: anything but products, menus, variants, ingredients
     * and comments (discounts, services, tips, deposits ...).
     */
    public boolean isRowCantTransmitt() {
        // A null tipo becomes an empty key and falls to default, so a line with no tipo counts as
        // not transmittable; upper-casing lets lower-case codes match.
        switch (getTipo() == null ? "" : getTipo().toUpperCase()) {
            case "P":
            case "PR":
            case "VE":
            case "O":
            case "V":
            case "I":
            case "C":
            case "ME":
            case "MR":
                return false;
            default:
                return true;
        }
    }

    /** A variant or ingredient hanging on the row before it. */
    public boolean isTipoVariante() {
        // Gives the same answer as isModifierType and adds no check of its own.
        return isModifierType();
    }

    /**
     * Sets a new quantity and the total at the discounted price; false (nothing changed) when the
     * quantity is not above zero.
     */
    public boolean updateQty(double qty) {
        // A zero or negative qty leaves both qty and totale untouched.
        if (qty <= 0)
            return false;
        setQty(qty);
        // For example, prezzoScontato 0.333 with qty 3 gives 0.999, which rounds half-up to 1.00.
        // BigDecimal.ROUND_HALF_UP equals 4, the mode passed by the cashier-and-protocollo copy
        // constructor.
        setTotale(Precision.round(getPrezzoScontato() * qty, 2, java.math.BigDecimal.ROUND_HALF_UP));
        return true;
    }
}
