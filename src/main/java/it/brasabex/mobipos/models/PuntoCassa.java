/*
 * Holds the settings of one cash point in fields that the constructor sets once. Apart from one
 * field, they are read back afterwards through plain getters. The long constructor takes
 * database-style values in a fixed positional order and turns each int flag into a boolean that is
 * true only when the value is exactly 1; configuration objects and JSON arrays are stored as
 * given. A static helper rebuilds the SumUp configuration from a Base64 string. A few getters
 * derive values: printer models paired with their IP addresses, enum lookups by ordinal, channel
 * membership, and a takeaway check that also consults the shop. The only mutable state is a
 * working copy of the nutritional-report setting, changed through its setter.
 */
package it.brasabex.mobipos.models;

import android.content.Context;
import android.util.Base64;

import it.brasabex.eletronicpayment.sumup.models.SumupConfiguration;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneyBPE;
import it.brasabex.mobipos.epayments.argentea.ArgenteaAmoneySatisPay;
import it.brasabex.mobipos.evalue.AsportoOrdinabileType;
import it.brasabex.mobipos.evalue.SatisPayType;
import it.brasabex.mobipos.models.configurazione.drawer.AbstractDrawerConfiguration;
import it.brasabex.mobipos.models.configurazione.pos.AbstractPosConfiguration;
import it.brasabex.mobipos.models.configurazione.puntocassa.ScontrinoDigitaleSelfOrderConfig;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloEstore;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.model.ModelloPreconto;
import it.brasabex.mobipos.models.model.ModelloScarto;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Instances come either from the full positional constructor or from the three-argument one, which
 * fills every other setting with zero, false, empty or null.
 */
public class PuntoCassa {

    // region private properties
    private final int id;

    private final int idNegozio;

    private final String descrizione;

    /**
     * Model id of the main fiscal printer; getModelloEcr pairs the model looked up from it with
     * ipAddress.
     */
    private final int idModelloEcr;

    private final String ipAddress;

    /**
     * The three daily-report flags come from int columns and are true only when the value was
     * exactly 1.
     */
    private final boolean giornalieroReparti;

    private final boolean giornalieroIva;

    private final boolean giornalieroFinanziari;

    private final String serieFatturaScontrino;

    private final int idListinoVendita;

    private final int codiciBilancia;

    private final int gestioneDisplay;

    private final int idCategoriaDefault;

    /**
     * Paired with ipAddressPreconto by getModelloPreconto to build a printer descriptor.
     */
    private final int idModelloPreconto;

    private final String ipAddressPreconto;

    /**
     * Paired with ipAddressFattura by getModelloFattura.
     */
    private final int idModelloFattura;

    private final String ipAddressFattura;

    /**
     * Unlike the other printer ids, this one has no ModelPrinter getter; only the raw id and
     * address are exposed.
     */
    private final int idModelloTallon;

    private final String ipAddressTallon;

    private final int tastiCategorie;

    private final int idIvaCoperto;

    private final int idIvaServizio;

    /**
     * Stored exactly as passed, without rounding; the short constructor sets it to 0.0.
     */
    private final double servizio;

    private final boolean serverAndroid;

    private final boolean stampaNumeroTicket;

    private final int tipoAcquisizionePeso;

    private final String ipBilancia;

    private final int portaBilancia;

    private final int funzionePreconto;

    /**
     * Kept untrimmed here; getIpPuntoCassa trims it on every read, so surrounding blanks in the
     * source value never reach callers.
     */
    private final String ipPuntoCassa;

    private final int portaCondivisioneConti;

    /**
     * Paired with ipAddressGestioneScarto by getModelloScarto.
     */
    private final int idModelloGestioneScarto;

    private final String ipAddressGestioneScarto;

    private final int portaGestioneOperatori;

    private final boolean displayBilancia;

    private final int barcodeCodiciBilancia;

    private final int waitingTimeBilancia;

    private final boolean aggiornaStatoTavoloChiusuraConto;

    private final boolean visualizzaPreferiti;

    private final boolean bloccaScontrino;

    private final int reportEcrTermica;

    private final boolean stampaSituazionePunti;

    /**
     * Stored by reference as passed and may be null, as it is after the short constructor.
     */
    private final AbstractDrawerConfiguration drawerConfiguration;

    private final boolean copiaScontrinoPreconto;

    private final boolean localBackup;

    private final boolean showTastoContanti;

    private final boolean showTastoSubtotale;

    private final String serieFatturaDiretta;

    private final boolean alertTrasmissioniTelematiche;

    private final boolean numerazioneFatturaDaStp;

    private final boolean stampaReportCorrispettiviRF;

    private final boolean stampaReportAliquoteIvaRF;

    private final boolean stampaReportCassiereRF;

    private final boolean stampaReportCategorieMerceologicheRF;

    private final boolean gestioneAsporto;

    private final int idListinoAsporto;

    private final int idIvaAsporto;

    private final boolean stampaBarcodeDocumentoCommerciale;

    private final boolean notifichePrecontoOrder;

    private final int autoCloseNotifichePrecontoOrder;

    /**
     * Holds the caller's array itself, and the getter returns that same object, so later changes
     * to the array show through this instance even though the field is final.
     */
    private final JSONArray categorieIvaAsporto;

    private final boolean fatturaProforma;

    private final boolean tipoAvvioRistorazione;

    private final boolean contoRomana;

    private final boolean trasmissioneChiusureFiscaliCloud;

    private final boolean stampaAssociaCliente;

    private final boolean presentationDisplay;

    private final int presentationDisplayMode;

    private final int presentationDisplayQuadrant;

    private final int presentationDisplayAutohide;

    private final int stampaOrdiniEstore;

    /**
     * Paired with ipModelloEstore by geModelloEstore.
     */
    private final int idModelloEstore;

    private final String ipModelloEstore;

    private final int copieEstore;

    private final int sleepSpoolerEstore;

    private final int sleepNewOrdersEstore;

    private final boolean venditaServiziImportiZero;

    private final boolean raggruppaVenditaVoceGenerica;

    /**
     * Payment configuration object kept as given; null after the short constructor.
     */
    private final ArgenteaAmoneyBPE argenteaAmoneyBPE;

    private final boolean lotteriaScontrini;

    private final boolean xml70;

    private final int tipoArrotondamento;

    /**
     * POS configuration kept as given; null after the short constructor.
     */
    private final AbstractPosConfiguration abstractPosConfiguration;

    private final boolean stampaRicevutaPos;

    private final int copieRicevutaPos;

    /**
     * Payment configuration kept as given; null after the short constructor.
     */
    private final ArgenteaAmoneySatisPay amoneySatisPay;

    private final boolean stampaRicevutaSatisPay;

    private final int copieRicevuteSatisPay;

    private final int opStampaComanda;

    private final int opSpostaTavolo;

    private final int tallonBarcodeTermica;

    private final String tallonBarcodeTermicaGenerica;

    private final boolean riferimentoComanda;

    private final boolean trasformaEliminaRigoCommento;

    private final boolean servizioPuntiPreparazione;

    private final int printComandaDelivery;

    private final boolean avanzaTurnoComanda;

    private final boolean raggruppaMovimenti;

    private final String descrizioneTurnoImmediato;

    /**
     * Array of integer channel ids scanned by hasCanale; it can be null, which the short
     * constructor passes.
     */
    private final JSONArray canaliEstore;

    private final boolean scontrinoDigitale;

    /**
     * Kept as given; null after the short constructor.
     */
    private final ScontrinoDigitaleSelfOrderConfig scontrinoDigitaleSelfOrderConfig;

    private final String paymeTermId;
    private final String paymeStoreId;

    /**
     * Both texts are trimmed once in the constructor, so their getters return them without leading
     * or trailing blanks.
     */
    private final String testoEliminaCode;
    private final String headerEliminaCode;

    private final boolean metodoStampaComanda;

    private final boolean gestioneDisplayEsterno;

    private final boolean showTastoCarte;

    private final boolean stampaReportProdottiRF;

    private final boolean stampaReportCamerieriRF;

    private final boolean rilevazionePresenze;

    private final boolean eliminaCode;

    private final int timeOutPrintComandaAsporto;
    private final int presaComandaListinoSala;

    private final boolean variantiMagazzino;

    private final boolean serverRing;

    /**
     * May be null: the short constructor passes null, and SumupConfigurationfromDbString returns
     * null for empty or unreadable input.
     */
    private final SumupConfiguration sumupConfiguration;

    private final String serieNotaCredito;

    /**
     * Ordinal into AsportoOrdinabileType, resolved by getTipoMaxAsportoOrdinabile; the raw int is
     * exposed separately.
     */
    private final int tipoMaxAsportoOrdinabile;

    private final boolean reportValoriNutrizionaliChannels;

    /**
     * Configured value, which stays unchanged when the working copy below is overridden.
     */
    private final int reportValoriNutrizionaliCassa;

    /**
     * The only non-final field. It starts equal to reportValoriNutrizionaliCassa and can be
     * replaced through its setter, so the behaviour can change at run time while the configured
     * value stays readable.
     */
    private int tempReportValoriNutrizionaliCassa;

    private final boolean nodeRecovery;

    /**
     * Ordinal into SatisPayType, resolved by getTypeSatispayFattura; the raw int is exposed
     * separately.
     */
    private final int typeSatispayFattura;

    private final boolean showTastoDivisioneConto;

    // endregion

    public static SumupConfiguration SumupConfigurationfromDbString(String dbString, int idPuntoCassa) {
        // The whole decode sits in the try so that any failure ends in the same null result.
        try {
            // Null or empty input means no SumUp configuration, so null is returned without
            // decoding anything.
            if (dbString == null || dbString.isEmpty() || StringUtils.isEmpty(dbString)) {
                return null;
            } else {
                // Decodes the Base64 text as UTF-8, deletes the first occurrence of the cash point
                // id written in decimal, then splits on a literal pipe. For example, text
                // "12abc|xyz" with id 12 becomes "abc|xyz" and then ["abc", "xyz"]. The id is
                // removed wherever it first appears, not only at the start.
                String[] params = new String(Base64.decode(dbString, Base64.DEFAULT), StandardCharsets.UTF_8).replaceFirst(String.valueOf(idPuntoCassa), "").split("\\|");
                // Only the first two parts are used. With fewer than two, for instance "12abc|",
                // which split shortens to ["abc"] because trailing empty strings are dropped, the
                // index access throws and control goes to the catch.
                return new SumupConfiguration(params[0], params[1]);
            }
        } catch (Exception e) {
            // Malformed Base64 and a short split both land here; the stack trace is printed and
            // null is returned, the same result as empty input, so callers cannot tell these cases
            // apart.
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unused")
    public PuntoCassa(int id, int idNegozio, String descrizione) {
        // Every int flag is 0, so every boolean is false. Ids, ports and counts are 0, strings are
        // empty, and all configuration objects and JSON arrays are null.
        // tempReportValoriNutrizionaliCassa therefore starts at 0. The empty strings passed for
        // the queue texts keep the trim calls in the full constructor from failing.
        this(id, idNegozio, descrizione, 0, "", 0, 0, 0, "", 0, 0, 0, 0, 0, "", 0, "", 0, "", 0, 0, 0, 0.0, 0, 0, 0, "", 0, 0, "", 0, 0
                , "", 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, 0,
                "", 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, null, 0, 0, 0, 0, 0, "", 0, 0, 0, 0, 0, 0, "", null, 0,
                null, "", "", "", "", 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0, null, "", 0, 0, false, 0, 0, 0);
    }

    /**
     * Arguments are positional and most are ints, so a shifted argument still compiles. The
     * parameter order differs from the field order in places: printComandaDelivery comes before
     * servizioPuntiPreparazione, paymeStoreId before paymeTermId, and stampaReportCamerieriRFFlag
     * before stampaReportProdottiRFFlag. rilevazionePresenze, eliminaCode and
     * reportValoriNutrizionaliChannels already arrive as booleans; the other flags are ints.
     */
    public PuntoCassa(int id, int idNegozio, String descrizione, int idModelloEcr, String ipAddress, int giornalieroReparti, int giornalieroIva
            , int giornalieroFinanziari, String serieFatturaScontrino, int idListinoVendita, int codiciBilancia, int gestioneDisplay, int idCategoriaDefault
            , int idModelloPreconto, String ipAddressPreconto, int idModelloFattura, String ipAddressFattura, int idModelloTallon, String ipAddressTallon
            , int tastiCategorie, int idIvaCoperto, int idIvaServizio, double servizio, int serverAndroid, int stampaNumeroTicket, int tipoAcquisizionePeso
            , String ipBilancia, int portaBilancia, int funzionePreconto, String ipPuntoCassa, int portaCondivisioneConti, int idModelloGestioneScarto
            , String ipAddressGestioneScarto, int portaGestioneOperatori, int displayBilancia, int barcodeCodiciBilancia, int waitingTimeBilancia
            , int aggiornaStatoTavoloChiusuraConto, int visualizzaPreferiti, int bloccaScontrino, int reportEcrTermica, int stampaSituazionePunti
            , AbstractDrawerConfiguration drawerConfiguration, int copiaScontrinoPreconto, int localBackup, int showTastoContanti, int showTastoSubtotale,
                      String serieFatturaDiretta, int alertTrasmissioniTelematiche, int numerazioneFatturaDaStp, int stampaReportCorrispettiviRF, int stampaReportAliquoteIvaRF
            , int stampaReportCassiereRF, int stampaReportCategorieMerceologicheRF, int gestioneAsporto, int idListinoAsporto, int idIvaAsporto, int stampaBarcodeDocumentoCommerciale
                      , int notifichePrecontoOrder, int autoCloseNotifichePrecontoOrder, JSONArray categorieIvaArray, int fatturaProforma, int tipoAvvioRistorazione
            , int contoRomana, int trasmissioneChiusureFiscaliCloud, int stampaAssociaCliente, AbstractPosConfiguration abstractPosConfiguration, int presentationDisplay
            , int presentationDisplayMode, int presentationDisplayQuadrant, int presentationDisplayAutohide, int stampaOrdiniEstore, int idModelloEstore, String ipModelloEstore
            , int copieEstore, int sleepSpoolerEstore, int sleepNewOrdersEstore, int venditaServiziImportiZero, int raggruppaVenditaVoceGenerica,
                      ArgenteaAmoneyBPE argenteaAmoneyBPE, int lotteriaScontrini, int xml70, int tipoArrotondamento, int stampaRicevutaPos, int copieRicevutaPos,
                      ArgenteaAmoneySatisPay amoneySatisPay, int stampaRicevutaSatisPay, int copieRicevuteSatisPay, int opStampaComanda, int opSpostaTavolo, int tallonBarcodeTermica, String tallonBarcodeTermicaGenerica
                      , int riferimentoComanda, int trasformaEliminaRigoCommento, int printComandaDelivery, int servizioPuntiPreparazione, int avanzaTurnoComanda, int raggruppaMovimenti, String descrizioneTurnoImmediato, JSONArray canaliEstore, int scontrinoDigitale,
                      ScontrinoDigitaleSelfOrderConfig scontrinoDigitaleSelfOrderConfig, String paymeStoreId, String paymeTermId,
                      String testoEliminaCode, String headerEliminaCode, int metodoStampaComanda, int gestioneDisplayEsterno, int showTastoCarteFlag, int stampaReportCamerieriRFFlag, int stampaReportProdottiRFFlag, boolean rilevazionePresenze,
                      boolean eliminaCode, int timeOutPrintComandaAsporto, int presaComandaListinoSala, int variantiMagazzino, int serverRing, SumupConfiguration sumupConfiguration, String serieNotaCredito, int tipoMaxAsportoOrdinabile, int nodeRecovery,
                      boolean reportValoriNutrizionaliChannels, int reportValoriNutrizionaliCassa, int typeSatispayFattura,
                      int showTastoDivisioneConto) {
        this.id = id;
        this.idNegozio = idNegozio;
        this.descrizione = descrizione;
        this.idModelloEcr = idModelloEcr;
        this.ipAddress = ipAddress;
        // Only exactly 1 enables a flag; 0, 2 or -1 all give false. The same rule applies to every
        // int flag converted below.
        this.giornalieroReparti = (giornalieroReparti == 1);
        this.giornalieroIva = (giornalieroIva == 1);
        this.giornalieroFinanziari = (giornalieroFinanziari == 1);
        this.serieFatturaScontrino = serieFatturaScontrino;
        this.idListinoVendita = idListinoVendita;
        this.codiciBilancia = codiciBilancia;
        this.gestioneDisplay = gestioneDisplay;
        this.idCategoriaDefault = idCategoriaDefault;
        this.idModelloPreconto = idModelloPreconto;
        this.ipAddressPreconto = ipAddressPreconto;
        this.idModelloFattura = idModelloFattura;
        this.ipAddressFattura = ipAddressFattura;
        this.idModelloTallon = idModelloTallon;
        this.ipAddressTallon = ipAddressTallon;
        this.tastiCategorie = tastiCategorie;
        this.idIvaCoperto = idIvaCoperto;
        this.idIvaServizio = idIvaServizio;
        this.servizio = servizio;
        this.serverAndroid = (serverAndroid == 1);
        this.stampaNumeroTicket = (stampaNumeroTicket == 1);
        this.tipoAcquisizionePeso = tipoAcquisizionePeso;
        this.ipBilancia = ipBilancia;
        this.portaBilancia = portaBilancia;
        this.funzionePreconto = funzionePreconto;
        this.ipPuntoCassa = ipPuntoCassa;
        this.portaCondivisioneConti = portaCondivisioneConti;
        this.idModelloGestioneScarto = idModelloGestioneScarto;
        this.ipAddressGestioneScarto = ipAddressGestioneScarto;
        this.portaGestioneOperatori = portaGestioneOperatori;
        this.displayBilancia = (displayBilancia == 1);
        this.barcodeCodiciBilancia = barcodeCodiciBilancia;
        this.waitingTimeBilancia = waitingTimeBilancia;
        this.aggiornaStatoTavoloChiusuraConto = (aggiornaStatoTavoloChiusuraConto == 1);
        this.visualizzaPreferiti = (visualizzaPreferiti == 1);
        this.bloccaScontrino = (bloccaScontrino == 1);
        this.reportEcrTermica = reportEcrTermica;
        this.stampaSituazionePunti = (stampaSituazionePunti == 1);
        // Configuration objects are stored by reference, not copied.
        this.drawerConfiguration = drawerConfiguration;
        this.copiaScontrinoPreconto = (copiaScontrinoPreconto == 1);
        this.localBackup = (localBackup == 1);
        this.showTastoContanti = (showTastoContanti == 1);
        this.showTastoSubtotale = (showTastoSubtotale == 1);
        this.serieFatturaDiretta = serieFatturaDiretta;
        this.alertTrasmissioniTelematiche = alertTrasmissioniTelematiche == 1;
        this.numerazioneFatturaDaStp = numerazioneFatturaDaStp == 1;
        this.stampaReportCorrispettiviRF = stampaReportCorrispettiviRF == 1;
        this.stampaReportAliquoteIvaRF = stampaReportAliquoteIvaRF == 1;
        this.stampaReportCassiereRF = stampaReportCassiereRF == 1;
        this.stampaReportCategorieMerceologicheRF = stampaReportCategorieMerceologicheRF == 1;
        this.gestioneAsporto = gestioneAsporto == 1;
        this.idListinoAsporto = idListinoAsporto;
        this.idIvaAsporto = idIvaAsporto;
        this.stampaBarcodeDocumentoCommerciale = stampaBarcodeDocumentoCommerciale == 1;
        this.notifichePrecontoOrder = notifichePrecontoOrder == 1;
        this.autoCloseNotifichePrecontoOrder = autoCloseNotifichePrecontoOrder;
        // The parameter name differs from the field, but it is the same array object, not a copy.
        this.categorieIvaAsporto = categorieIvaArray;
        this.fatturaProforma = fatturaProforma == 1;
        this.tipoAvvioRistorazione = tipoAvvioRistorazione == 1;
        this.contoRomana = contoRomana == 1;
        this.trasmissioneChiusureFiscaliCloud = trasmissioneChiusureFiscaliCloud == 1;
        this.stampaAssociaCliente = stampaAssociaCliente == 1;
        this.presentationDisplay = presentationDisplay == 1;
        this.presentationDisplayMode = presentationDisplayMode;
        this.presentationDisplayQuadrant = presentationDisplayQuadrant;
        this.presentationDisplayAutohide = presentationDisplayAutohide;
        this.stampaOrdiniEstore = stampaOrdiniEstore;
        this.idModelloEstore = idModelloEstore;
        this.ipModelloEstore = ipModelloEstore;
        this.copieEstore = copieEstore;
        this.sleepSpoolerEstore = sleepSpoolerEstore;
        this.sleepNewOrdersEstore = sleepNewOrdersEstore;
        this.venditaServiziImportiZero = venditaServiziImportiZero == 1;
        this.raggruppaVenditaVoceGenerica = raggruppaVenditaVoceGenerica == 1;
        this.argenteaAmoneyBPE = argenteaAmoneyBPE;
        this.lotteriaScontrini = lotteriaScontrini == 1;
        this.xml70 = xml70 == 1;
        this.tipoArrotondamento = tipoArrotondamento;
        this.abstractPosConfiguration = abstractPosConfiguration;
        this.stampaRicevutaPos = stampaRicevutaPos == 1;
        this.copieRicevutaPos = copieRicevutaPos;
        this.amoneySatisPay = amoneySatisPay;
        this.stampaRicevutaSatisPay = stampaRicevutaSatisPay == 1;
        this.copieRicevuteSatisPay = copieRicevuteSatisPay;
        this.opStampaComanda = opStampaComanda;
        this.opSpostaTavolo = opSpostaTavolo;
        this.tallonBarcodeTermica = tallonBarcodeTermica;
        this.tallonBarcodeTermicaGenerica = tallonBarcodeTermicaGenerica;
        this.riferimentoComanda = (riferimentoComanda == 1);
        this.trasformaEliminaRigoCommento = (trasformaEliminaRigoCommento == 1);
        this.servizioPuntiPreparazione = (servizioPuntiPreparazione == 1);
        this.printComandaDelivery = printComandaDelivery;
        this.avanzaTurnoComanda = (avanzaTurnoComanda == 1);
        this.raggruppaMovimenti = (raggruppaMovimenti == 1);
        this.descrizioneTurnoImmediato = descrizioneTurnoImmediato;
        this.canaliEstore = canaliEstore;
        this.scontrinoDigitale = scontrinoDigitale == 1;
        this.scontrinoDigitaleSelfOrderConfig = scontrinoDigitaleSelfOrderConfig;
        this.paymeStoreId = paymeStoreId;
        this.paymeTermId = paymeTermId;
        // trim is called directly, so passing null for either text throws a NullPointerException
        // here.
        this.testoEliminaCode = testoEliminaCode.trim();
        this.headerEliminaCode = headerEliminaCode.trim();
        this.metodoStampaComanda = metodoStampaComanda == 1;
        this.gestioneDisplayEsterno = gestioneDisplayEsterno == 1;
        this.showTastoCarte = showTastoCarteFlag == 1;
        this.stampaReportProdottiRF = stampaReportProdottiRFFlag == 1;
        this.stampaReportCamerieriRF = stampaReportCamerieriRFFlag == 1;
        this.rilevazionePresenze = rilevazionePresenze;
        this.eliminaCode = eliminaCode;
        this.timeOutPrintComandaAsporto = timeOutPrintComandaAsporto;
        this.presaComandaListinoSala = presaComandaListinoSala;
        this.variantiMagazzino = variantiMagazzino == 1;
        this.serverRing = serverRing == 1;
        this.nodeRecovery = nodeRecovery == 1;
        this.sumupConfiguration = sumupConfiguration;
        this.serieNotaCredito = serieNotaCredito;
        this.tipoMaxAsportoOrdinabile = tipoMaxAsportoOrdinabile;
        this.reportValoriNutrizionaliChannels = reportValoriNutrizionaliChannels;
        this.reportValoriNutrizionaliCassa = reportValoriNutrizionaliCassa;
        // The working copy starts equal to the configured value, and the two stay equal until the
        // setter is called.
        this.tempReportValoriNutrizionaliCassa = reportValoriNutrizionaliCassa;
        this.typeSatispayFattura = typeSatispayFattura;
        this.showTastoDivisioneConto = showTastoDivisioneConto == 1;
    }

    // region final variables
    public static final int DISPLAY_ECR_ATTIVO = 1;
    /**
     * No code in this class compares a field against these constants; they are named values for
     * callers.
     */
    public static final int DISPLAY_ECR_SOLO_A_TOTALE = 2;
    public static final int PRECONTO_STAMPA = 0;
    public static final int PRECONTO_STAMPA_CONSERVA = 1;
    public static final int PRECONTO_STAMPA_TRASMETTI_ORDINE = 2;
    public static final int REPORT_VALORI_NUTIRZIONALI_CASSA_ALWAYS = 1;
    public static final int REPORT_VALORI_NUTRIZIONALI_CASSA_OFF = 0;
    public static final int REPORT_VALORI_NUTRIZIONALI_CASSA_ONREQ = 2;
    // endregion

    public boolean isShowTastoDivisioneConto() {
        return showTastoDivisioneConto;
    }

    // region REPORT_VALORI_NUTIRZIONALI_CASSA metodi
    public int getTempReportValoriNutrizionaliCassa() {
        // Returns the possibly overridden value, which differs from
        // getReportValoriNutrizionaliCassa once the setter has been used.
        return tempReportValoriNutrizionaliCassa;
    }

    /**
     * Accepts any int without a range check and leaves the configured value untouched.
     */
    public void setTempReportValoriNutrizionaliCassa(int tempReportValoriNutrizionaliCassa) {
        this.tempReportValoriNutrizionaliCassa = tempReportValoriNutrizionaliCassa;
    }

    public int getReportValoriNutrizionaliCassa() {
        return reportValoriNutrizionaliCassa;
    }
    // endregion

    // region getters
    public boolean isReportValoriNutrizionaliChannels() {
        return reportValoriNutrizionaliChannels;
    }

    public String getSerieNotaCredito() {
        return serieNotaCredito;
    }

    public SumupConfiguration getSumupConfiguration() {
        return sumupConfiguration;
    }

    public int getPresaComandaListinoSala() {
        return presaComandaListinoSala;
    }

    public boolean isEliminaCode() {
        return eliminaCode;
    }

    public boolean isRilevazionePresenze() {
        return rilevazionePresenze;
    }

    public ScontrinoDigitaleSelfOrderConfig getScontrinoDigitaleSelfOrderConfig() {
        return scontrinoDigitaleSelfOrderConfig;
    }

    public boolean isScontrinoDigitale() {
        return scontrinoDigitale;
    }

    public JSONArray getCanaliEstore() {
        return canaliEstore;
    }

    /**
     * Scans every entry without stopping early and returns true if any entry equals idCanale. For
     * [3, 5] and 5 the result is true; for an empty array it is false.
     */
    public boolean hasCanale(int idCanale) {
        boolean res = false;
        // A null array or a non-integer entry throws inside the loop. The error is printed and the
        // result found so far is returned, so a match seen before a bad entry still gives true.
        try {
            for (int i = 0; i < canaliEstore.length(); i++) {
                if (canaliEstore.getInt(i) == idCanale)
                    res = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean isServizioPuntiPreparazione() {
        return servizioPuntiPreparazione;
    }

    public boolean isTrasformaEliminaRigoCommento() {
        return trasformaEliminaRigoCommento;
    }

    public AbstractPosConfiguration getAbstractPosConfiguration() {
        return abstractPosConfiguration;
    }

    public ArgenteaAmoneyBPE getArgenteaAmoneyBPE() {
        return argenteaAmoneyBPE;
    }

    public boolean isLotteriaScontrini() {
        return lotteriaScontrini;
    }

    public boolean isXml70() {
        return xml70;
    }

    public int getTipoArrotondamento() {
        return tipoArrotondamento;
    }

    public boolean getVenditaServiziImportiZero() {
        return venditaServiziImportiZero;
    }

    public boolean getRaggruppaVenditaVoceGenerica() {
        return raggruppaVenditaVoceGenerica;
    }

    public int getSleepNewOrdersEstore() {
        return sleepNewOrdersEstore;
    }

    public int getSleepSpoolerEstore() {
        return sleepSpoolerEstore;
    }

    public int getCopieEstore() {
        return copieEstore;
    }

    public int getStampaOrdiniEstore() {
        return stampaOrdiniEstore;
    }

    public int getIdModelloEstore() {
        return idModelloEstore;
    }

    public String getIpModelloEstore() {
        return ipModelloEstore;
    }

    public int getPresentationDisplayAutohide() {
        return presentationDisplayAutohide;
    }

    public boolean getPresentationDisplay() {
        return presentationDisplay;
    }

    public int getPresentationDisplayMode() {
        return presentationDisplayMode;
    }

    public int getPresentationDisplayQuadrant() {
        return presentationDisplayQuadrant;
    }

    public boolean getStampaAssociaCliente() {
        return stampaAssociaCliente;
    }

    public boolean getTrasmissioneChiusureFiscaliCloud() {
        return trasmissioneChiusureFiscaliCloud;
    }

    public boolean getContoRomana() {
        return contoRomana;
    }

    /**
     * Returns the tipoAvvioRistorazione flag, which is true when the value passed to the
     * constructor was 1.
     */
    public boolean avvioRistorazioneSala() {
        return tipoAvvioRistorazione;
    }

    public boolean getFatturaProforma() {
        return fatturaProforma;
    }

    public JSONArray getCategorieIvaAsporto() {
        return categorieIvaAsporto;
    }

    public boolean getNotifichePrecontoOrder() {
        return notifichePrecontoOrder;
    }

    public int getAutoCloseNotifichePrecontoOrder() {
        return autoCloseNotifichePrecontoOrder;
    }

    public boolean getStampaBarcodeDocumentoCommerciale() {
        return stampaBarcodeDocumentoCommerciale;
    }

    public boolean getGestioneAsporto(PuntoVendita puntoVendita, Context context) {
        // Is true only if takeaway is enabled here and either puntoVendita.isCondividiSale() is
        // false or isActiveCondividiSale(context) is true. For example, enabled with CondividiSale
        // set but not active gives false. Short-circuiting means the shop is never consulted when
        // the local flag is false, and the context check runs only when CondividiSale is set.
        return gestioneAsporto && (!puntoVendita.isCondividiSale() || puntoVendita.isActiveCondividiSale(context));
    }

    /**
     * Returns the raw flag and ignores the CondividiSale checks made by the overload above.
     */
    public boolean getGestioneAsporto() {
        return gestioneAsporto;
    }

    public int getIdListinoAsporto() {
        return idListinoAsporto;
    }

    public int getIdIvaAsporto() {
        return idIvaAsporto;
    }

    public boolean getStampaReportAliquoteIvaRF() {
        return stampaReportAliquoteIvaRF;
    }

    public boolean getStampaReportCassiereRF() {
        return stampaReportCassiereRF;
    }

    public boolean getStampaReportCategorieMerceologicheRF() {
        return stampaReportCategorieMerceologicheRF;
    }

    public boolean getStampaReportCorrispettiviRF() {
        return stampaReportCorrispettiviRF;
    }

    public boolean getNumerazioneFatturaDaStp() {
        return numerazioneFatturaDaStp;
    }

    public boolean getAlertTrasmissioniTelematiche() {
        return alertTrasmissioniTelematiche;
    }

    public String getSerieFatturaDiretta() {
        return serieFatturaDiretta;
    }

    public boolean getLocalBackup() {
        return localBackup;
    }

    public boolean getCopiaScontrinoPreconto() {
        return copiaScontrinoPreconto;
    }

    public boolean getStampaSituazionePunti() {
        return stampaSituazionePunti;
    }

    public int getReportEcrTermica() {
        return reportEcrTermica;
    }

    public boolean getBloccaScontrino() {
        return bloccaScontrino;
    }

    public boolean getVisualizzaPreferiti() {
        return visualizzaPreferiti;
    }

    public boolean getAggiornaStatoTavoloChiusuraConto() {
        return aggiornaStatoTavoloChiusuraConto;
    }

    public int getWaitingTimeBilancia() {
        return waitingTimeBilancia;
    }

    public int getBarcodeCodiciBilancia() {
        return barcodeCodiciBilancia;
    }

    public boolean getDisplayBilancia() {
        return displayBilancia;
    }

    public int getPortaGestioneOperatori() {
        return portaGestioneOperatori;
    }

    public int getIdModelloGestioneScarto() {
        return idModelloGestioneScarto;
    }

    public String getIpAddressGestioneScarto() {
        return ipAddressGestioneScarto;
    }

    public int getFunzionePreconto() {
        return funzionePreconto;
    }

    public String getIpBilancia() {
        return ipBilancia;
    }

    public boolean getStampaNumeroTicket() {
        return stampaNumeroTicket;
    }

    public boolean getServerAndroid() {
        return serverAndroid;
    }

    public int getIdIvaCoperto() {
        return idIvaCoperto;
    }

    public int getIdIvaServizio() {
        return idIvaServizio;
    }

    public int getPortaBilancia() {
        return portaBilancia;
    }

    public AbstractDrawerConfiguration getDrawerConfiguration() {
        return drawerConfiguration;
    }

    public double getServizio() {
        return servizio;
    }

    public int getTastiCategorie() {
        return tastiCategorie;
    }

    public int getIdModelloFattura() {
        return idModelloFattura;
    }

    public String getIpAddressFattura() {
        return ipAddressFattura;
    }

    public int getIdModelloTallon() {
        return idModelloTallon;
    }

    public String getIpAddressTallon() {
        return ipAddressTallon;
    }

    public int getIdModelloPreconto() {
        return idModelloPreconto;
    }

    public String getIpAddressPreconto() {
        return ipAddressPreconto;
    }

    public int getIdCategoriaDefault() {
        return idCategoriaDefault;
    }

    public int getGestioneDisplay() {
        return gestioneDisplay;
    }

    public int getCodiciBilancia() {
        return codiciBilancia;
    }

    public int getIdListinoVendita() {
        return idListinoVendita;
    }

    public String getSerieFatturaScontrino() {
        return serieFatturaScontrino;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean getGiornalieroReparti() {
        return giornalieroReparti;
    }

    public boolean getGiornalieroIva() {
        return giornalieroIva;
    }

    public boolean getGiornalieroFinanziari() {
        return giornalieroFinanziari;
    }

    public int getIdModelloEcr() {
        return idModelloEcr;
    }

    public ModelPrinter getModelloEcr() {
        // Each call builds a new ModelPrinter from the model found by id and the matching IP
        // address, so callers never share an instance. The four getters below follow the same
        // pattern for their own id and address pairs.
        return new ModelPrinter(ModelloEcr.getModelloByID(getIdModelloEcr()), getIpAddress());
    }

    public ModelPrinter getModelloFattura() {
        return new ModelPrinter(ModelloFattura.getModelloByID(getIdModelloFattura()), getIpAddressFattura());
    }

    public ModelPrinter getModelloPreconto() {
        return new ModelPrinter(ModelloPreconto.getModelloByID(getIdModelloPreconto()), getIpAddressPreconto());
    }

    public ModelPrinter getModelloScarto() {
        return new ModelPrinter(ModelloScarto.getModelloByID(getIdModelloGestioneScarto()), getIpAddressGestioneScarto());
    }

    public ModelPrinter geModelloEstore() {
        return new ModelPrinter(ModelloEstore.getModelloByID(getIdModelloEstore()), getIpModelloEstore());
    }

    public int getId() {
        return id;
    }

    public int getIdNegozio() {
        return idNegozio;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipoAcquisizionePeso() {
        return tipoAcquisizionePeso;
    }

    public String getIpPuntoCassa() {
        // Trims on every call; the stored value keeps any blanks it was given.
        return ipPuntoCassa.trim();
    }

    public int getPortaCondivisioneConti() {
        return portaCondivisioneConti;
    }

    public boolean getShowTastoContanti() {
        return showTastoContanti;
    }

    public boolean getShowTastoSubtotale() {
        return showTastoSubtotale;
    }

    public boolean getShowTastoCarte() {
        return showTastoCarte;
    }

    // endregion

    // region POS methods
    public boolean isStampaRicevutaPos() {
        return stampaRicevutaPos;
    }

    public int getCopieRicevutaPos() {
        return copieRicevutaPos;
    }
    // endregion

    // region amoneySatisPay

    public ArgenteaAmoneySatisPay getAmoneySatisPay() {
        return amoneySatisPay;
    }

    public boolean isStampaRicevutaSatisPay() {
        return stampaRicevutaSatisPay;
    }

    public int getCopieRicevuteSatisPay() {
        return copieRicevuteSatisPay;
    }

    // endregion

    public int getOpStampaComanda() {
        return opStampaComanda;
    }

    public int getOpSpostaTavolo() {
        return opSpostaTavolo;
    }

    public int getTallonBarcodeTermica() {
        return tallonBarcodeTermica;
    }

    public String getTallonBarcodeTermicaGenerica() {
        return tallonBarcodeTermicaGenerica;
    }

    /**
     * Returns the riferimentoComanda flag.
     */
    public boolean getInfoComandaAggiuntiva() {
        return riferimentoComanda;
    }

    public int getPrintComandaDelivery() {
        return printComandaDelivery;
    }

    public boolean isAvanzaTurnoComanda() {
        return avanzaTurnoComanda;
    }

    public String getDescrizioneTurnoImmediato() {
        return descrizioneTurnoImmediato;
    }

    public boolean isRaggruppaMovimenti() {
        return raggruppaMovimenti;
    }

    public String getPaymeStoreId() {
        return paymeStoreId;
    }

    public String getPaymeTermId() {
        return paymeTermId;
    }

    public String getTestoEliminaCode() {
        return testoEliminaCode;
    }

    public String getHeaderEliminaCode() {
        return headerEliminaCode;
    }

    public boolean getMetodoStampaComanda() {
        return metodoStampaComanda;
    }

    public boolean getGestioneDisplayEsterno() {
        return gestioneDisplayEsterno;
    }

    public boolean getStampaReportCamerieriRF() {
        return stampaReportCamerieriRF;
    }

    public boolean getStampaReportProdottiRF() {
        return stampaReportProdottiRF;
    }

    public int getTimeOutPrintComandaAsporto() {
        return timeOutPrintComandaAsporto;
    }

    public boolean getVariantiMagazzino() {
        return variantiMagazzino;
    }

    public boolean getServerRing() {
        return serverRing;
    }


    /**
     * Returns the raw stored value, which reads without error even when no enum constant matches
     * it.
     */
    public int getTipoMaxAsportoOrdinabileInt() {
        return this.tipoMaxAsportoOrdinabile;
    }

    public AsportoOrdinabileType getTipoMaxAsportoOrdinabile() {
        // Uses the stored int as an index into the enum's declaration order. A value below 0 or at
        // or above values().length throws ArrayIndexOutOfBoundsException; the Int variant avoids
        // this.
        return AsportoOrdinabileType.values()[this.tipoMaxAsportoOrdinabile];
    }

    public boolean isNodeRecovery() {
        return nodeRecovery;
    }

    /**
     * Returns the raw stored value without any enum lookup.
     */
    public int getTypeSatispayFatturaInt() {
        return this.typeSatispayFattura;
    }

    public SatisPayType getTypeSatispayFattura() {
        // Indexes SatisPayType by declaration order; an out-of-range stored value throws
        // ArrayIndexOutOfBoundsException instead of returning a default.
        return SatisPayType.values()[this.typeSatispayFattura];
    }

}
