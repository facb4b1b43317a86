/*
 * Builds a cashier's permission set from one JSON object in a single constructor pass and exposes
 * each value through a getter. The class declares no setters, so values stay as they were read.
 * Most entries are booleans read with optBoolean, six are ints read with optInt, and
 * opAnnullaComanda becomes a RichiestaOpType by ordinal. The opt readers return false or 0 when a
 * key is absent, so incomplete data yields a cashier without those permissions instead of an
 * error; only an out-of-range ordinal makes construction throw.
 */
package it.brasabex.mobipos.models.users;

import it.brasabex.mobipos.evalue.RichiestaOpType;
import org.json.JSONObject;

public class Cassiere extends OperatoreAbstract {

    /**
     * A cashier as the sync file and the cashiers table keep it: id, name and one key per
     * permission, named as the field.
     */
    public Cassiere(JSONObject o) {
        // optInt gives 0 and optString an empty string for an absent key, so an object without id
        // or nominativo still builds a cashier, with id 0 and a blank name.
        super(o.optInt("id"), o.optString("nominativo"));
        // Every key below is spelled like its field. A key renamed in the data but not here, or
        // the reverse, reads as false, because optBoolean returns false when the key is absent.
        this.usaScadutaGift = o.optBoolean("usaScadutaGift");
        this.usaScadutaPrepagate = o.optBoolean("usaScadutaPrepagate");
        // optBoolean accepts a JSON boolean or the text true or false in any case, so "TRUE" gives
        // true; a number such as 1, or a JSON null, gives false.
        this.editMovTrasmesso = o.optBoolean("editMovTrasmesso");
        this.decrementaQty = o.optBoolean("decrementaQty");
        this.incrementaQty = o.optBoolean("incrementaQty");
        this.editRigo = o.optBoolean("editRigo");
        this.addVariante = o.optBoolean("addVariante");
        this.addIngrediente = o.optBoolean("addIngrediente");
        this.addCommento = o.optBoolean("addCommento");
        // Each flag is read on its own and the constructor checks no flag against another, so any
        // mix of true and false values is accepted exactly as given.
        this.gestioneTurni = o.optBoolean("gestioneTurni");
        this.scontoRigo = o.optBoolean("scontoRigo");
        this.deleteRigo = o.optBoolean("deleteRigo");
        this.eliminaMovTrasmesso = o.optBoolean("eliminaMovTrasmesso");
        this.spostaConto = o.optBoolean("spostaConto");
        this.addSala = o.optBoolean("addSala");
        // addTavolo, editTavolo and deleteTavolo are separate keys read at different points, so a
        // cashier can hold deleteTavolo without addTavolo.
        this.addTavolo = o.optBoolean("addTavolo");
        this.svuotaTavolo = o.optBoolean("svuotaTavolo");
        this.dividiTavolo = o.optBoolean("dividiTavolo");
        this.spostaTavolo = o.optBoolean("spostaTavolo");
        this.unisciTavolo = o.optBoolean("unisciTavolo");
        this.svuotaTuttiTavoli = o.optBoolean("svuotaTuttiTavoli");
        this.configuraSala = o.optBoolean("configuraSala");
        this.disabilitaCondivisioneSale = o.optBoolean("disabilitaCondivisioneSale");
        this.svuotaTabelle = o.optBoolean("svuotaTabelle");
        // One of the six permission values read with optInt instead of optBoolean. An absent key
        // gives 0 rather than false, and the number is stored as it is, with no mapping.
        this.consultaEsistenza = o.optInt("consultaEsistenza");
        this.creaMagazzino = o.optBoolean("creaMagazzino");
        this.consultaMagazzino = o.optBoolean("consultaMagazzino");
        this.gestioneScarto = o.optBoolean("gestioneScarto");
        this.consultaScarto = o.optBoolean("consultaScarto");
        this.kioskOfflineMode = o.optBoolean("kioskOfflineMode");
        this.kioskProductsAvailability = o.optBoolean("kioskProductsAvailability");
        this.kioskRemoteCommands = o.optBoolean("kioskRemoteCommands");
        this.ristomenuGestione = o.optBoolean("ristomenuGestione");
        this.ristomenuProductsAvailability = o.optBoolean("ristomenuProductsAvailability");
        this.presaComandaProductsAvailability = o.optBoolean("presaComandaProductsAvailability");
        this.manageStampantiComande = o.optBoolean("manageStampantiComande");
        this.gestioneOrdiniEstore = o.optBoolean("gestioneOrdiniEstore");
        this.deliverectProductsAvailability = o.optBoolean("deliverectProductsAvailability");
        this.deliverectShopAvailability = o.optBoolean("deliverectShopAvailability");
        this.estoreProductsAvailability = o.optBoolean("estoreProductsAvailability");
        // consultaRapportoFinanziario, stampaRapportoFinanziario and periodoRapportoFinanziario
        // are three separate keys, and none is implied by the others.
        this.consultaRapportoFinanziario = o.optBoolean("consultaRapportoFinanziario");
        this.verificaConfigurazione = o.optBoolean("verificaConfigurazione");
        this.stampaFattura = o.optBoolean("stampaFattura");
        this.prenotaTavolo = o.optBoolean("prenotaTavolo");
        this.distintaRF = o.optBoolean("distintaRF");
        // newPrenotazione, editPrenotazione and deletePrenotazione are read apart from
        // consultaPrenotazioni and prenotaTavolo; the constructor does not require the consulting
        // flag for the others.
        this.newPrenotazione = o.optBoolean("newPrenotazione");
        this.editSala = o.optBoolean("editSala");
        this.deleteSala = o.optBoolean("deleteSala");
        this.editTavolo = o.optBoolean("editTavolo");
        this.deleteTavolo = o.optBoolean("deleteTavolo");
        this.consultaMovimentiOnline = o.optBoolean("consultaMovimentiOnline");
        this.consultaPrenotazioni = o.optBoolean("consultaPrenotazioni");
        this.editPrenotazione = o.optBoolean("editPrenotazione");
        this.deletePrenotazione = o.optBoolean("deletePrenotazione");
        // optInt also accepts a decimal or a numeric string: 2.9 and "2" both give 2, because the
        // number is cut toward zero.
        this.chiudiSenzaStampare = o.optInt("chiudiSenzaStampare");
        this.stampaScarto = o.optBoolean("stampaScarto");
        this.deleteScarto = o.optBoolean("deleteScarto");
        this.stampaRapportoFinanziario = o.optBoolean("stampaRapportoFinanziario");
        this.periodoRapportoFinanziario = o.optBoolean("periodoRapportoFinanziario");
        this.altro = o.optBoolean("altro");
        // A key present with JSON null reads as false, the same as an absent key, so the two cases
        // cannot be told apart once read.
        this.statisticheGift = o.optBoolean("statisticheGift");
        this.statistichePrepagate = o.optBoolean("statistichePrepagate");
        this.stampaMagazzino = o.optBoolean("stampaMagazzino");
        this.eliminaMagazzino = o.optBoolean("eliminaMagazzino");
        this.notaCredito = o.optBoolean("notaCredito");
        this.eliminaFatture = o.optBoolean("eliminaFatture");
        this.sbloccaCassetto = o.optBoolean("sbloccaCassetto");
        // Raw action ids are stored. The getters convert them with RowFunction.getFunctionBy on
        // every call, and an absent key passes 0 to that lookup.
        this.swipeLeft = o.optInt("swipeLeft");
        this.swipeRight = o.optInt("swipeRight");
        this.chiusuraFiscale = o.optBoolean("chiusuraFiscale");
        this.prelievo = o.optBoolean("prelievo");
        this.fondoCassa = o.optBoolean("fondoCassa");
        this.versamento = o.optBoolean("versamento");
        this.aperturaCassetto = o.optBoolean("aperturaCassetto");
        this.operazioniCassetto = o.optBoolean("operazioniCassetto");
        this.chiusuraNonFiscale = o.optBoolean("chiusuraNonFiscale");
        this.distintaCF = o.optBoolean("distintaCF");
        this.distintaCNF = o.optBoolean("distintaCNF");
        this.eliminaPrecontiCF = o.optBoolean("eliminaPrecontiCF");
        // carte, assegni and credito are independent of contanti and the other payment keys read
        // later, and none of them is forced to true.
        this.carte = o.optBoolean("carte");
        this.assegni = o.optBoolean("assegni");
        this.credito = o.optBoolean("credito");
        this.consultaPuntiFidelity = o.optBoolean("consultaPuntiFidelity");
        this.editPuntiFidelity = o.optBoolean("editPuntiFidelity");
        this.consultaStatisticheFidelity = o.optBoolean("consultaStatisticheFidelity");
        this.usoCoupons = o.optBoolean("usoCoupons");
        this.verificaCoupons = o.optBoolean("verificaCoupons");
        this.allowPriceKeyboard = o.optBoolean("allowPriceKeyboard");
        // An absent key gives 0, the first mode listed in the field's comment.
        this.eliminaMovimenti = o.optInt("eliminaMovimenti");
        this.importoAZero = o.optBoolean("importoAZero");
        // Kept as the int from the data and handed back unchanged by getMetodoArrotondamento; an
        // absent key gives 0.
        this.metodoArrotondamento = o.optInt("metodoArrotondamento");
        this.ristomenuScontrinaOrdini = o.optBoolean("ristomenuScontrinaOrdini");
        this.saltaCoperto = o.optBoolean("saltaCoperto");
        // The three receipt kinds are separate flags; nothing here requires at least one of them,
        // or only one, to be true.
        this.scontrinoFiscale = o.optBoolean("scontrinoFiscale");
        this.scontrinoNonFiscale = o.optBoolean("scontrinoNonFiscale");
        this.scontrinoCortesia = o.optBoolean("scontrinoCortesia");
        this.addProdotto = o.optBoolean("addProdotto");
        this.editProdotto = o.optBoolean("editProdotto");
        this.deleteProdotto = o.optBoolean("deleteProdotto");
        this.checkProdottiAPeso = o.optBoolean("checkProdottiAPeso");
        this.stampaComandaAutomatica = o.optBoolean("stampaComandaAutomatica");
        this.stampaComanda = o.optBoolean("stampaComanda");
        // The stored int is an index into RichiestaOpType.values(), so it must run from 0 to the
        // number of constants minus one. An absent key gives 0 and so the first constant, and a
        // value outside the range throws ArrayIndexOutOfBoundsException here. Reordering the
        // enum's constants changes what every stored number selects.
        this.opAnnullaComanda = RichiestaOpType.values()[o.optInt("opAnnullaComanda")];
        // The boolean reads resume here, so every value after opAnnullaComanda is set only when
        // that ordinal lookup succeeds.
        this.pagaSatisPay = o.optBoolean("pagaSatisPay");
        this.scontrinoDigitale = o.optBoolean("scontrinoDigitale");
        this.scontrinoParlante = o.optBoolean("scontrinoParlante");
        this.lotteriaScontrini = o.optBoolean("lotteriaScontrini");
        this.associaCliente = o.optBoolean("associaCliente");
        this.dematerializzazioneBuoni = o.optBoolean("dematerializzazioneBuoni");
        this.raggruppaVenditaVoceGenerica = o.optBoolean("raggruppaVenditaVoceGenerica");
        this.allowQtyKeyboard = o.optBoolean("allowQtyKeyboard");
        // contanti, pagaGift, pagaPrepagate and pagaSatisPay come from separate keys. A cashier
        // whose data sets none of the payment flags is still built, with all of them false.
        this.contanti = o.optBoolean("contanti");
        this.segueFattura = o.optBoolean("segueFattura");
        this.pagaGift = o.optBoolean("pagaGift");
        this.pagaPrepagate = o.optBoolean("pagaPrepagate");
        this.formePagamentoPersonalizzate = o.optBoolean("formePagamentoPersonalizzate");
        this.gestioneFidelity = o.optBoolean("gestioneFidelity");
        this.gestionePrepagate = o.optBoolean("gestionePrepagate");
        // o is only read and never kept, so editing the JSON object after construction does not
        // change this cashier.
        this.gestioneGift = o.optBoolean("gestioneGift");
    }

    /**
     * These declarations have no initialisers, so they change nothing after super(...). An
     * initialiser added here would run before the constructor body above, and the body would then
     * overwrite it.
     */
    private boolean usaScadutaGift;
    private boolean usaScadutaPrepagate;
    private boolean editMovTrasmesso;
    private boolean decrementaQty;
    private boolean incrementaQty;
    private boolean editRigo;
    private boolean addVariante;
    private boolean addIngrediente;
    private boolean addCommento;
    private boolean gestioneTurni;
    private boolean scontoRigo;
    private boolean deleteRigo;
    private boolean eliminaMovTrasmesso;
    private boolean spostaConto;
    private boolean addSala;
    private boolean addTavolo;
    private boolean svuotaTavolo;
    private boolean dividiTavolo;
    private boolean spostaTavolo;
    private boolean unisciTavolo;
    private boolean svuotaTuttiTavoli;
    private boolean configuraSala;
    private boolean disabilitaCondivisioneSale;
    private boolean svuotaTabelle;
    /**
     * The only int in this block; its getter returns it without mapping it to levels.
     */
    private int consultaEsistenza;
    private boolean creaMagazzino;
    private boolean consultaMagazzino;
    private boolean gestioneScarto;
    private boolean consultaScarto;
    private boolean kioskOfflineMode;
    private boolean kioskProductsAvailability;
    private boolean kioskRemoteCommands;
    private boolean ristomenuGestione;
    private boolean ristomenuProductsAvailability;
    private boolean presaComandaProductsAvailability;
    private boolean manageStampantiComande;
    private boolean gestioneOrdiniEstore;
    private boolean deliverectProductsAvailability;
    private boolean deliverectShopAvailability;
    private boolean estoreProductsAvailability;
    private boolean consultaRapportoFinanziario;
    private boolean verificaConfigurazione;
    private boolean stampaFattura;
    private boolean prenotaTavolo;
    private boolean distintaRF;
    private boolean newPrenotazione;
    private boolean editSala;
    private boolean deleteSala;
    private boolean editTavolo;
    private boolean deleteTavolo;
    private boolean consultaMovimentiOnline;
    private boolean consultaPrenotazioni;
    private boolean editPrenotazione;
    private boolean deletePrenotazione;
    /**
     * An int like consultaEsistenza; getChiudiSenzaStampare passes the number through without
     * turning it into a flag.
     */
    private int chiudiSenzaStampare;
    private boolean stampaScarto;
    private boolean deleteScarto;
    private boolean stampaRapportoFinanziario;
    private boolean periodoRapportoFinanziario;
    private boolean altro;
    private boolean statisticheGift;
    private boolean statistichePrepagate;
    private boolean stampaMagazzino;
    private boolean eliminaMagazzino;
    private boolean notaCredito;
    private boolean eliminaFatture;
    private boolean sbloccaCassetto;
    /** The row function (RowFunction action id) a swipe on a sale row runs: right to left, left to right. */
    private int swipeLeft, swipeRight;
    /**
     * Primitive fields hold false or 0 before the constructor body assigns them; opAnnullaComanda
     * is the only reference-typed field this class declares.
     */
    private boolean chiusuraFiscale;
    private boolean prelievo;
    private boolean fondoCassa;
    private boolean versamento;
    private boolean aperturaCassetto;
    private boolean operazioniCassetto;
    private boolean chiusuraNonFiscale;
    private boolean distintaCF;
    private boolean distintaCNF;
    private boolean eliminaPrecontiCF;
    private boolean carte;
    private boolean assegni;
    private boolean credito;
    private boolean consultaPuntiFidelity;
    private boolean editPuntiFidelity;
    private boolean consultaStatisticheFidelity;
    private boolean usoCoupons;
    private boolean verificaCoupons;
    private boolean allowPriceKeyboard;
    /**
     * How a cashier deletes sales: 0 not at all; 1 voided on the fiscal printer and kept as AN;
     * 2 and 3 deleted.
     */
    private int eliminaMovimenti;
    /**
     * Sits between the delete mode and the rounding method but is an ordinary boolean read with
     * optBoolean.
     */
    private boolean importoAZero;
    private int metodoArrotondamento;
    private boolean ristomenuScontrinaOrdini;
    private boolean saltaCoperto;
    private boolean scontrinoFiscale;
    private boolean scontrinoNonFiscale;
    private boolean scontrinoCortesia;
    private boolean addProdotto;
    private boolean editProdotto;
    private boolean deleteProdotto;
    private boolean checkProdottiAPeso;
    private boolean stampaComandaAutomatica;
    private boolean stampaComanda;
    /**
     * Never null on a built cashier, because values()[i] always returns a constant and an index
     * out of range makes the constructor throw instead.
     */
    private RichiestaOpType opAnnullaComanda;
    private boolean pagaSatisPay;
    private boolean scontrinoDigitale;
    private boolean scontrinoParlante;
    private boolean lotteriaScontrini;
    private boolean associaCliente;
    private boolean dematerializzazioneBuoni;
    private boolean raggruppaVenditaVoceGenerica;
    private boolean allowQtyKeyboard;
    private boolean contanti;
    private boolean segueFattura;
    private boolean pagaGift;
    private boolean pagaPrepagate;
    private boolean formePagamentoPersonalizzate;
    private boolean gestioneFidelity;
    private boolean gestionePrepagate;
    private boolean gestioneGift;

    /**
     * Getters do no work beyond returning their field, except getSwipeLeft and getSwipeRight,
     * which convert a stored id.
     */
    public boolean getUsaScadutaGift() {
        return usaScadutaGift;
    }

    public boolean getUsaScadutaPrepagate() {
        return usaScadutaPrepagate;
    }

    /**
     * Uses the is prefix while getEliminaMovTrasmesso below uses get; the two read separate
     * fields, so check the exact name before calling.
     */
    public boolean isEditMovTrasmesso() {
        return editMovTrasmesso;
    }

    public boolean getDecrementaQty() {
        return decrementaQty;
    }

    public boolean getIncrementaQty() {
        return incrementaQty;
    }

    public boolean getEditRigo() {
        return editRigo;
    }

    public boolean getAddVariante() {
        return addVariante;
    }

    public boolean getAddIngrediente() {
        return addIngrediente;
    }

    public boolean getAddCommento() {
        return addCommento;
    }

    public boolean getGestioneTurni() {
        return gestioneTurni;
    }

    public boolean getScontoRigo() {
        return scontoRigo;
    }

    public boolean getDeleteRigo() {
        return deleteRigo;
    }

    public boolean getEliminaMovTrasmesso() {
        return eliminaMovTrasmesso;
    }

    public boolean getSpostaConto() {
        return spostaConto;
    }

    public boolean getAddSala() {
        return addSala;
    }

    public boolean getAddTavolo() {
        return addTavolo;
    }

    public boolean getSvuotaTavolo() {
        return svuotaTavolo;
    }

    public boolean getDividiTavolo() {
        return dividiTavolo;
    }

    public boolean getSpostaTavolo() {
        return spostaTavolo;
    }

    public boolean getUnisciTavolo() {
        return unisciTavolo;
    }

    public boolean getSvuotaTuttiTavoli() {
        return svuotaTuttiTavoli;
    }

    public boolean getConfiguraSala() {
        return configuraSala;
    }

    public boolean getDisabilitaCondivisioneSale() {
        return disabilitaCondivisioneSale;
    }

    public boolean getSvuotaTabelle() {
        return svuotaTabelle;
    }

    /**
     * Returns the raw int from the data and leaves the meaning of each value to the caller.
     */
    public int getConsultaEsistenza() {
        return consultaEsistenza;
    }

    public boolean isCreaMagazzino() {
        return creaMagazzino;
    }

    public boolean isConsultaMagazzino() {
        return consultaMagazzino;
    }

    public boolean getGestioneScarto() {
        return gestioneScarto;
    }

    public boolean getConsultaScarto() {
        return consultaScarto;
    }

    public boolean isKioskOfflineMode() {
        return kioskOfflineMode;
    }

    public boolean isKioskProductsAvailability() {
        return kioskProductsAvailability;
    }

    public boolean isKioskRemoteCommands() {
        return kioskRemoteCommands;
    }

    public boolean isRistomenuGestione() {
        return ristomenuGestione;
    }

    public boolean isRistomenuProductsAvailability() {
        return ristomenuProductsAvailability;
    }

    public boolean isPresaComandaProductsAvailability() {
        return presaComandaProductsAvailability;
    }

    public boolean isManageStampantiComande() {
        return manageStampantiComande;
    }

    public boolean getGestioneOrdiniEstore() {
        return gestioneOrdiniEstore;
    }

    public boolean isDeliverectProductsAvailability() {
        return deliverectProductsAvailability;
    }

    public boolean isDeliverectShopAvailability() {
        return deliverectShopAvailability;
    }

    public boolean isEstoreProductsAvailability() {
        return estoreProductsAvailability;
    }

    /**
     * Getters check no flag against another, so getStampaRapportoFinanziario can be true while
     * this returns false.
     */
    public boolean getConsultaRapportoFinanziario() {
        return consultaRapportoFinanziario;
    }

    public boolean getVerificaConfigurazione() {
        return verificaConfigurazione;
    }

    public boolean getStampaFattura() {
        return stampaFattura;
    }

    public boolean getPrenotaTavolo() {
        return prenotaTavolo;
    }

    public boolean getDistintaRF() {
        return distintaRF;
    }

    public boolean getNewPrenotazione() {
        return newPrenotazione;
    }

    public boolean getEditSala() {
        return editSala;
    }

    public boolean getDeleteSala() {
        return deleteSala;
    }

    public boolean getEditTavolo() {
        return editTavolo;
    }

    public boolean getDeleteTavolo() {
        return deleteTavolo;
    }

    public boolean getConsultaMovimentiOnline() {
        return consultaMovimentiOnline;
    }

    public boolean getConsultaPrenotazioni() {
        return consultaPrenotazioni;
    }

    public boolean getEditPrenotazione() {
        return editPrenotazione;
    }

    public boolean getDeletePrenotazione() {
        return deletePrenotazione;
    }

    /**
     * Returns the number read by optInt, or 0 when the key was absent.
     */
    public int getChiudiSenzaStampare() {
        return chiudiSenzaStampare;
    }

    public boolean getStampaScarto() {
        return stampaScarto;
    }

    public boolean getDeleteScarto() {
        return deleteScarto;
    }

    public boolean getStampaRapportoFinanziario() {
        return stampaRapportoFinanziario;
    }

    public boolean getPeriodoRapportoFinanziario() {
        return periodoRapportoFinanziario;
    }

    public boolean getAltro() {
        return altro;
    }

    public boolean getStatisticheGift() {
        return statisticheGift;
    }

    public boolean getStatistichePrepagate() {
        return statistichePrepagate;
    }

    public boolean isStampaMagazzino() {
        return stampaMagazzino;
    }

    public boolean isEliminaMagazzino() {
        return eliminaMagazzino;
    }

    public boolean isNotaCredito() {
        return notaCredito;
    }

    public boolean getEliminaFatture() {
        return eliminaFatture;
    }

    public boolean isSbloccaCassetto() {
        return sbloccaCassetto;
    }

    public boolean isChiusuraFiscale() {
        return chiusuraFiscale;
    }

    public boolean isPrelievo() {
        return prelievo;
    }

    public boolean isFondoCassa() {
        return fondoCassa;
    }

    public boolean isVersamento() {
        return versamento;
    }

    /**
     * Named with get, although the drawer flags around it, isSbloccaCassetto and
     * isOperazioniCassetto, use is.
     */
    public boolean getAperturaCassetto() {
        return aperturaCassetto;
    }

    public boolean isOperazioniCassetto() {
        return operazioniCassetto;
    }

    public boolean isChiusuraNonFiscale() {
        return chiusuraNonFiscale;
    }

    public boolean getDistintaCF() {
        return distintaCF;
    }

    public boolean getDistintaCNF() {
        return distintaCNF;
    }

    public boolean isEliminaPrecontiCF() {
        return eliminaPrecontiCF;
    }

    public boolean getCarte() {
        return carte;
    }

    public boolean getAssegni() {
        return assegni;
    }

    public boolean getCredito() {
        return credito;
    }

    public boolean getConsultaPuntiFidelity() {
        return consultaPuntiFidelity;
    }

    public boolean getEditPuntiFidelity() {
        return editPuntiFidelity;
    }

    public boolean getConsultaStatisticheFidelity() {
        return consultaStatisticheFidelity;
    }

    public boolean getUsoCoupons() {
        return usoCoupons;
    }

    public boolean getVerificaCoupons() {
        return verificaCoupons;
    }

    public boolean getAllowPriceKeyboard() {
        return allowPriceKeyboard;
    }

    /**
     * Returns the stored mode number unchanged; the meaning of each value is given on the field.
     */
    public int getEliminaMovimenti() {
        return eliminaMovimenti;
    }

    public boolean getImportoAZero() {
        return importoAZero;
    }

    /**
     * Resolves the id on every call rather than once at construction, so each call repeats the
     * lookup with the same stored number.
     */
    public it.brasabex.mobipos.evalue.RowFunction getSwipeLeft() {
        return it.brasabex.mobipos.evalue.RowFunction.getFunctionBy(swipeLeft);
    }

    /**
     * The same lookup with the other id; when both stored ids are equal, the two getters resolve
     * to the same function.
     */
    public it.brasabex.mobipos.evalue.RowFunction getSwipeRight() {
        return it.brasabex.mobipos.evalue.RowFunction.getFunctionBy(swipeRight);
    }

    /**
     * Returns the raw int; no rounding is done in this class.
     */
    public int getMetodoArrotondamento() {
        return metodoArrotondamento;
    }

    public boolean isRistomenuScontrinaOrdini() {
        return ristomenuScontrinaOrdini;
    }

    public boolean getSaltaCoperto() {
        return saltaCoperto;
    }

    public boolean getScontrinoFiscale() {
        return scontrinoFiscale;
    }

    public boolean getScontrinoNonFiscale() {
        return scontrinoNonFiscale;
    }

    public boolean getScontrinoCortesia() {
        return scontrinoCortesia;
    }

    public boolean getAddProdotto() {
        return addProdotto;
    }

    public boolean getEditProdotto() {
        return editProdotto;
    }

    public boolean getDeleteProdotto() {
        return deleteProdotto;
    }

    public boolean getCheckProdottiAPeso() {
        return checkProdottiAPeso;
    }

    public boolean isStampaComandaAutomatica() {
        return stampaComandaAutomatica;
    }

    public boolean isStampaComanda() {
        return stampaComanda;
    }

    /**
     * Returns the constant picked in the constructor; no lookup happens here.
     */
    public RichiestaOpType getOpAnnullaComanda() {
        return opAnnullaComanda;
    }

    public boolean getPagaSatisPay() {
        return pagaSatisPay;
    }

    public boolean isScontrinoDigitale() {
        return scontrinoDigitale;
    }

    public boolean getScontrinoParlante() {
        return scontrinoParlante;
    }

    public boolean getLotteriaScontrini() {
        return lotteriaScontrini;
    }

    public boolean getAssociaCliente() {
        return associaCliente;
    }

    public boolean getDematerializzazioneBuoni() {
        return dematerializzazioneBuoni;
    }

    public boolean getRaggruppaVenditaVoceGenerica() {
        return raggruppaVenditaVoceGenerica;
    }

    /**
     * Independent of getAllowPriceKeyboard, since each comes from its own key.
     */
    public boolean getAllowQtyKeyboard() {
        return allowQtyKeyboard;
    }

    public boolean getContanti() {
        return contanti;
    }

    public boolean isSegueFattura() {
        return segueFattura;
    }

    public boolean getPagaGift() {
        return pagaGift;
    }

    public boolean getPagaPrepagate() {
        return pagaPrepagate;
    }

    public boolean getFormePagamentoPersonalizzate() {
        return formePagamentoPersonalizzate;
    }

    public boolean getGestioneFidelity() {
        return gestioneFidelity;
    }

    public boolean getGestionePrepagate() {
        return gestionePrepagate;
    }

    /**
     * No setters follow, so changing a permission means building a new Cassiere from updated JSON.
     */
    public boolean getGestioneGift() {
        return gestioneGift;
    }
}
