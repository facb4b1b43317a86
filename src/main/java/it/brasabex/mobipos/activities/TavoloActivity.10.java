package it.brasabex.mobipos.activities;
import android.view.Gravity;
import android.view.View;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.CassettoController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OpCashierType;
import it.brasabex.mobipos.models.ContiPuntoVendita;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RigaVenditaAbstract;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos.models.products.menu.MenuComposizioneGuidata;
import it.brasabex.mobipos.models.products.menu.SezioneProdotto;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.ContoTavolo;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanFidelity;
import it.brasabex.mobipos.workers.anagrafica.booking.UpdateStateBookingWorker;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.mobipos.workers.estore.UpdateInConsegnaOrdineWorker;
import it.brasabex.mobipos.workers.risto.UpdateStatoAsportoWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import java.math.BigDecimal;
import java.util.ArrayList;

public class TavoloActivity extends BancoAbstractActivity {

    private Sala thisSala;

    private Tavolo thisTavolo;

    private int nTurno;

    private RowRistoCustomAdapter rowCustomAdapter;

    private long numeroTicket = 0;

    /**
     * Acts on the cash point's pre-bill function. 0 marks the selected bill as state 2, 1 writes a
     * non-fiscal "PR" sale and empties the table, 2 flags the bill as printed and moves to the
     * next free one. Any other value does nothing.
     */
    private void completePreconto(Tavolo tavoloObject) {
        ContoTavolo contoTavolo = thisTavolo.getContoSelected();

        switch (pc.getFunzionePreconto()){
            case 0:{
                //EFFETTUA IL PRECONTO
                if(tavoloObject != null && contoTavolo != null) {
                    // The in-memory bill and the database row are both set to state 2, so the
                    // screen and the stored table stay in step.
                    contoTavolo.setStato(2);
                    dbHandler.updateStatoTavolo(2, thisTavolo.getId(), contoTavolo.getConto());
                }

                updateTotalImport();

                barcodeRequestFocus();

                logOutOperatoreByOperation(OpCashierType.PRECONTO);
            } break;

            case 1:{

                //EFFETTUA LA STAMPA DI SCONTRINO NON FISCALE
                double totale = 0;
                double totaleIvaCompresa = 0;
                double qty = 0;

                // The number is read before the new sale is inserted, and goes into the record as
                // its sale number.
                int idVenban = dbHandler.getLastVenbanNumber();

                for(MovimentoRisto mov: rowCustomAdapter.getItems()){
                    // Only positive quantities on sale rows count toward the item total, but every
                    // row, negative ones too, adds to both amounts below.
                    if(mov.getQty() > 0 && mov.isRowVendita())
                        qty += mov.getQty();

                    // This total is discounted unit price times quantity per row. For example, 2 ×
                    // 4.50 plus 1 × 3.00 gives 12.00.
                    totaleIvaCompresa += (mov.getPrezzoScontato() * mov.getQty());
                    totale += mov.getTotale();
                }

                VenbanFidelity vf = new VenbanFidelity();

                if(currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null)
                    vf = new VenbanFidelity(currentFidelitySaleObject.getFidelity().getId(), currentFidelitySaleObject.getFidelity().getNumCard(),
                            currentFidelitySaleObject.getPuntiGuadagniati(), currentFidelitySaleObject.getPuntiUsati());

                // The record id starts at 0 and is replaced by the id that newVenban returns.
                Venban venban = new Venban(0, ao.getIdPuntoVendita(), ao.getIdPuntoCassa(), idVenban, 12, 0.00,
                        0.00, 0.00 , 0.00 , 0.00, totale, cassiere.getId(), DateController.internToday(),
                        DateController.internToday(), DateController.internToday(), qty, totale,
                        0, thisTavolo.getnConto(), 1, "PR", "",
                        totaleIvaCompresa, 1, 0, thisTavolo.getId(), thisSala.getId(), numeroTicket, 0,
                        0, 0, "", 0, 0, "", 0,
                        0, new ArrayList<>(), 0, 0, false, 0, "", DateController.internToday(), vf, 0,
                        0, thisTavolo.currentBooking());

                // -1 means the insert failed. Then nothing below runs: the ticket number is not
                // incremented and the table keeps its rows.
                long id = dbHandler.newVenban(venban);
                if(id != -1){
                    //incremento il numero del ticket
                    this.incrementaNumeroTicket();

                    //scrivo l'id nell'oggetto venban
                    venban.setId(id);

                    // Only delivery and digital-menu orders get the order link and a state update.
                    // Any cloud order is still booked to the customer's account and deleted
                    // locally.
                    if(cloudOrdini != null) {
                        if(cloudOrdini.hasOrdineDelivery() || cloudOrdini.hasOrdineMenuDigitale()) {
                            venban.setIdOrdine(cloudOrdini);
                            venban.setDataMonitorProduzione(cloudOrdini.getDataMonitorProduzione());

                            //aggiorno lo stato dell'ordine
                            new UpdateInConsegnaOrdineWorker(cloudOrdini, this, dbHandler, cassiere).execute();

                            checkScontrinoEnabled();

                        }

                        //aggiungo il record al conto del cliente
                        this.updateInContoCardPay(venban);

                        //cancello l'ordinecloud dal DB locale
                        dbHandler.deleteOrdiniCloud(cloudOrdini);

                        // Cleared so the next sale on this screen is not attached to the same
                        // order again.
                        cloudOrdini = null;
                    }

                    //aggiorno il venban nel db
                    dbHandler.updateVenbanById(venban);

                    //SCRIVO IL VENBAN E I VENBANROW
                    MobiposController.writeVenbanMovRisto(this, venban, pc, pv, getIdListino(), getTaraByTaraObj(),
                            rowCustomAdapter.getTree());

                    //cancello i prelievi
                    dbHandler.removePrelievoFromRow(venban.getId());

                    //check for drawer configuration
                    if(pc.getDrawerConfiguration() != null){
                        //apertura del drawer
                        if(venban.getTotale() < 0 && pc.getDrawerConfiguration().isApertureTotaleNegativo()) {
                            // A negative sale opens the drawer for a withdrawal of its absolute
                            // value. For example, a total of -12.50 withdraws 12.50.
                            updateTotaleVendita(Math.abs(venban.getTotale()));

                            CassettoController.launchPrelievoDrawer(TavoloActivity.this, cassiere, pc, Math.abs(venban.getTotale()),
                                    (codice, messaggio) -> {
                                        if (!messaggio.isEmpty()) {
                                            new CustomPopupWindow(TavoloActivity.this, getResources().getString(R.string.warning), messaggio, 5000, DialogType.WARNING)
                                                    .showAtLocation(getAnchorCustomPop(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                                        }
                                    });
                        }
                    }

                    //rimuovo i movimenti del conto
                    if(dbHandler.ereaseMovimentiRistoFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false)){
                        //prendo l'id univoco della comanda
                        this.thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(this, this.thisTavolo, this.thisTavolo.getnConto()));

                        dbHandler.deleteOnCompleteContoRomana(tavoloObject);
                        aggiornaListViewMovimenti(true);
                        resetFidelityCard();
                        setBottomStatusbar();

                    }else{
                        // If the table's movements cannot be removed, the sale and its rows are
                        // deleted again. This keeps a receipt from standing next to a table that
                        // still holds the same items.
                        dbHandler.deleteVenbanRowsByIdVenban(venban.getId());
                        dbHandler.deleteVenbanById(venban, "TavoloActivity", cassiere);
                        MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.generic_error, v ->{
                            barcodeRequestFocus();
                        });
                    }

                    //aggiorno la variabile che contiene il turno
                    nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);

                    //aggiorno il tavolo
                    if(thisTavolo.getId() != 0) {

                        if(thisTavolo.currentBooking() > 0){
                            new UpdateStateBookingWorker(this, cassiere, dbHandler.getBooking(thisTavolo.currentBooking()), (codice, messaggio) -> {

                                MessageController.generateMessage(this, true, messaggio);

                            }).execute();
                        }

                        // The booking id is cleared after the booking worker has been given the
                        // booking it loaded.
                        thisTavolo.getContoSelected().setIdBooking(0);

                        //aggiorno lo stato dell'asporto
                        if(thisTavolo.getIdSala() == 0 && thisTavolo instanceof Asporto){
                            UpdateStatoAsportoWorker worker = new UpdateStatoAsportoWorker(this, (Asporto)thisTavolo, Asporto.Stato.SCONTRINATO, venban, null);
                            worker.execute();
                        }

                        // The ALTRO logout is tried only when the PRECONTO logout returns true.
                        // The screen goes back to the room list unless both return true.
                        if (!logOutOperatoreByOperation(OpCashierType.PRECONTO) || !logOutOperatoreByOperation(OpCashierType.ALTRO))
                            goToGestioneSale();

                    }else {
                        // With no table id, ALTRO is tried only when the PRECONTO logout returns
                        // false.
                        if (!logOutOperatoreByOperation(OpCashierType.PRECONTO))
                            logOutOperatoreByOperation(OpCashierType.ALTRO);
                    }
                }

            }break;

            case 2:
            {
                // && binds tighter than ||, so this runs when there is no table, or when both the
                // room id and the table id are 0.
                if (thisTavolo == null || thisTavolo.getIdSala() == 0 && thisTavolo.getId() == 0) {
                    //EFFETTUA IL CAMBIO DI STATO
                    dbHandler.updateContoStampato(thisTavolo.getnConto(), true);

                    //PASSG AL CONTO SUCCESSIVO
                    ContiPuntoVendita contiPV = dbHandler.getFirstContoPVFree(pv.getGestioneOperatori() ? cassiere.getId() : 0);

                    // null means no bill is free for this operator. When operators are not
                    // managed, the lookup uses operator 0.
                    if(contiPV == null) {
                        //Stampo il messaggio di errore
                        MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.noConti));

                    }else
                        completeLoadConto(contiPV);
                }
            } break;
        }
    }

    /**
     * The list and totals are refreshed only when something was deleted. The fidelity row is
     * updated in every case.
     */
    @Override
    public void resetFidelityCard() {
        currentFidelitySaleObject = null;

        // il coupon viene cancellato solo se non ci sono righe fidelity da cancellare
        if(dbHandler.deleteVenbanRowFidelity(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())
                || dbHandler.deleteCouponFidelizzatoByVenban(thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto())) {
            aggiornaListViewMovimenti(true);

            new TotalWorker(this, false, false, false).execute();
        }

        updateFidelityRow();
    }

    /**
     * Turns are reordered before the list is refreshed, so the rows show in turn order.
     */
    private void aggiornaTotaliMenu(ItemListaMenuComposizione menu, PuntoCassa cassa, MovimentoRisto mov) {
        //riordino i turni
        dbHandler.ordinaTurni(thisTavolo);

        //aggiorno la lista
        aggiornaListViewMovimenti(true, true);

        // Write on presentation display
        WriteOnPresentationDisplay(mov, cassa, 0, 0);

        //CONTROLLLO PER IL DISPLAY DELLA BILANCIA WAAGE
        if(cassa.getCodiciBilancia() == 2){
            // The scale display is written only for scale code 2 with its display enabled. The
            // menu total sent there is rounded to 2 decimals, half up.
            if(cassa.getDisplayBilancia())
                new WriteOnWaageDisplay(TavoloActivity.this, String.valueOf(menu.getQty()), menu.getTotaleMenuQty1(),
                        Precision.round(menu.getTotaleMenuQty(), 2, BigDecimal.ROUND_HALF_UP), mov.getDescrizioneProdottoEcr(),
                        cassa, false).execute();
        }

        //display
        manageDisplayProdEPrezzo(mov.getDescrizioneProdottoEcr(), menu.getTotaleMenuQty());
    }

    /**
     * Rebuilds the rows under an existing menu row. Sections already printed keep their stored row
     * id and are not recreated. Every row under mov whose id is not collected in listMov is
     * deleted afterwards. An empty menu leaves the rows as they are.
     */
    private void aggiornaRigheMenu(ItemListaMenuComposizione menu, Prodotto prodotto, PuntoCassa cassa, MovimentoRisto mov) {
        if (!menu.getAdapterMenu().isEmpty()) {
            //id dei movimenti del menu da mantenere
            ArrayList<Long> listMov = new ArrayList<>();

            //lo inserisco nella lista
            listMov.add(mov.getId());

            //creo i movimenti per ogni prodotto del menu passato
            for (SezioneProdotto sp : menu.getAdapterMenuMov()) {
                if (!sp.isStampato()) {
                    double qtyMenu;
                    // Menu types 2 and 3, and guided menus with multimax, take the quantity chosen
                    // in the section. Any other menu counts 1 per section.
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyMenu = sp.getQty();
                    else if (prodotto.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodotto.getMenu()).isMultimax())
                        qtyMenu = sp.getQty();
                    else
                        qtyMenu = 1;

                    double qtyPeso;
                    // For types 2 and 3 the section quantity is used as is. Otherwise it is
                    // multiplied by the menu row's quantity.
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyPeso = qtyMenu;
                    else {
                        qtyPeso = qtyMenu;
                        // Weighed products on scale code 2 with acquisition type 1 use the
                        // product's weight, rounded to 3 decimals. For example, 1 × 0.250 gives
                        // 0.25, and with a menu quantity of 2 this becomes 0.5.
                        if (sp.getProdotto().getaPeso() && cassa.getTipoAcquisizionePeso() == 1 && cassa.getCodiciBilancia() == 2)
                            qtyPeso = Precision.round((qtyMenu * sp.getProdotto().getQty()), 3, BigDecimal.ROUND_HALF_UP);

                        qtyPeso *= mov.getQty();
                    }

                    double prezzo = sp.getPrezzo();
                    // The menu row's percent discount is applied to each section price. For
                    // example, 10.00 at 20 gives 8.00.
                    if (mov.getSconto() > 0)
                        prezzo -= (sp.getPrezzo() * mov.getSconto()) / 100f;

                    //creo il movimento
                    MovimentoRisto newMov = this.createMovimento(sp.getProdotto().getId(), sp.getProdotto().getIdIva(), 0,
                            mov.getId(), 0, "MR", sp.getProdotto().getDescrizione(), sp.getProdotto().getDescrizioneScontrino(), "", mov.getSconto(), qtyPeso,
                            sp.getPrezzo(), prezzo, sp.getnTurno(), 0, sp.getSezione().getId(), sp.isHasExtra());

                    //inserisco il movimento
                    long idRec = dbHandler.newMovimentoRisto(newMov);
                    // New ids are kept so the cleanup below does not delete the rows just written.
                    listMov.add(idRec);

                    //CONTROLLO LE RIGHE
                    for (RigaVenditaAbstract row : sp.getMovimentiAssociati()) {
                        //creo il movimento
                        MovimentoRisto newRow = this.createMovimento(row.getIdProdotto(), sp.getProdotto().getIdIva(), 0,
                                idRec, 0, row.getTipo(), row.getDescrizioneProdotto(), row.getDescrizioneProdottoEcr(), "", 0, qtyPeso,
                                row.getPrezzo(), row.getPrezzoScontato(), sp.getnTurno(), 0, 0, false);

                        // Associated rows hang under the section row just inserted and use the
                        // same quantity.
                        listMov.add(dbHandler.newMovimentoRisto(newRow));
                    }

                } else
                    listMov.add(sp.getIdVenbanRow());
            }
            // Runs after all inserts, so only rows replaced by this edit are removed.
            dbHandler.deleteRigheMenuRistoNotIn(listMov, mov.getId());

            //aggiorno i prezzi
            aggiornaTotaliMenu(menu, cassa, mov);

        } else {
            //set barcode from focus
            barcodeRequestFocus();
        }
    }

    /**
     * Writes a new "ME" menu row, then one "MR" row per section under it, plus each section's
     * associated rows. An empty menu writes nothing.
     */
    private void salvaRigheMenu(ItemListaMenuComposizione menu, Prodotto prodotto, PuntoCassa cassa) {
        if (!menu.getAdapterMenu().isEmpty()) {
            //INSERISCO IL MOVIMENTO PRINCIPALE
            MovimentoRisto mov = this.createMovimento(prodotto.getId(), prodotto.getIdIva(), 0, 0, 0, "ME",
                    prodotto.getDescrizione(), prodotto.getDescrizioneScontrino(), "", 0, menu.getQty(), prodotto.getPrice(),
                    prodotto.getPrice(), menu.checkTurno(), this.getTaraByTaraObj(), 0, false);

            //salvo il riferimento
            dbHandler.newMovimentoRisto(mov);

            //salvata la prima riga
            if (mov.getId() != -1) {
                //creo i movimenti per ogni prodotto del menu passato
                for (SezioneProdotto sp : menu.getAdapterMenuMov()) {
                    double qtyMenu;
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyMenu = sp.getQty();
                    else if (prodotto.getMenu() instanceof MenuComposizioneGuidata && ((MenuComposizioneGuidata) prodotto.getMenu()).isMultimax())
                        qtyMenu = sp.getQty();
                    else
                        qtyMenu = 1;

                    double qtyPeso;
                    if (prodotto.getMenu().getTipoMenu() == 2 || prodotto.getMenu().getTipoMenu() == 3)
                        qtyPeso = qtyMenu;
                    else {
                        qtyPeso = qtyMenu;
                        if (sp.getProdotto().getaPeso() && cassa.getTipoAcquisizionePeso() == 1 && cassa.getCodiciBilancia() == 2)
                            qtyPeso = Precision.round((qtyMenu * sp.getProdotto().getQty()), 3, BigDecimal.ROUND_HALF_UP);

                        // The menu row carries the menu quantity, so each section's quantity is
                        // scaled by the number of menus ordered.
                        qtyPeso *= mov.getQty();
                    }

                    //creo il movimento
                    MovimentoRisto newMov = this.createMovimento(sp.getProdotto().getId(), sp.getProdotto().getIdIva(), 0,
                            mov.getId(), 0, "MR", sp.getProdotto().getDescrizione(), sp.getProdotto().getDescrizioneScontrino(), "", 0, qtyPeso,
                            sp.getPrezzo(), sp.getPrezzo(), sp.getnTurno(), 0, sp.getSezione().getId(), sp.isHasExtra());

                    //inserisco il movimento
                    dbHandler.newMovimentoRisto(newMov);

                    //CONTROLLO LE RIGHE
                    for (RigaVenditaAbstract row : sp.getMovimentiAssociati()) {
                        //creo il movimento
                        MovimentoRisto newRow = this.createMovimento(row.getIdProdotto(), newMov.getIdIva(), 0, newMov.getId(),
                                0, row.getTipo(), row.getDescrizioneProdotto(), row.getDescrizioneProdottoEcr(), "", 0, qtyPeso,
                                row.getPrezzo(), row.getPrezzoScontato(), newMov.getnTurno(), 0, 0, false);

                        // Associated rows take the IVA and turn of the section row they belong to.
                        dbHandler.newMovimentoRisto(newRow);
                    }
                }

                //aggiorno i prezzi
                this.aggiornaTotaliMenu(menu, cassa, mov);

            } else
                showErrorDialogAndBarcodeFocus();

        } else {
            //set barcode from focus
            barcodeRequestFocus();
        }
    }

    @Override
    public void doOneClick(View item) {
        // The view's tag must hold a Prodotto, otherwise the cast throws.
        doOneClick((Prodotto) item.getTag());
    }
}
