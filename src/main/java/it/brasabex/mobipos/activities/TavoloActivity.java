package it.brasabex.mobipos.activities;
import android.widget.Button;
import android.widget.ImageButton;
import java.math.BigDecimal;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.CommentiDialog;
import it.brasabex.mobipos.dialogs.CopertiDialog;
import it.brasabex.mobipos.dialogs.EditRowDialog;
import it.brasabex.mobipos.dialogs.SpostaTurnoDialog;
import it.brasabex.mobipos.dialogs.TransfRowDialog;
import it.brasabex.mobipos.dialogs.VariantiIngredientiDialog;
import it.brasabex.mobipos.dialogs.banco.ContoDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.menu.MenuComposizioneGuidataDialog;
import it.brasabex.mobipos.dialogs.menu.MenuMixDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.RowFunction;
import it.brasabex.mobipos.interfaces.ICommunication;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.menu.ItemListaMenuComposizione;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

/**
 * Order screen for one table, built on the counter-sale base. Row actions from the quick-action
 * menu save each change through dbHandler and then refresh the row list.
 */
public class TavoloActivity extends BancoAbstractActivity {
    private static final long serialVersionUID = -1717386953865794533L;
    private Tavolo thisTavolo;
    private Sala thisSala;
    private Button copertoButton;
    private ImageButton printComanda;
    private RowRistoCustomAdapter rowCustomAdapter;
    private ContoDialog contoDialog;
    /**
     * Holds the table's last turn after any turn change, read back from the database. It does not
     * keep the turn of the row just edited.
     */
    private int nTurno;
    private int inConto;
    private long numeroTicket = 0;
    private CopertiDialog copertiDialog;
    private ImageButton discount;
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private ImageButton search;
    private boolean CLICK_ON_BACK_TO_SALE = false;
    private int UPDATE_STATE_SALA = 0;
    /**
     * Returns focus to the barcode input whenever the quick-action menu closes, whether or not an
     * action was chosen.
     */
    private final QuickAction.OnDismissListener quickActionOnDismiss = () -> barcodeRequestFocus();
    private final QuickAction.OnActionItemClickListener quickActionClickListener = new QuickAction.OnActionItemClickListener() {
        @Override
        public void onItemClick(QuickAction source, int pos, int actionId) {
            final MovimentoRisto risto;
            // With no row selected, the last row is selected and becomes the target, so every
            // action below has a row to work on.
            if (rowCustomAdapter.getMovimentoSelect() == null) {
                risto = rowCustomAdapter.selectLast();
            } else {
                risto = rowCustomAdapter.getMovimentoSelect();
            }

            final RowFunction funzione = RowFunction.getFunctionBy(actionId);
            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo,
                    "OPERAZIONE SUL RIGO : " + risto.getDescrizioneProdotto() + " | ID - ROW : " + risto.getId() + " | FUNZIONE : " + funzione.getName());
            switch (funzione) {
                case TRANSMIT:
                    // Only rows not yet printed can be marked as sent. Confirming flags the order
                    // ticket as printed by this row's id without printing anything.
                    if (!risto.getStampato()) {
                        final ConfirmDialog notStampato = new ConfirmDialog(TavoloActivity.this, R.string.warning, R.string.sureSendMovWithoutPrint);
                        notStampato.setPositiveButton(R.string.confirm, view -> {
                            dbHandler.updateStampatoComandaByRiferimento(risto.getId());
                            aggiornaListViewMovimenti(true);
                        });
                        notStampato.setNegativeButton(R.string.cancel, null);
                        notStampato.show();
                    } else {
                        MessageController.generateMessage(TavoloActivity.this, DialogType.INFO, R.string.movSelectAlredySended);
                    }
                    break;
                // The turn only goes down while it is above 1, so this action never takes a row
                // below turn 1.
                case TURNO_L:
                    nTurno = risto.getnTurno();
                    if (nTurno > 1) {
                        nTurno--;
                        risto.setnTurno(nTurno);
                        if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                            // Turns are renumbered before the last turn is read back, so nTurno
                            // reflects the compacted numbering.
                            dbHandler.ordinaTurni(thisTavolo);
                            nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                            updateActionItemAvanzaTurno(false);
                            aggiornaListViewMovimenti(true);
                        }
                    }
                    break;
                case TURNO_P:
                    nTurno = risto.getnTurno();
                    nTurno++;

                    // An increment that lands on 0 skips to 1. For example, a row at turn -1 moves
                    // straight to turn 1.
                    if (nTurno == 0) {
                        nTurno++;
                    }

                    risto.setnTurno(nTurno);
                    if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                        dbHandler.ordinaTurni(thisTavolo);
                        nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                        updateActionItemAvanzaTurno(false);
                        aggiornaListViewMovimenti(true);
                    }
                    break;
                case MOVE_TURNO:
                    final SpostaTurnoDialog ade = new SpostaTurnoDialog(TavoloActivity.this);
                    ade.setOnDismissListener(di -> {
                        if (ade.isComplete()) {
                            nTurno = ade.getTurnoSelected();
                            // When shifting is chosen, every sale row at or after the target turn
                            // moves up by one first, which frees the target turn. This must run
                            // before the selected row is set, because that row may itself be in
                            // the shifted range. Per-row update results are not checked.
                            if (ade.getTurnoSposta()) {
                                for (MovimentoRisto row : rowCustomAdapter.getItems()) {
                                    if (row.getnTurno() >= nTurno && row.isRowVendita()) {
                                        row.setnTurno(row.getnTurno() + 1);
                                        dbHandler.updateTurnoMovimentoRisto(row);
                                    }
                                }
                            }
                            risto.setnTurno(nTurno);
                            if (dbHandler.updateTurnoMovimentoRisto(risto)) {
                                dbHandler.ordinaTurni(thisTavolo);
                                nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                                updateActionItemAvanzaTurno(false);
                                aggiornaListViewMovimenti(true);
                            }
                        }

                        // Runs on every dismiss, including a cancelled dialog.
                        barcodeRequestFocus();
                    });
                    ade.show();
                    break;
                case VARIANT:
                    if (risto != null) {
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Aperta dialog selezione varianti.");
                        final VariantiIngredientiDialog dialog = new VariantiIngredientiDialog(TavoloActivity.this, risto, cassiere);
                        dialog.setOnDismissListener(di -> {
                            // The presentation display and the list are refreshed on any dismiss,
                            // even when no variant was changed.
                            WriteOnPresentationDisplay(risto, pc, 0.0, 0.0);
                            aggiornaListViewMovimenti(true);
                        });
                        dialog.show();
                    }
                    break;
                case COMMENT:
                    if (risto != null) {
                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Aperta dialog selezione commenti.");
                        final CommentiDialog commentiDialog = new CommentiDialog(TavoloActivity.this, risto);
                        commentiDialog.setOnDismissListener(di -> aggiornaListViewMovimenti(true));
                        commentiDialog.show();
                    }
                    break;
                case QTY_L:
                    // Both quantity actions share one method and differ only in the flag.
                    updateQtyByOne(risto, true);
                    break;
                case QTY_P:
                    updateQtyByOne(risto, false);
                    break;
                case EDIT:
                    if (risto != null) {
                        // Rows of type "RE" cannot be edited and get an info message instead.
                        if (!risto.getTipo().equalsIgnoreCase("RE")) {
                            MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Modifica del rigo " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdotto() + " | ID - ROW : " + risto.getId());
                            // Rows of type "ME" are menus. Menu type 4 opens the mix dialog, and
                            // any other type opens the guided composition dialog.
                            if (risto.getTipo().equalsIgnoreCase("ME")) {
                                final Prodotto productById = dbHandler.getProductById(risto.getIdProdotto(), getContryID(), getIdListino());
                                if (productById != null) {

                                    if (productById.getMenu().getTipoMenu() == 4) {
                                        final MenuMixDialog mmd = new MenuMixDialog(TavoloActivity.this, risto, getListino(), cassiere);
                                        mmd.setOnDismissListener(di -> {
                                            if (mmd.isUpdate()) {
                                                // The list is refreshed only when the mix dialog
                                                // reports an update.
                                                aggiornaListViewMovimenti(true, true);
                                            }
                                        });
                                        mmd.show();
                                    } else {
                                        final ItemListaMenuComposizione toEdit = new ItemListaMenuComposizione(risto.getQty(), risto.getPrezzoScontato(), productById.getMenu(), risto.getnTurno());

                                        //carica gli item menù
                                        toEdit.setMenuItems(dbHandler.getMenuItemsRow(risto, getContryID(), getIdListino(), pc));
                                        // If no menu items load for the row, the error dialog is
                                        // shown and the editor does not open.
                                        if (toEdit.getMenuItems() != null) {
                                            toEdit.popolaAdapterMenu();
                                            final MenuComposizioneGuidataDialog dialog = new MenuComposizioneGuidataDialog(TavoloActivity.this, productById, cassiere, toEdit, pc, listinoSelected, true);

                                            dialog.setOnDismissListener(di -> {
                                                if (dialog.hasChanges()) {
                                                    updateTotalImport();

                                                    // The row quantity follows the dialog only when it
                                                    // differs, and it is set before the row is saved.
                                                    if (risto.getQty() != dialog.getItemListaMenuComposizione().getQty()) {
                                                        risto.updateQty(dialog.getItemListaMenuComposizione().getQty());
                                                    }

                                                    dbHandler.updateMovimentoRistoById(risto, false);
                                                    // The turn is written after the row update, taken
                                                    // from the edited composition, before the menu's
                                                    // item rows are rebuilt.
                                                    risto.setnTurno(toEdit.checkTurno());
                                                    dbHandler.updateTurnoMovimentoRisto(risto, false);
                                                    aggiornaRigheMenu(dialog.getItemListaMenuComposizione(), productById, pc, risto);
                                                }
                                            });
                                            dialog.show();
                                        } else
                                            showErrorDialogAndBarcodeFocus();
                                    }
                                } else
                                    showErrorDialogAndBarcodeFocus();
                            } else {
                                final EditRowDialog dialog = new EditRowDialog(TavoloActivity.this, cassiere, listinoSelected, risto);
                                dialog.setOnDismissListener(di -> {
                                    if (dialog.getNewSelectedVenbanRow() != null) {
                                        // A quantity edit is applied only when the dialog returns
                                        // a new row. The barcode regains focus in both cases.
                                        editQtyMov((MovimentoRisto) dialog.getNewSelectedVenbanRow(), dialog.getQtyEdited());
                                    }
                                    barcodeRequestFocus();
                                });
                                dialog.show();
                            }
                        } else
                            MessageController.generateMessage(TavoloActivity.this, DialogType.INFO, R.string.warning, R.string.cantEditReso, view -> barcodeRequestFocus());
                    }
                    break;
                case DELETE:
                    checkDeleteMov(risto);
                    break;
                case CONTO:
                    MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "Trasferimento conto.");
                    final TransfRowDialog trd = new TransfRowDialog(TavoloActivity.this, thisTavolo.getConto().getId(), risto, cassiere);
                    trd.setOnDismissListener(di -> {
                        // After a row moves to another bill, the table takes the bill chosen in
                        // the dialog. Cloud orders, receipt availability, the current bill, the
                        // status bar and the totals are then reloaded in that order.
                        thisTavolo.setConto(trd.getContoSelected());
                        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
                        checkScontrinoEnabled();
                        retryLastBillOrCreateNew();
                        setBottomStatusbar();
                        new TotalWorker(TavoloActivity.this, true, false, false).execute();
                    });
                    trd.show();
                    break;
                case DISCOUNT:
                    try {
                        // Empty digits, or digits containing "X", count as a wrong function for a
                        // discount.
                        if (risto != null && !getDigits().isEmpty() && !getDigits().contains("X")) {
                            // Rows with a negative total cannot be discounted.
                            if (risto.getTotale() >= 0) {
                                double discnt = Utils.zeroIfNullOrEmpty(getDigits());
                                // The typed percentage is rounded to two decimals, half up. For
                                // example, "12.345" becomes 12.35.
                                discnt = Precision.round(discnt, 2, BigDecimal.ROUND_HALF_UP);
                                // A discount above 100 gets the ma_str2 message. A row priced at 0
                                // gets its own message, because there is no price to reduce.
                                if (discnt <= 100 && risto.getPrezzo() != 0) {
                                    // Example: price 10.00 with 15 off gives a discounted price of
                                    // 8.50. With quantity 3 the total is 25.50, rounded to two
                                    // decimals.
                                    risto.setPrezzoScontato(risto.getPrezzo() - (risto.getPrezzo() * discnt / 100));
                                    risto.setTotale(Precision.round(risto.getQty() * risto.getPrezzoScontato(), 2, BigDecimal.ROUND_HALF_UP));
                                    risto.setSconto(discnt);
                                    if (dbHandler.updateMovimentoRistoById(risto)) {
                                        //se è un menu va passato lo sconto ai singoli item
                                        if (risto.getTipo().equalsIgnoreCase("ME"))
                                            dbHandler.addScontoMenu(risto);
                                        WriteOnPresentationDisplay(pc, 0.0, 0.0);
                                        MainLogger.getInstance(TavoloActivity.this).writeLog(cassiere, thisTavolo, "APPLICATO SCONTO % " + discnt + " SUL PRODOTTO " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdottoEcr());
                                        aggiornaListViewMovimenti(true);
                                        manageDisplayNewRow(risto);
                                    } else {
                                        // On a failed save the typed digits are cleared, so the
                                        // value is not applied again by mistake.
                                        resetDigits();
                                        showErrorDialogAndBarcodeFocus();
                                    }
                                } else if (risto.getPrezzo() != 0)
                                    MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.ma_str2, view -> barcodeRequestFocus());
                                else
                                    MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.cantUseScontoVendt0, view -> barcodeRequestFocus());
                            } else
                                MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, R.string.warning, R.string.ma_str34, view -> barcodeRequestFocus());
                        } else
                            showDialogWrongFunction();

                    } catch (Exception ex) {
                        // Any exception in the discount path is reported and does not escape the
                        // listener.
                        catchExceptionAndShow("DISCOUNT FUNCTION", ex);
                    }
                    break;
                case CUT:
                    // Cut only records the current list position as the copy source. Nothing
                    // changes until paste.
                    rowCustomAdapter.setSelectedToCopy(rowCustomAdapter.getListViewPosition());
                    break;
                case PASTE:
                    // A copy position of 0 or higher means a row was cut. Paste moves that row
                    // into the selected row's turn and copies nothing else.
                    if (rowCustomAdapter != null && rowCustomAdapter.getSelectedCopy() >= 0) {
                        final MovimentoRisto copied = rowCustomAdapter.getItemCopied();
                        final int turno = risto.getnTurno();
                        // When the turns already match, nothing is saved or refreshed.
                        if (copied.getnTurno() != turno) {
                            copied.setnTurno(turno);
                            if (dbHandler.updateTurnoMovimentoRisto(copied)) {
                                dbHandler.ordinaTurni(thisTavolo);
                                nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
                                updateActionItemAvanzaTurno(false);
                                aggiornaListViewMovimenti(true);
                            }
                        }
                    } else {
                        MessageController.generateMessage(TavoloActivity.this, DialogType.ERROR, getString(R.string.selectedProduct), view -> barcodeRequestFocus());
                    }
                    break;
                default:
                    MessageController.generateMessage(TavoloActivity.this, true, R.string.functionNotAvailable);
                    break;
            }
        }
    };
    /**
     * Callback used after loading categories. On success it refocuses the barcode and refreshes
     * the advance-turn action. On error it shows the error dialog.
     */
    private final ICommunication compleCategoriLoader = new ICommunication() {
        @Override
        public void SuccessCommunication() {
            barcodeRequestFocus();
            updateActionItemAvanzaTurno(false);
        }

        @Override
        public void ErrorCommunication(int result) {
            showErrorDialogAndBarcodeFocus();
        }
    };
}
