package it.brasabex.mobipos.activities;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RistoDecorationTurno;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.CheckClick;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.products.CheckAPesoProductDialog;
import it.brasabex.mobipos.dialogs.products.SearchProductOnLocalDbDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.RowFunction;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cards.payment.GiftCard;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.tavoli.Asporto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeCodiciBilanciaWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckGrattaVinciWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckProductFromBarcodeAndCodart;
import it.brasabex.mobipos.workers.banco.waage.WriteOnWaageDisplay;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

public class TavoloActivity extends BancoAbstractActivity {
    private Tavolo thisTavolo;
    private Sala thisSala;
    private int nTurno;
    private RowRistoCustomAdapter rowCustomAdapter;
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private ImageButton discount;
    private long numeroTicket = 0;
    private ImageButton printComanda;

    private int UPDATE_STATE_SALA = 0;
    private final QuickAction.OnDismissListener quickActionOnDismiss = this::barcodeRequestFocus;

    enum OperationType
    {
        GOTOGESTIONESALE,
        NOTHING,
        LOGOUT,
        SUBTOTALE,
        CONTANTI,
        DIVCONTO,
        CARTE,
        BANCO,
        ASPORTO;
        /**
         * SUBTOTAL, DIVCONTO and CARTE map to their own operation type. Every other close
         * operation maps to CONTANTI.
         */
        static OperationType getByCloseOperation(CloseOperation closeOperation)
        {
            switch (closeOperation)
            {
                case SUBTOTAL:
                    return SUBTOTALE;

                case DIVCONTO:
                    return DIVCONTO;
                case CARTE:
                    return CARTE;
                default:
                    return CONTANTI;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The table and the UPDATE_STATE_SALA flag are read from the intent before super.onCreate,
        // so they already hold values while the base activity is being created. A missing flag
        // extra gives 0.
        thisTavolo = (Tavolo) getIntent().getSerializableExtra("SRZ_OBJ_TAVOLO");
        UPDATE_STATE_SALA = getIntent().getIntExtra("SRZ_COME_FROM_ANOTHER_TAVOLO", 0);

        registerOnBack();

        super.onCreate(savedInstanceState);

        final View.OnClickListener clickResult = v -> {
            // Returns without doing anything when CheckClick rejects the click.
            if (!CheckClick.isClickEvent(0)) return;

            modelloEcr = pc.getModelloEcr();
            // SUBTOTAL stays as the default for every id the switch does not list, such as the two
            // subtotal buttons.
            CloseOperation closeOperation = CloseOperation.SUBTOTAL;
            switch (v.getId()) {
                case R.id.scontrinoContanti:
                case R.id.scontrinoContanti2:
                    closeOperation = CloseOperation.CONTANTI;
                    break;
                case R.id.scontrinoCarte:
                case R.id.scontrinoCarte2:
                    closeOperation = CloseOperation.CARTE;
                    break;
                case R.id.dividiConto:
                case R.id.dividiConto2:
                    // Splitting the bill is refused while a gift or prepaid card is in the sale.
                    // The warning text depends on which of the two it is.
                    if (cardBasicInserted != null) {
                        MessageController.generateMessage(
                                TavoloActivity.this,
                                DialogType.WARNING,
                                (cardBasicInserted instanceof GiftCard) ? R.string.cantOpenDivContoGift : R.string.cantOpenDivContoPrepagata,
                                v1 -> barcodeRequestFocus()
                        );
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "OPERAZIONE DI DIVISIONE CONTO BLOCCATA. IN VENDITA E' PRESENTE UNA GIFT / PREPAGATA");
                        return;
                    }
                    // It is also refused when the table already has a paga prelievo payment above
                    // zero.
                    if (dbHandler.getTotalePagamentoPrelievo(thisTavolo) > 0) {
                        MessageController.generateMessage(
                                TavoloActivity.this,
                                DialogType.WARNING,
                                R.string.cantOpenDivContoCompletePagaPrelievo,
                                v1 -> barcodeRequestFocus()
                        );
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "OPERAZIONE DI DIVISIONE CONTO BLOCCATA. IN VENDITA E' UNA VENDITA CON PAGA PRELIEVO");
                        return;
                    }
                    closeOperation = CloseOperation.DIVCONTO;
                    break;
            }
            // The ticket counter is reread before each close. When no counter is returned,
            // numeroTicket keeps its previous value, which starts at 0.
            if (pc.getStampaNumeroTicket()) {
                ContatoreTicket cTicket = dbHandler.getNumeroTicket();
                if (cTicket != null)
                    numeroTicket = cTicket.getCounter();
            }
            if (!rowCustomAdapter.isEmpty()) {
                if (cassiere.getCheckProdottiAPeso() && dbHandler.oneProductAPesoByTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    // The dialog gets a copy of the adapter rows, not the adapter's own list.
                    CheckAPesoProductDialog checkAPesoProductDialog = new CheckAPesoProductDialog(this, new ArrayList<>(rowCustomAdapter.getItems()), pc, pv, currentFidelitySaleObject);
                    // This copy is needed because closeOperation is reassigned above, so the
                    // lambda cannot capture it directly.
                    CloseOperation finalCloseOperation = closeOperation;
                    checkAPesoProductDialog.setOnDismissListener(dialog -> {
                        // The movement list is refreshed only if the weighed-product dialog
                        // changed something. Closing continues unless the dialog was closed.
                        if (checkAPesoProductDialog.isEdited()) {
                            aggiornaListViewMovimenti(true);
                        }
                        if (!checkAPesoProductDialog.isClose())
                            checkInsertMance(finalCloseOperation);
                    });
                    checkAPesoProductDialog.show();
                } else
                    checkInsertMance(closeOperation);
            } else {
                // With no rows shown, the action goes on only if the table is still open in the
                // account. Whichever button was pressed, the flow then leads to fidelity handling
                // or to splitting the bill.
                if (dbHandler.getStatusInContoTavolo(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto())) {
                    if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                        checkFidelityCard(closeOperation, true);
                        return;
                    }
                    // Rows not yet sent to the comanda or kitchen are printed first. launchComanda
                    // is called with DIVCONTO instead of openDivisioneConto.
                    if (cassiere.isStampaComandaAutomatica()) {
                        if (dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                            launchComanda(OperationType.DIVCONTO);
                            return;
                        }
                    }
                    openDivisioneConto();
                } else {
                    MessageController.generateMessage(
                            this,
                            DialogType.ERROR,
                            R.string.warning,
                            R.string.insertOneProduct,
                            view -> barcodeRequestFocus()
                    );
                }
            }
        };
        // The vertical category views are looked up only in category-key mode 1.
        if (pc.getTastiCategorie() == 1) {
            verticalCategoryLayout = findViewById(R.id.categoryLoader);
            scrollViewCategory = findViewById(R.id.scrollViewCategory);
        }
        subtotal.setOnClickListener(clickResult);
        subtotal2.setOnClickListener(clickResult);
        scontrinoContanti.setOnClickListener(clickResult);
        scontrinoContanti2.setOnClickListener(clickResult);
        scontrinoCarte.setOnClickListener(clickResult);
        scontrinoCarte2.setOnClickListener(clickResult);
        dividiConto.setOnClickListener(clickResult);
        dividiConto2.setOnClickListener(clickResult);

        quickAction = new QuickAction(this, 2);
        quickAction.setOnDismissListener(quickActionOnDismiss);
        quickAction.setOnActionItemClickListener(quickActionClickListener);
        funzioniQuickAction = new QuickAction(this, 1);
        rowCustomAdapter = new RowRistoCustomAdapter(this, new TreeNode<>());
        listview.setAdapter(rowCustomAdapter);
        listview.addItemDecoration(new RistoDecorationTurno(this, true, rowCustomAdapter));
        rowCustomAdapter.setItemClickListner(this::listViewClickHandler);
        rowCustomAdapter.setItemLongClickListner(this::listViewLongClickHandler);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listview);
        reloadTavolo();
        setBottomStatusbar();
        // The preconto is completed only when the callback reports status 0.
        setCompleteOperationPreconto((status, idPreconto) -> {
            if (status == 0)
                completePreconto(thisTavolo);
        });
    }

    private void reloadTavolo()
    {
        // Take-away and home-delivery tables check the planned time band with -1 in place of a
        // room id.
        boolean inFasciaPianificata = dbHandler.todayAfterNowIsPresentPianificazione(thisTavolo.isTipoAspDom() ? -1L : thisTavolo.getIdSala());
        // Room id 0 is the counter. A Sala with id 0 is built in memory and uses the point of
        // sale's sales price list.
        if (thisTavolo.getIdSala() == 0) {
            thisSala = new Sala(getMContext().getString(R.string.banco), 0.0, pc.getIdListinoVendita(), 0, pc.getServizio());
            idListinoBase = pc.getIdListinoVendita();
            if (pc.getStampaNumeroTicket()) {
                ContatoreTicket cTicket = dbHandler.getNumeroTicket();
                if (cTicket != null)
                    numeroTicket = cTicket.getCounter();
            }


            // For a counter account with a non-zero id, the take-away price list is used when
            // take-away handling is enabled.
            if (thisTavolo.getId() != 0 && pc.getGestioneAsporto(pv, this))
                idListinoBase = pc.getIdListinoAsporto();

        } else {
            thisSala = dbHandler.getSalaById(thisTavolo.getIdSala());
            idListinoBase = thisSala.getIdListino();
        }
        // This work runs off the main thread and is never joined. It sets listinoSelected, updates
        // the application price list and marks the current account locked, and the steps below do
        // not wait for it.
        new Thread(()->{
            listinoSelected = dbHandler.getListinoById(idListinoBase);
            MobiPOSApplication.updateListino(listinoSelected.getId());
            dbHandler.updateWriteCassiereLogged(cassiere, thisTavolo);
            thisTavolo.setLockedCurrentConto(true);
            dbHandler.updateLockedTavolo(thisTavolo);
        }).start();
        int modTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
        nTurno = modTurno;
        // The price list is checked again only when a planned band is still ahead today.
        if (inFasciaPianificata) //RICONTROLLO FASCIA DATA PIANIFICATA
            threadCheckListino.start();
        caricaNumeroConto();
        MainLogger.getInstance(this).writeLog(cassiere, "APERTO ->" + (thisTavolo instanceof Asporto ? (" ASPORTO : " + thisTavolo.getDescrizione() + "(" + thisTavolo.getId() + ")") : (thisTavolo.getId() == 0 ? " BANCO " : (" TAVOLO : " + thisTavolo.getDescrizione() + "(" + thisTavolo.getId() + ")" + " - SALA " + thisSala.getDescrizione() + "(" + thisSala.getId() + ")"))) + " CONTO " + thisTavolo.getnConto());

        // The plain counter (table 0, room 0) moves accounts between operators when operator
        // management is on. Every other table checks covers instead.
        if(thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0 && pv.getGestioneOperatori())
            new SpostaContiOperatoreWorker(this, cassiere, comeFromLogin).execute();
        else
            checkAddCopertiOnLoad(true);
    }

    private final ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows without a movement cannot be swiped.
            MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(viewHolder.getAdapterPosition());
            if (movimentoRisto == null)
                return 0;
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Rows are never reordered by dragging.
            return false;
        }

        @Override
        public void onSwiped(final RecyclerView.ViewHolder viewHolder, int i) {


            // An END swipe runs the cashier's swipe-left function, and a START swipe runs the
            // swipe-right function.
            if (i == ItemTouchHelper.END) { // swipe verso destra
                onRTLFling(viewHolder.getAdapterPosition());
            } else if (i == ItemTouchHelper.START) { // swipe verso sinistra
                onLTRFling(viewHolder.getAdapterPosition());
            }
        }

        private void onRTLFling(int position) {
            // A negative adapter position means the holder is no longer bound, so the swipe is
            // ignored.
            if (position >= 0) {
                MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                if (RowFunction.canUseFunction(getMContext(), cassiere.getSwipeLeft(), rowCustomAdapter, movimentoRisto, cassiere, ao.isModuloRistorazione())){
                    // The row is selected before the action fires, and the listener is called with
                    // no view and the configured action id.
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, cassiere.getSwipeLeft().getActionId());
                }
                else{
                    // When the function is not allowed, redrawing rebinds the row so the swiped
                    // item returns into view.
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }

        }

        private void onLTRFling(int position) {
            if (position >= 0) {
                MovimentoRisto movimentoRisto = rowCustomAdapter.getItem(position);
                if (RowFunction.canUseFunction(getMContext(), cassiere.getSwipeRight(), rowCustomAdapter, movimentoRisto, cassiere, ao.isModuloRistorazione())){
                    rowCustomAdapter.setSelection(position);
                    quickActionClickListener.onItemClick(null, 0, cassiere.getSwipeRight().getActionId());
                }
                else{
                    rowCustomAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onPause() {
        // An open save dialog is dismissed before the activity pauses.
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coperto:
                copertoHandler();
                break;
            case R.id.printComanda:
                checkProdottoAsporto(OperationType.NOTHING, false);
                break;
            case R.id.cancel:
                cancelHandler();
                break;
            case R.id.discount:
                quickActionClickListener.onItemClick(null, 0, RowFunction.DISCOUNT.getActionId());
                break;
            case R.id.mult:
                multiplierHandler();
                break;
            case R.id.search:
                searchHandler(pc);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    private void searchHandler(PuntoCassa puntoCassa) {
		// The digit codes 07, 05 and 06 are quick reprints. 07 prints the preconto only when a
		// preconto model is set, and otherwise it just refocuses the barcode field.
		if(getDigits().equalsIgnoreCase("07")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida del preconto.");
			if (puntoCassa.getIdModelloPreconto() != 0)
				launchStampaPreconto();
			else
				barcodeRequestFocus();
		}else if(getDigits().equalsIgnoreCase("05")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida della copia scontrino.");
			Venban venban = dbHandler.getLastVenbanPrintable();
			// When no printable receipt exists, 05 does nothing and shows no message.
			if(venban != null) {
				TreeNode<VenbanRow> rows = dbHandler.getVenbanRowsBy(venban.getId());
				if(rows != null && !rows.isEmpty()) {
					if (puntoCassa.getIdModelloEcr() != 0)
						stampaRapidaScontrino(venban, 0);
					else
						barcodeRequestFocus();
				}else
					MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, v -> barcodeRequestFocus());
			}
		}else if(getDigits().equalsIgnoreCase("06")) {
			MainLogger.getInstance(this).writeLog(cassiere, "Stampa rapida dello scontrino cortesia.");
			Venban venban = dbHandler.getLastVenbanPrintable();
			if(venban == null)
				MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, v -> barcodeRequestFocus());
			else {
				// When no ECR model is set, 06 does nothing.
				if (puntoCassa.getIdModelloEcr() != 0)
					stampaRapidaScontrino(venban, 1);
			}
		}else if (getDigits().contains("X") || getDigits().isEmpty() || getDigits().equalsIgnoreCase(getString(R.string.reso))) {
            SearchProductOnLocalDbDialog searchProductFromDatabase = new SearchProductOnLocalDbDialog(this, cassiere, listinoSelected);
            searchProductFromDatabase.setOnDismissListener(dialog -> {
                if (searchProductFromDatabase.getProdottoSelezionato() != null) {
                    doOneClick(searchProductFromDatabase.getProdottoSelezionato());
                }
                if (searchProductFromDatabase.isEditAProduct()) {
                    new ProductsLoaderWorker(TavoloActivity.this, currentRaggruppamento).execute();
                }

            });
            searchProductFromDatabase.show();
        } else {
            Barcode b = new Barcode(getDigits());
            // The digits are cleared before the lookup workers start.
            resetDigits();
            b.setTipoBarcode(MobiposController.tipoBarcode(b, false));
            // Codes of 22 or more characters, and codes of 16 or more that start with 3, go to the
            // scratch-card check. For example, a 3 followed by 15 digits is 16 characters and goes
            // there. Any other code goes to the product lookup.
            if (b.getBarcode().length() < 22 && !(String.valueOf(b.getBarcode().charAt(0)).equalsIgnoreCase("3") && b.getBarcode().length() >= 16)) {
                // Scale-code parsing applies only in barcode-scale mode 1 to CashCarry barcodes.
                if (puntoCassa.getBarcodeCodiciBilancia() == 1 && b.getTipoBarcode() == Barcode.TipoBarcode.CashCarry) {
                    BarcodeCodiciBilanciaWorker barcodeCodiciBilanciaWorker = new BarcodeCodiciBilanciaWorker(this, b);
                    barcodeCodiciBilanciaWorker.execute();
                } else {
                    CheckProductFromBarcodeAndCodart checkProductFromBarcodeAndPlu = new CheckProductFromBarcodeAndCodart(this, b.getBarcode());
                    checkProductFromBarcodeAndPlu.execute();
                }
            } else {
                CheckGrattaVinciWorker checkGrattaVinciWorker = new CheckGrattaVinciWorker(this, b.getBarcode());
                checkGrattaVinciWorker.execute();
            }
        }
    }

    @Override
    protected void reloadCassiereFunction() {
        super.reloadCassiereFunction();
        if (ao.isModuloRistorazione()) {
            // The comanda button is hidden when the cashier cannot print comande, or on the plain
            // counter when getMetodoStampaComanda is set.
            if (!cassiere.isStampaComanda() || ((thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0) && pc.getMetodoStampaComanda()))
                printComanda.setVisibility(View.INVISIBLE);
        } else {
            //Se l'attivazione non è ristorazione
            discount.setVisibility(cassiere.getScontoRigo() ? View.VISIBLE : View.INVISIBLE);
        }
        // The payment bar is hidden only when all four main payment buttons are GONE. The second
        // set of buttons is not checked.
        if(subtotal.getVisibility() == View.GONE && scontrinoCarte.getVisibility() == View.GONE && scontrinoContanti.getVisibility() == View.GONE && dividiConto.getVisibility() == View.GONE){
            llBancoPayment.setVisibility(View.GONE);
        } else{
            llBancoPayment.setVisibility(View.VISIBLE);
        }

        // Long-press cancel is bound only for cashiers with ANNULLA_OPERAZIONE. Otherwise it is
        // cleared, so a listener from an earlier call does not stay.
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.ANNULLA_OPERAZIONE, cassiere.getId()))
            btCancel.setOnLongClickListener(v -> {
                annullaOperazione();
                return true;
            });
        else
            btCancel.setOnLongClickListener(null);
    }

    @Override
    protected int clickSubTotal(CloseOperation closeOperation) {
        // Status 1 always means a fidelity card. Status 2 means a card only if one is attached to
        // the sale, and it also snapshots the table's movements. Any other status stops here. The
        // method always returns 0.
        int status = super.clickSubTotal(closeOperation);
        boolean haveFidelity = false;
        switch (status) {
            case 1:
                haveFidelity = true;
                break;
            case 2:
                if (currentFidelitySaleObject != null && currentFidelitySaleObject.getFidelity() != null) {
                    haveFidelity = true;
                }
                copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo);
                break;
            default:
                return 0;
        }


        // The scale display shows the total only in scale-code mode 2 with the display enabled. An
        // empty total is sent as zero.
        if (pc.getCodiciBilancia() == 2) {  // DISPLAY bilancia
            if (pc.getDisplayBilancia()) {
                WriteOnWaageDisplay writeOnWaageDisplay = new WriteOnWaageDisplay(this, "", 0.0, Utils.zeroIfNullOrEmpty(importo_totale.getText().toString()), "", pc, true);
                writeOnWaageDisplay.execute();
            }
        }
        manageDisplayTotale();
        if (!haveFidelity) {
            //Non gestisco una scheda e quindi procedo col pagamento
            if (thisTavolo.getId() > 0 || !pc.getMetodoStampaComanda()) {
                if(thisSala.getId() != 0) {
                    if (cassiere.isStampaComandaAutomatica()) {
                        if (dbHandler.checkMovimentiRistoToTrasmit(thisTavolo) || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                            launchComanda(OperationType.getByCloseOperation(closeOperation));
                            return 0;
                        }
                    }
                }
            }
            checkPrintValoriNutrizionali(closeOperation);
        } else {
            checkFidelityCard(closeOperation, true);
        }
        return 0;
    }

}
