package it.brasabex.mobipos.activities;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.interfaces.banco.IBanco;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Country;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.cards.ProfiloFidelity;
import it.brasabex.mobipos.models.cards.fidelity.Fidelity;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.filters.FiltroCountry;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.workers.cards.fidelities.CheckFidelityScoresWorker;

/**
 * Mostra la schermata principale del banco ed i dati associati
 */
public abstract class BancoAbstractActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, IBanco, View.OnClickListener {
    protected PuntoVendita pv;
    protected NavigationView navigationView;
    protected DBHandler dbHandler;
    protected PuntoCassa pc;
    protected ActivationObject ao;
    protected Cassiere cassiere;
    protected ModelPrinter modelloEcr;
    protected Button scontrinoContanti, subtotal, scontrinoCarte, dividiConto;
    protected Button scontrinoContanti2, subtotal2, scontrinoCarte2, dividiConto2;
    protected Menu optionMenu;
    protected QuickAction funzioniQuickAction;
    protected FidelitySaleObject currentFidelitySaleObject;

    /**
     * Aggiorna la visibilità dei pulsanti e dei menu in base ai permessi del cassiere
     * e alla configurazione del punto cassa
     */
    protected void reloadCassiereFunction() {
        // Nothing below runs without a cashier, so with a null cassiere every button and menu item
        // keeps its current visibility.
        if (cassiere != null) {

            /**
             * Visibilità contanti
             */
            scontrinoContanti.setVisibility(pc.getShowTastoContanti() && cassiere.getContanti() ? View.VISIBLE : View.GONE);
            scontrinoContanti2.setVisibility(pc.getShowTastoContanti() && cassiere.getContanti() ? View.VISIBLE : View.GONE);

            /*
             * Visibilità carte
             */
            scontrinoCarte.setVisibility(pc.getShowTastoCarte() && cassiere.getCarte() ? View.VISIBLE : View.GONE);
            scontrinoCarte2.setVisibility(pc.getShowTastoCarte() && cassiere.getCarte() ? View.VISIBLE : View.GONE);

            /**
             * Visibiltà subtotale
             */
            if (!pc.getShowTastoSubtotale() || (!cassiere.getContanti() && !cassiere.getAltro() && !cassiere.getFormePagamentoPersonalizzate() && !cassiere.getAssegni() && !cassiere.getCarte() && !cassiere.getCredito())) {
                subtotal.setVisibility(View.GONE);
                subtotal2.setVisibility(View.GONE);
            }

            /**
             * Visibilità divisione
             */
            if (!pc.isShowTastoDivisioneConto() || (!cassiere.getContanti() && !cassiere.getAltro() && !cassiere.getFormePagamentoPersonalizzate() && !cassiere.getAssegni() && !cassiere.getCarte() && !cassiere.getCredito())) {
                dividiConto.setVisibility(View.GONE);
                dividiConto2.setVisibility(View.GONE);
            }

            modelloEcr = pc.getModelloEcr();
            // optionMenu is null until the options menu has been created, so the option items are
            // skipped then, but the navigation drawer below is still updated.
            if (optionMenu != null) {
                // The drawer action needs the cashier permission plus either a configured ECR
                // other than TERMICA80 or TERMICA57, or a drawer configuration that pairs the
                // open-drawer function.
                optionMenu.findItem(R.id.action_apri_cassetto)
                        .setVisible(cassiere.getAperturaCassetto() && (
                                (modelloEcr.isConfigured() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA80.getId() && modelloEcr.getModello().getId() != ModelloEcr.TERMICA57.getId()) ||
                                        (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration().isAbbinaFunzioneApriCassetto())));

                // The item is first shown and then hidden if the cashier permission, the fidelity
                // module or fidelity profiles for the current price list are missing. Each reload
                // queries the profiles again.
                optionMenu.findItem(R.id.action_fidelity).setVisible(true);

                if (!cassiere.getGestioneFidelity() || !ao.isModuloFidelity() || dbHandler.getFidelityCardProfili(getIdListino()).isEmpty())
                    optionMenu.findItem(R.id.action_fidelity).setVisible(false);

                // Fiscal functions start hidden and are shown only for a configured ECR. A
                // non-thermal model always shows them. A thermal one with country id 0 depends on
                // the electronic payments module and a POS configuration. Any other country shows
                // them only when its description is "malta".
                optionMenu.findItem(R.id.action_funzioni_fiscale).setVisible(false);
                if (modelloEcr.isConfigured()) {
                    if (modelloEcr.isTermic()) {
                        if(getContryID()==0)
                        {
                            optionMenu.findItem(R.id.action_funzioni_fiscale)
                                    .setVisible(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null);
                        }
                        else
                        {
                            // The country lookup is dereferenced directly, so a non-zero country
                            // id must match a stored country.
                            Country country = dbHandler.getCountryBy(new FiltroCountry(getContryID(),""));
                            optionMenu.findItem(R.id.action_funzioni_fiscale)
                                    .setVisible(country.getDescription().equalsIgnoreCase("malta"));
                        }
                    } else {
                        optionMenu.findItem(R.id.action_funzioni_fiscale).setVisible(true);
                    }
                }

                /*
                  imposta la visibilità dell'action Azioni
                 */
                optionMenu.findItem(R.id.action_funzioni).setVisible(!funzioniQuickAction.actionItemsEmpty());
            }

            updateCallIncoming();

            // In trial mode no navigation item is touched, so the drawer keeps the visibility from
            // its layout or from an earlier reload.
            if (!ao.isTrial()) {
                /**
                 * Se è abilitato il modulo kiosk e la configurazione prevede l'abilitazione
                 * del controllo remoto dei device il menu viene reso visibile altrimenti nascosto
                 */
                navigationView.getMenu().findItem(R.id.menu_kiosk).setVisible(ao.isModuloKiosk() && (cassiere.isKioskRemoteCommands() || cassiere.isKioskProductsAvailability() || cassiere.isKioskOfflineMode()));
                /**
                 * Se è abilitato il modulo mobimenu e la configurazione prevede l'abilitazione
                 * del controllo menu il menu viene reso visibile altrimenti nascosto
                 */
                navigationView.getMenu().findItem(R.id.menu_ristomenu).setVisible(ao.isModuloMobiMenu() && cassiere.isRistomenuGestione() && ao.isModuloRistorazione());

                navigationView.getMenu().findItem(R.id.nav_ristomenuproducts_availability).setVisible(ao.isModuloMobiMenu() && cassiere.isRistomenuProductsAvailability() && ao.isModuloRistorazione());

                navigationView.getMenu().findItem(R.id.nav_elenco_kiosk).setVisible(ao.isModuloKiosk() && (cassiere.isKioskOfflineMode() || cassiere.isKioskRemoteCommands()));

                navigationView.getMenu().findItem(R.id.nav_kioproducts_availability).setVisible(ao.isModuloKiosk() && cassiere.isKioskProductsAvailability());

                navigationView.getMenu().findItem(R.id.nav_ordini_estore).setVisible(cassiere.getGestioneOrdiniEstore() && pv.getEstore());
                navigationView.getMenu().findItem(R.id.nav_ordini_ristomenu).setVisible(cassiere.isRistomenuGestione() && ao.isModuloMobiMenu());
                navigationView.getMenu().findItem(R.id.nav_gestione_estore_channels).setVisible((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && pv.getEstore() && pv.isDeliverect());
                navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(cassiere.isEstoreProductsAvailability() && pv.getEstore());

                navigationView.getMenu().findItem(R.id.nav_gestione_scarto).setVisible(cassiere.getGestioneScarto() && cassiere.getConsultaScarto());

                navigationView.getMenu().findItem(R.id.nav_rapporto_finanziario).setVisible(cassiere.getConsultaRapportoFinanziario());

                /**
                 * Se stiamo stampando le proforme possiamo rinominare il nome dell'elenco
                 * fatture
                 */
                if (pc.getFatturaProforma()) {
                    navigationView.getMenu().findItem(R.id.nav_fatture).setTitle(R.string.listProforme);
                    navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setTitle(R.string.m4Proforma);
                }

                /**
                 * Se il cassiere non può stampare l'elenco delle fatture nascondo entrambi i menu
                 */
                if (!cassiere.getStampaFattura()) {
                    navigationView.getMenu().findItem(R.id.nav_fatture).setVisible(false);
                    navigationView.getMenu().findItem(R.id.nav_fatture_riepilogative).setVisible(false);
                }

                // Emptying tables requires the cashier permission and is never offered when the
                // country is Malta. Country id 0 skips the lookup.
                boolean isCassiereSvuotaTabelle = cassiere.getSvuotaTabelle() && (getContryID()==0 || !dbHandler.getCountryBy(new FiltroCountry(getContryID(),"")).getDescription().equalsIgnoreCase("malta"));
                navigationView.getMenu().findItem(R.id.nav_erease_table).setVisible(isCassiereSvuotaTabelle);

                /*
                  Riattivo il menu Presa Comanda
                 */
                navigationView.getMenu().findItem(R.id.menu_presa_comanda).setVisible(cassiere.isPresaComandaProductsAvailability() && pc.getServerAndroid() && ao.isModuloRistorazione());

                /*
                  Riattivo il menu delle impostazioni delle stampanti
                 */
                navigationView.getMenu().findItem(R.id.menu_stampanti_comande).setVisible(cassiere.isManageStampantiComande() && ao.isModuloRistorazione());

                /**
                 * Il menu controllo esistenza è visibile se diverso da -1
                 */
                navigationView.getMenu().findItem(R.id.nav_controllo_esistenza).setVisible(cassiere.getConsultaEsistenza() != -1);

                /**
                 * Il menu gestione magazzino è visibile se il cassiere può creare o consultare il magazzino
                 */
                navigationView.getMenu().findItem(R.id.nav_gestione_magazzino).setVisible(cassiere.isCreaMagazzino() || cassiere.isConsultaMagazzino());

                /**
                 * Il menu magazzino è visibile se almeno una delle sue voci è abilitata
                 */
                navigationView.getMenu().findItem(R.id.menu_magazzino)
                        .setVisible(cassiere.getConsultaEsistenza() != -1 ||
                                cassiere.isCreaMagazzino() || cassiere.isConsultaMagazzino() ||
                                cassiere.getGestioneScarto() || cassiere.getConsultaScarto());

                navigationView.getMenu().findItem(R.id.menu_estore).setVisible((cassiere.getGestioneOrdiniEstore() && pv.getEstore()) || ((cassiere.isDeliverectProductsAvailability() || cassiere.isDeliverectShopAvailability()) && pv.getEstore() && pv.isDeliverect()));
                navigationView.getMenu().findItem(R.id.nav_gestione_estore).setVisible(cassiere.isEstoreProductsAvailability() && pv.getEstore());
                navigationView.getMenu().findItem(R.id.nav_settings).setVisible(cassiere.getVerificaConfigurazione());
            }
        }
    }

    /**
     * This completes the transfer of an e-store order into the sale, attaching the order's
     * fidelity card when both the card and its profile are found. Without them the transfer goes
     * on with the generic fidelity discount label, and currentFidelitySaleObject is left as it
     * was.
     */
    protected void TrasferisciOrdineInVendita(OrdineEstore ordine) {
        String fidelity = getString(R.string.discountFidelity);
        Fidelity currentFidelity = dbHandler.getFidelityFromFidelityId(ordine.getIdFdelity(), false);
        if (currentFidelity != null) {
            ProfiloFidelity scaleProfile = dbHandler.getFidelityProfileById(currentFidelity.getIdProfilo(), getIdListino());
            if (scaleProfile != null) {
                if (scaleProfile.isRaccoltaPunti()) {
                    // Points-collection profiles are checked asynchronously. The transfer is
                    // completed only when the worker reports 0. On any other result an error is
                    // shown, focus goes back to the barcode field, and the order is not
                    // transferred.
                    new CheckFidelityScoresWorker(this, currentFidelity, ao, (result, result_message) -> {
                        if (result == 0) {
                            MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE ESTORE : " + ordine.getDisplayId() + " -  fidelity : " +  currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                            currentFidelitySaleObject = new FidelitySaleObject(currentFidelity, scaleProfile);
                            // The points earned are taken from the order, not recalculated here.
                            currentFidelitySaleObject.setPuntiGuadagnati(ordine.getPuntiVirtualiPresi());
                            // The profile description replaces the default label as the discount
                            // description passed on.
                            completeTrasferisciOrdineEstore(ordine,currentFidelitySaleObject.getProfiloFidelity().getDescrizione());
                        } else {
                            MessageController.generateMessage(this, DialogType.ERROR, result_message, view -> {
                                barcodeRequestFocus();
                            });
                            MainLogger.getInstance(this).writeLog(cassiere, "ERRORE RECUPERO FIDELITY CARD DA ORDINE ESTORE :" + ordine.getDisplayId() + " -  fidelity : " + currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                        }
                    },scaleProfile ).execute();
                    // il trasferimento viene completato dal callback del worker
                    return;
                } else {
                    // Profiles without points collection are attached synchronously, and the flow
                    // falls through to the single completion call below.
                    currentFidelitySaleObject = new FidelitySaleObject(currentFidelity, scaleProfile);
                    fidelity = currentFidelitySaleObject.getProfiloFidelity().getDescrizione();
                    MainLogger.getInstance(this).writeLog(cassiere, "RECUPERATA FIDELITY CARD DA ORDINE ESTORE : " + ordine.getDisplayId() + " -  fidelity : " +  currentFidelity.getId() + " - " + currentFidelity.getNumCard() + " PUNTI PRESI " + currentFidelity.getPuntiPresi() + " PUNTI USATI " + currentFidelity.getPuntiUsati() + " PUNTI DISPONIBILI " + currentFidelity.getPuntiDisponibli());
                    currentFidelitySaleObject.setPuntiGuadagnati(ordine.getPuntiVirtualiPresi());
                }
            }
        }

        // This is reached for a missing card, a missing profile or a non-points profile. The
        // points path returns earlier so the order is never completed twice.
        completeTrasferisciOrdineEstore(ordine,fidelity);
    }
}
