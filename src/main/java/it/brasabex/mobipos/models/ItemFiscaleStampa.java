/*
 * Holds everything a fiscal receipt print needs: the Venban header and its row tree, cashier,
 * till, sale point, optional table and room, fidelity, cloud order and the payment amounts
 * (contanti, carte, credito, assegni, resto). The five shorter constructors fill in defaults and
 * all end in the full constructor. Amounts are stored raw through the setters and rounded only on
 * read. Static helpers read, format and store a per-token counter in preferences for the digital
 * receipt number. printTicket decides from the cloud order, ticket number and eliminaCodes whether
 * a ticket is printed.
 */
package it.brasabex.mobipos.models;

import android.content.Context;

import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.payment.PayedCardBasic;
import it.brasabex.mobipos.models.eliminacode.EliminaCode;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanExtraPrint;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

public class ItemFiscaleStampa {

    private Venban venban;
    private TreeNode<VenbanRow> venbanRows;
    /**
     * getCfScontrinoParlante trims this value, so it must be non-null when read; the shorter
     * constructors pass empty strings for both.
     */
    private final String cfScontrinoParlante, emailScontrinoDigitale;
    private final Cassiere cassiere;
    private final Tavolo tavolo;
    private final Sala sala;
    private final PuntoCassa pc;
    private final PuntoVendita pv;
    private final Fidelity fidelity;
    /**
     * Raw values as given to the constructor or setters; each getter rounds them with
     * Precision.round(value, 2, 4) on every read, so the stored and returned values can differ.
     */
    private double contanti, carte, credito, assegni, resto;
    private final int numOfCoperti;
    private final CloudOrdini cloudOrdini;
    private String note;
    private final HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    /**
     * No constructor sets this or usedPayedCard: both stay null until their setters run, and
     * printTicket treats a null list like an empty one.
     */
    private ArrayList<EliminaCode> eliminaCodes;
    private ArrayList<PayedCardBasic> usedPayedCard;
    private final VenditaVoceGenerica venditaVoceGenerica;
    private double totaleWithPaymentPrelievo;
    private PayedCardBasic releasePayCard;
    /**
     * The full constructor sets this to an empty list; getExtraPrints(TypeExtra) streams over it
     * and would throw if setExtraPrints stored null.
     */
    private ArrayList<VenbanExtraPrint> extraPrints;
    private boolean completeOperationPrelievo;

    /**
     * Every other constructor reaches this one. Besides copying its arguments it sets note to "",
     * totaleWithPaymentPrelievo to 0, extraPrints to a new empty list and
     * completeOperationPrelievo to false.
     */
    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, Tavolo tavolo, Sala sala, TreeNode<VenbanRow> venbanRows, String cfScontrinoParlante, Fidelity fidelity, double contanti, double carte, double credito, double assegni, double resto, int numOfCoperti, HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid, CloudOrdini cloudOrdini, VenditaVoceGenerica venditaVoceGenerica, String emailScontrinoDigitale, PayedCardBasic releasePayCard) {
        this.cassiere = cassiere;
        this.venban = venban;
        this.pc = pc;
        this.pv = pv;
        this.tavolo = tavolo;
        this.sala = sala;
        this.venbanRows = venbanRows;
        this.cfScontrinoParlante = cfScontrinoParlante;
        this.fidelity = fidelity;
        this.contanti = contanti;
        this.carte = carte;
        this.credito = credito;
        this.assegni = assegni;
        this.resto = resto;
        this.numOfCoperti = numOfCoperti;
        this.cloudOrdini = cloudOrdini;
        this.electronicPaymentsPaid = electronicPaymentsPaid;
        this.venditaVoceGenerica = venditaVoceGenerica;
        this.note = "";
        this.emailScontrinoDigitale = emailScontrinoDigitale;
        this.releasePayCard = releasePayCard;
        this.totaleWithPaymentPrelievo = 0;
        this.extraPrints = new ArrayList<>();
        this.completeOperationPrelievo = false;
    }

    /**
     * Variant taking only contanti and resto: carte, credito and assegni are 0, the electronic
     * payment map is a new empty map, venditaVoceGenerica is null and both receipt strings are
     * empty.
     */
    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, Tavolo tavolo, Sala sala, TreeNode<VenbanRow> venbanRows, Fidelity fidelity, double contanti, double resto, CloudOrdini cloudOrdini, int numOfCoperti, PayedCardBasic payedCard) {
        this(cassiere, pc, pv, venban, tavolo, sala, venbanRows, "", fidelity, contanti, 0, 0, 0, resto, numOfCoperti, new HashMap<>(), cloudOrdini, null, "", payedCard);
    }

    /**
     * Variant taking only carte and the caller's electronic payment map; contanti, credito,
     * assegni and resto are 0.
     */
    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, Tavolo tavolo, Sala sala, TreeNode<VenbanRow> venbanRows, Fidelity fidelity, double carte, CloudOrdini cloudOrdini, int numOfCoperti, HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid, PayedCardBasic payedCard) {
        this(cassiere, pc, pv, venban, tavolo, sala, venbanRows, "", fidelity, 0, carte, 0, 0, 0, numOfCoperti, electronicPaymentsPaid, cloudOrdini, null, "", payedCard);
    }

    /**
     * Variant without table or room: tavolo and sala are null and numOfCoperti is 0.
     */
    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, TreeNode<VenbanRow> venbanRows, String cfScontrinoParlante, Fidelity fidelity, double contanti, double carte, double credito, double assegni, double resto, HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid, CloudOrdini cloudOrdini, VenditaVoceGenerica venditaVoceGenerica, String emailScontrinoDigitale, PayedCardBasic payedCard) {
        this(cassiere, pc, pv, venban, null, null, venbanRows, cfScontrinoParlante, fidelity, contanti, carte, credito, assegni, resto, 0, electronicPaymentsPaid, cloudOrdini, venditaVoceGenerica, emailScontrinoDigitale, payedCard);
    }

    /**
     * Goes through the table-less constructor with only contanti and resto, so tavolo and sala are
     * null, coperti 0 and the payment map empty.
     */
    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, TreeNode<VenbanRow> venbanRows, Fidelity fidelity, double contanti, double resto, CloudOrdini cloudOrdini, PayedCardBasic payedCard) {
        this(cassiere, pc, pv, venban, venbanRows, "", fidelity, contanti, 0, 0, 0, resto, new HashMap<>(), cloudOrdini, null, "", payedCard);
    }

    public ItemFiscaleStampa(Cassiere cassiere, PuntoCassa pc, PuntoVendita pv, Venban venban, TreeNode<VenbanRow> venbanRows, Fidelity fidelity, double carte, CloudOrdini cloudOrdini, HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid, PayedCardBasic payedCard) {
        this(cassiere, pc, pv, venban, venbanRows, "", fidelity, 0, carte, 0, 0, 0, electronicPaymentsPaid, cloudOrdini, null, "", payedCard);
    }

    public Tavolo getTavolo() {
        return tavolo;
    }

    public Sala getSala() {
        return sala;
    }

    public Cassiere getCassiere() {
        return cassiere;
    }

    public Venban getVenban() {
        return venban;
    }

    public TreeNode<VenbanRow> getVenbanRows() {
        return venbanRows;
    }

    public String getCfScontrinoParlante() {
        // Trims on every read; a null value throws here, which the short constructors avoid by
        // passing "".
        return cfScontrinoParlante.trim();
    }

    public Fidelity getFidelity() {
        return fidelity;
    }

    public double getContanti() {
        return Precision.round(contanti, 2, 4);
    }

    public double getCarte() {
        return Precision.round(carte, 2, 4);
    }

    public double getCredito() {
        return Precision.round(credito, 2, 4);
    }

    public double getAssegni() {
        return Precision.round(assegni, 2, 4);
    }

    public double getResto() {
        return Precision.round(resto, 2, 4);
    }

    public HashMap<String, ElectronicPaymentStructure> getElectronicPaymentsPaid() {
        return electronicPaymentsPaid;
    }

    public PuntoCassa getPc() {
        return pc;
    }

    public int getNumOfCoperti() {
        return numOfCoperti;
    }

    public void setVenbanRows(TreeNode<VenbanRow> venbanRows) {
        this.venbanRows = venbanRows;
    }

    public void setVenban(Venban venban) {
        this.venban = venban;
    }

    public void setContanti(double contanti) {
        this.contanti = contanti;
    }

    public void setCarte(double carte) {
        this.carte = carte;
    }

    public void setCredito(double credito) {
        this.credito = credito;
    }

    public void setAssegni(double assegni) {
        this.assegni = assegni;
    }

    public void setResto(double resto) {
        this.resto = resto;
    }

    public CloudOrdini getCloudOrdini() {
        return cloudOrdini;
    }

    public VenditaVoceGenerica getVenditaVoceGenerica() {
        return venditaVoceGenerica;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getEmailScontrinoDigitale() {
        return emailScontrinoDigitale;
    }

    /**
     * Reads the counter under the key "digital_sc_" + token, asking for an int with 1 as the
     * default, so each token keeps its own counter.
     */
    public static int getLastNumberDigitalSc(Context context, String token) {
        return (int) Utils.LoadPreferences("digital_sc_" + token, context, "int", 1);
    }

    /**
     * Formats the current counter without storing anything; saving a new value is done through
     * setValueDigitalSc.
     */
    public static String digitalScIncrementa(Context context, String token) {
        int i = getLastNumberDigitalSc(context, token);
        // new char[n] holds n NUL characters, which replace turns into '0'. For 42 the length is
        // 2, so 7 zeros give "000000042"; a counter of more than nine digits makes the array size
        // negative and throws NegativeArraySizeException.
        String zeros = new String(new char[9 - String.valueOf(i).length()]).replace("\0", "0");
        return zeros + i;
    }

    /**
     * Writes under the same key that getLastNumberDigitalSc reads, so the next formatted number
     * shows this value.
     */
    public static void setValueDigitalSc(Context context, int value, String token) {
        Utils.SavePreference("digital_sc_" + token, value, context);
    }

    public ArrayList<EliminaCode> getEliminaCodes() {
        return eliminaCodes;
    }

    public void setEliminaCodes(ArrayList<EliminaCode> eliminaCodes) {
        this.eliminaCodes = eliminaCodes;
    }

    public PuntoVendita getPv() {
        return pv;
    }

    public ArrayList<PayedCardBasic> getUsedPayedCard() {
        return usedPayedCard;
    }

    public void setUsedPayedCard(ArrayList<PayedCardBasic> usedPayedCard) {
        this.usedPayedCard = usedPayedCard;
    }

    public PayedCardBasic getReleasePayCard() {
        return releasePayCard;
    }

    public void setReleasePayCard(PayedCardBasic releasePayCard) {
        this.releasePayCard = releasePayCard;
    }

    public ArrayList<VenbanExtraPrint> getExtraPrints() {
        return extraPrints;
    }

    public void setExtraPrints(ArrayList<VenbanExtraPrint> extraPrints) {
        this.extraPrints = extraPrints;
    }

    /**
     * Returns a new ArrayList of the extra prints whose type equals typeExtra, in list order,
     * empty when none match.
     */
    public ArrayList<VenbanExtraPrint> getExtraPrints(VenbanExtraPrint.TypeExtra typeExtra) {
        return getExtraPrints().stream()
                .filter(extra -> extra.getType().equals(typeExtra))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public double getTotaleWithPaymentPrelievo() {
        return totaleWithPaymentPrelievo;
    }

    public void setTotaleWithPaymentPrelievo(double totaleWithPaymentPrelievo) {
        this.totaleWithPaymentPrelievo = totaleWithPaymentPrelievo;
    }

    public boolean printTicket() {
        if (getCloudOrdini() != null) {
            // With a cloud order present, only a MENU_DIGITALE order whose source is not 20 goes
            // on; any other type, or source 20, returns false. Without a cloud order this check is
            // skipped.
            if (!(getCloudOrdini().getOrdineTipo() == TipoOrdineCloud.MENU_DIGITALE && getCloudOrdini().getSource() != 20)) {
                return false;
            }
        }

        // A sale with ticket number 0 never prints a ticket.
        if (getVenban().getNumeroTicket() == 0) {
            return false;
        }

        // Example: ticket number 5, no cloud order and null eliminaCodes returns true; the same
        // sale with one EliminaCode returns false.
        return getEliminaCodes() == null || getEliminaCodes().isEmpty();
    }

    public boolean isCompleteOperationPrelievo() {
        return completeOperationPrelievo;
    }

    public void setCompleteOperationPrelievo(boolean completeOperationPrelievo) {
        this.completeOperationPrelievo = completeOperationPrelievo;
    }
}
