package it.brasabex.mobipos.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MenuDigitaleController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.choice.TipoServizioDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.OPComandaType;
import it.brasabex.mobipos.evalue.RichiestaOpType;
import it.brasabex.mobipos.evalue.RowFunction;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.loggers.EreasedRowLogger;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ContatoreTicket;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.estore.menudigitale.OrdineMenuDigitale;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.quickaction3d.QuickAction;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;

public class TavoloActivity extends BancoAbstractActivity {

    private Button copertoButton;
    private ImageButton discount;
    /**
     * Current turn, changed by long press and recomputed after a deletion.
     */
    private int nTurno;
    private ImageButton printComanda;
    private RowRistoCustomAdapter rowCustomAdapter;
    private ImageButton search;
    private Sala thisSala;
    private Tavolo thisTavolo;
    /**
     * 0 means no ticket number was read.
     */
    private long numeroTicket = 0L;

    /**
     * Closing a row popup returns focus to the barcode field.
     */
    private final QuickAction.OnDismissListener quickActionOnDismiss = this::barcodeRequestFocus;

    @Override
    protected void checkArrotondamentoEAsporto(boolean checkErrorCode, double tableTotal, boolean arrotondatoFiscalement) {
        // Rounding applies only without an error code, with a rounding type set and a positive
        // total.
        if (!checkErrorCode && (pc.getTipoArrotondamento() > 0 && tableTotal > 0))
            applicaArrotondamento(tableTotal, arrotondatoFiscalement, true, false);
    }

    @Override
    protected void TrasferisciOrdineInVendita(OrdineMenuDigitale o) {
        MovimentoRisto m = MenuDigitaleController.ordineMenuDigitaleToMovimentiRisto(this, o, cassiere, dbHandler, thisTavolo, currentFidelitySaleObject, pv, thisSala, nTurno, getTaraByTaraObj(), pc);
        // Reloaded even when conversion returned null, so the cached cloud order tracks the table.
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        if (m != null) {
            checkScontrinoEnabled();
            WriteOnPresentationDisplay(m, pc, 0D, 0D);
        }
        // The table's reference is replaced by the order's, as a dine-in table source, and the
        // stored result is kept on thisTavolo.
        RiferimentoComanda updated = dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.TAVOLO, ServizioTipo.MANGIAQUI, o.getRiferimento()), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
        thisTavolo.setRiferimentoComanda(updated);
        aggiornaListViewMovimenti(true);
        setBottomStatusbar();
    }

    @Override
    public void setContentView() {
        super.setContentView();
        // Only one button pair exists per layout. The second branch must match this one or a
        // listener lands on a null field.
        if (ao.isModuloRistorazione()) {
            printComanda = findViewById(R.id.printComanda);
            copertoButton = findViewById(R.id.coperto);
        } else {
            discount = findViewById(R.id.discount);
            search = findViewById(R.id.search);
        }
        dividiConto = findViewById(R.id.dividiConto);
        dividiConto2 = findViewById(R.id.dividiConto2);

        if (ao.isModuloRistorazione()) {
            printComanda.setOnClickListener(this);
            copertoButton.setOnClickListener(this);
        } else {
            discount.setOnClickListener(this);
            search.setOnClickListener(this);
        }
        btMult.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void listViewClickHandler(View v) {
        MovimentoRisto momentRow;
        if (!rowCustomAdapter.isEmpty() && (momentRow = rowCustomAdapter.getMovimentoSelect()) != null) {
            WriteOnPresentationDisplay(momentRow, pc, 0D, 0D);
            // Dismiss the previous popup so only one is ever shown.
            if (quickAction != null)
                quickAction.dismiss();

            quickAction = RowFunction.createQuickActionBy(this, rowCustomAdapter, momentRow, cassiere, ao.isModuloRistorazione());
            quickAction.setOnActionItemClickListener(quickActionClickListener);
            quickAction.setOnDismissListener(quickActionOnDismiss);
            quickAction.show(v);

            // "ME" rows skip the customer-display row update.
            if (!momentRow.getTipo().equalsIgnoreCase("ME"))
                manageDisplayNewRow(momentRow);
        }
    }

    public boolean listViewLongClickHandler(View v) {
        if (!rowCustomAdapter.isEmpty()) {
            // Row views carry their adapter position as an Integer tag.
            Integer position = (Integer) v.getTag();
            MovimentoRisto m = rowCustomAdapter.getItem(position);
            if (m != null) {
                // Typed digits that are not change or return amounts become a new unit price.
                // Otherwise a long press switches the current turn to the row's turn.
                if (!getDigits().isEmpty() && !getDigits().contains(getString(R.string.resto)) && !getDigits().contains(getString(R.string.reso))) {
                    if (cassiere.getAllowPriceKeyboard() && (m.getTipo().equalsIgnoreCase("ME") || m.getTipo().equalsIgnoreCase("PR") || m.getTipo().equalsIgnoreCase("P") || m.getTipo().equalsIgnoreCase("VE") || m.getTipo().equalsIgnoreCase("O") || m.getTipo().equalsIgnoreCase("SRV"))) {
                        m.setPrezzo(getTotaleByDigits());
                        m.setPrezzoScontato(m.getPrezzo());
                        m.setSconto(0D);
                        // A manual price clears the discount. For example, 0.333 × 3 = 0.999,
                        // stored as 1.00.
                        m.setTotale(Precision.round(m.getPrezzo() * m.getQty(), 2, BigDecimal.ROUND_HALF_UP));
                        // A "PR" row becomes "P" once its price is typed in.
                        if (m.getTipo().equalsIgnoreCase("PR"))
                            m.setTipo("P");
                        if (dbHandler.updateMovimentoRistoById(m)) {
                            WriteOnPresentationDisplay(m, pc, 0D, 0D);
                            aggiornaListViewMovimenti(true);
                        }
                    }
                } else if (m.getnTurno() != nTurno) {
                    nTurno = m.getnTurno();
                    MessageController.generateMessage(this, true, getString(R.string.turnoUpdate, nTurno));
                    updateTotalImport();
                }
            }
        }
        // Always false, so the long press is not consumed.
        return false;
    }

    private void copertoHandler() {
        try {
            MovimentoRisto movimentoRisto;
            double qty = 1;
            double prezzoUnitario = thisSala.getCoperto();
            boolean newMov = false;
            // Digits hold either "qty X price" or just the price
            if (!getDigits().isEmpty()) {
                // "3X2.50" gives qty 3 at 2.50. "3X", or "3X" followed by only the decimal
                // separator, keeps the room's cover price.
                if (getDigits().contains("X")) {
                    String[] values = getDigits().split("X");
                    qty = Utils.zeroIfNullOrEmpty(values[0]);
                    if (values.length > 1 && !values[1].isEmpty() && !values[1].trim().equalsIgnoreCase(DigitUtils.getDecimalSeparator()))
                        prezzoUnitario = Utils.zeroIfNullOrEmpty(values[1]);
                    else
                        prezzoUnitario = thisSala.getCoperto();
                } else {
                    // Without "X" the digits are only a unit price, rounded half-up to
                    // getDecimali() places, and the quantity stays 1.
                    prezzoUnitario = Precision.round(Utils.zeroIfNullOrEmpty(getDigits()), getDecimali(), BigDecimal.ROUND_HALF_UP);
                }
            }
            movimentoRisto = createMovimento(0, pc.getIdIvaCoperto(), 1, 0, 0, "O", getString(R.string.coperto).toUpperCase(), getString(R.string.coperto).toUpperCase(), "", 0D, qty, prezzoUnitario, prezzoUnitario, 1, 0D, 0, false);
            // A positive id names an existing row the cover groups into, so its quantity grows
            // instead of a new row being inserted.
            long idMov = dbHandler.checkNewMovimentoRistoRaggruppa(movimentoRisto);
            long result = idMov;
            if (idMov > 0) {
                movimentoRisto = rowCustomAdapter.findItem(i -> i.getId() == idMov, true);
                if (movimentoRisto == null || !movimentoRisto.updateQty(movimentoRisto.getQty() + qty) || !dbHandler.updateMovimentoRistoById(movimentoRisto, true)) {
                    showErrorDialogAndBarcodeFocus();
                    newMov = true;
                }
            } else {
                result = dbHandler.newMovimentoRisto(movimentoRisto);
                newMov = true;
            }
            // -1 is the insert failure value from newMovimentoRisto.
            if (result != -1) {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "INSERITO COPERTO " + movimentoRisto.getTotale());
                aggiornaListViewMovimenti(true, newMov);
                WriteOnPresentationDisplay(movimentoRisto, pc, 0D, 0D);
            } else
                showErrorDialogAndBarcodeFocus();
            barcodeRequestFocus();
        } catch (Exception e) {
            catchExceptionAndShow("COPERTO FUNCTION", e);
        }
    }

    enum OperationType {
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
         * SUBTOTAL, DIVCONTO and CARTE map directly, and every other close operation maps to
         * CONTANTI.
         */
        static OperationType getByCloseOperation(CloseOperation c) {
            OperationType t;
            switch (c) {
                case SUBTOTAL:
                    t = SUBTOTALE;
                    break;
                case DIVCONTO:
                    t = DIVCONTO;
                    break;
                case CARTE:
                    t = CARTE;
                    break;
                default:
                    t = CONTANTI;
                    break;
            }
            return t;
        }
    }

    private void printComandaHandler(OperationType operationType) {
        // numeroTicket stays 0 when ticket numbering is off or no counter exists, and
        // incrementaNumeroTicket then does nothing.
        if (pc.getStampaNumeroTicket()) {
            ContatoreTicket n = dbHandler.getNumeroTicket();
            if (n != null)
                numeroTicket = n.getCounter();
        }
        //Check info aggiuntiva
        if (pc.getInfoComandaAggiuntiva() && thisSala.getId() == 0 && thisTavolo.getId() == 0) {
            boolean toW = dbHandler.checkMovimentiRistoToTrasmit(thisTavolo);
            if (toW || dbHandler.checkMovimentiRistoToTrasmitAtKitchen(thisTavolo)) {
                openTipoServizioDialog(operationType);
                return;
            }
        }
        launchComanda(operationType);
    }

    private void openTipoServizioDialog(OperationType operationType) {
        String name = "";
        // The order name is preferred, then the table description for a real table, else empty.
        if (cloudOrdini != null && cloudOrdini.getIdOrdine() > 0)
            name = cloudOrdini.getNominativoOrdine();
        else if (thisTavolo.getId() != 0)
            name = thisTavolo.getDescrizione();
        TipoServizioDialog dialog = new TipoServizioDialog(this, thisTavolo, name);
        // A null reference on dismiss means the service choice was abandoned, so no order is
        // launched.
        dialog.setOnDismissListener(dialog1 -> {
            if (dialog.getRiferimentoComanda() != null) {
                RiferimentoComanda updated = dbHandler.updateRiferimentoTavolo(dialog.getRiferimentoComanda(), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto());
                thisTavolo.setRiferimentoComanda(updated);
                launchComanda(operationType);
            } else
                new TotalWorker(this, false, false, true).execute();
        });
        dialog.show();
    }

    @Override
    public void caricaNumeroConto() {
        if (pv != null) {
            // The operator panel is hidden unless operators are managed and both room and table
            // are 0.
            if (!pv.getGestioneOperatori() || thisTavolo.getId() != 0 || thisTavolo.getIdSala() != 0)
                linearLayoutGestioneOperatori.setVisibility(View.GONE);
            if (thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0)
                thisTavolo.setConto(getContoFromConf());
        }
        //Caricare l'ordine se già presente
        cloudOrdini = dbHandler.getCloudOrdini(thisTavolo.getId(), thisTavolo.getnConto());
        checkScontrinoEnabled();
    }

    private void checkDeleteMov(MovimentoRisto m) {
        if (cassiere.getDeleteRigo()) {
            boolean stampato = dbHandler.checkMovimentoRistoIsStampato(m);
            long containsCoupon = dbHandler.containsCouponRisto(m.getIdTavolo(), m.getIdSala(), m.getnConto());
            boolean containsDiscount = dbHandler.containsRowScontoRisto(m.getIdTavolo(), m.getIdSala(), m.getnConto(), m.getId());
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(R.string.warning);
            // containsCoupon is -1 when the account has no coupon. Coupon and discount warnings
            // are appended to the question.
            dialog.setSubtitle(getString(R.string.sureDeleteRow, m.getDescrizioneProdotto()) + (containsCoupon != -1 ? getString(R.string.sureDeleteRowCoupon) : "") + (containsDiscount ? getString(R.string.sureDeleteRowDiscount) : ""));
            dialog.setPositiveButton(R.string.yesDelete, view -> launchEliminaMovimento(m, false));
            // Printed, transmittable rows get a third choice that deletes and prints.
            if (stampato && !m.isRowCantTransmitt()) {
                dialog.setNegativeButton(R.string.yesDeletePrint, view -> launchEliminaMovimento(m, true), R.drawable.accent_button_selector);
                dialog.setCancelButton(R.string.cancel, view -> rowCustomAdapter.notifyDataSetChanged());
            } else
                dialog.setNegativeButton(R.string.cancel, view -> rowCustomAdapter.notifyDataSetChanged());
            dialog.show();
        } else
            MessageController.generateMessage(this, DialogType.WARNING, R.string.warning, R.string.deleteRowNotAllowed, view -> barcodeRequestFocus());
    }

    private void deleteMovimento(MovimentoRisto risto) {
        // A composed-menu row ("MR", section -1, not yet printed, option enabled, turn other than
        // 1) leaves a zero-quantity "C" comment "without …" in the same turn and reference. The
        // row is deleted below even if the comment insert fails.
        if (risto.getTipo().equalsIgnoreCase("MR") && risto.getIdSezioneMenu() == -1 && !risto.getStampato() && pc.isTrasformaEliminaRigoCommento() && risto.getnTurno() != 1) {
            MovimentoRisto commento = createMovimento(risto.getIdProdotto(), risto.getIdIva(), 0, risto.getRiferimento(), 0, "C", getString(R.string.whitoutRow, risto.getDescrizioneProdotto()), getString(R.string.whitoutRow, risto.getDescrizioneProdotto()), "", 0D, 0D, 0D, 0D, risto.getnTurno(), 0D, 0, false);
            long newRow = dbHandler.newMovimentoRisto(commento);
            if (newRow != -1) {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Eliminato prodotto dal menu a esplosione composizione " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdotto() + " e trasformato in commento SENZA " + risto.getDescrizioneProdotto());
                WriteOnPresentationDisplay(commento, pc, 0D, 0D);
                aggiornaListViewMovimenti(true);
            } else
                showErrorDialogAndBarcodeFocus();
        }
        if (dbHandler.deleteMovimentoRistoById(risto, "TavoloActivity", cassiere)) {
            dbHandler.deleteScontiRisto(risto);
            dbHandler.ordinaTurni(thisTavolo);
            String codice = "";
            if (risto.getIdProdotto() != 0) {
                Prodotto prodotto = dbHandler.getProductById(risto.getIdProdotto(), getContryID(), risto.getIdListino());
                if (prodotto != null)
                    codice = prodotto.getCodice();
            }
            EreasedRowLogger.getInstance(this).writeLog("/" + cassiere.getId() + " - " + cassiere.getNominativo() + "/" + risto.getTipo() + "/" + codice + " - " + risto.getDescrizioneProdotto() + "/" + risto.getQty() + "/" + risto.getPrezzo() + "/" + risto.getSconto() + "/" + risto.getPrezzoScontato() + "/" + risto.getTotale());
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ELIMINATO PRODOTTO " + risto.getIdProdotto() + " - " + risto.getDescrizioneProdottoEcr());
            aggiornaListViewMovimenti(true);
            // Read the last turn only after ordinaTurni has renumbered the turns, so nTurno
            // matches the stored rows.
            nTurno = dbHandler.getLastTurnoByTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto());
            WriteOnPresentationDisplay(pc, 0D, 0D);
            if (!rowCustomAdapter.isEmpty()) {
                manageDisplayNewRow(rowCustomAdapter.getLast());
            } else
                manageDisplayOpen();
            // Any deletion drops the cached cloud order record for this account.
            if (cloudOrdini != null) {
                dbHandler.deleteOrdiniCloud(cloudOrdini);
                cloudOrdini = null;
            }
            // Gift card and prepaid rows also remove the gift card from the sale.
            if (risto.getTipo().equalsIgnoreCase("GC") || risto.getTipo().equalsIgnoreCase("PC")) {
                removeGiftCardInVendita();
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "ELIMINA RIGA DI VENDITA GIFT - PREPAGATA");
            }
            MessageController.generateMessage(this, true, DialogType.SUCCESS, OPComandaType.CANCELMOV.getSuccessMessage(this), view -> barcodeRequestFocus());
        } else {
            showErrorDialogAndBarcodeFocus();
        }
    }

    private void incrementaNumeroTicket() {
        if (numeroTicket != 0)
            dbHandler.incrementNumeroTicket();
    }

    /**
     * The step is the product's multiple quantity and the minimum sale is 0 when the product is
     * missing. For example, multiple 2 and minimum 5 on a qty-6 row: decreasing would give 4, so
     * it is refused.
     */
    private void updateQtyByOne(MovimentoRisto movimentoRisto, boolean less) {
        Prodotto p = dbHandler.getProductById(movimentoRisto.getIdProdotto(), pv.getCountryId(), getIdListino());
        int qtyMulti = p == null ? 1 : p.getQtaMulty();
        int minVendita = p == null ? 0 : p.getQtaMinVendita();
        if (less) {
            // Decreasing a non-"RE" row to the step or below asks to delete the row instead. For
            // example, qty 2 with multiple 2 opens the delete dialog.
            if (movimentoRisto.getQty() <= qtyMulti && !movimentoRisto.getTipo().equalsIgnoreCase("RE")) {
                checkDeleteMov(movimentoRisto);
                return;
            }
            if (!movimentoRisto.getTipo().equalsIgnoreCase("RE") && minVendita > 0 && minVendita > movimentoRisto.getQty() - qtyMulti) {
                MessageController.generateMessage(this, DialogType.WARNING, getString(R.string.insertQtaMinProdotto, minVendita), view -> rowCustomAdapter.notifyDataSetChanged());
                return;
            }
        }
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Incrementata " + (less ? " -" : " +") + qtyMulti + " qta del prodotto " + movimentoRisto.getIdProdotto() + " - " + movimentoRisto.getDescrizioneProdottoEcr());
        // The row quantity is already changed here, before editQtyMov receives the signed step.
        movimentoRisto.updateQty(movimentoRisto.getQty() + (less ? -qtyMulti : qtyMulti));
        editQtyMov(movimentoRisto, less ? -qtyMulti : qtyMulti);
    }

    private void editQtyMov(MovimentoRisto movimentoRisto, double qta) {
        boolean less = qta < 0, stampato = dbHandler.checkMovimentoRistoIsStampato(movimentoRisto),
                chiedereConferma = less && cassiere.getOpAnnullaComanda().equals(RichiestaOpType.A_RICHIESTA);
        // Allowed for increases, for "RE" rows, or when the current quantity still covers qta.
        // Anything else is refused and the rows are reloaded.
        if (!less || movimentoRisto.getQty() >= qta || movimentoRisto.getTipo().equalsIgnoreCase("RE")) {
            // Printed rows need confirmation for any non-zero change. Increases and SEMPRE
            // decreases confirm with printing. A_RICHIESTA and MAI decreases confirm without it.
            if (stampato && qta != 0) {
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.warning, R.string.updateQtyRow);
                dialog.setPositiveButton(R.string.yesUpdate, view -> {
                    if (less) {
                        switch (cassiere.getOpAnnullaComanda()) {
                            case SEMPRE:
                                launchEditMovimento(movimentoRisto, true, qta);
                                break;
                            case A_RICHIESTA:
                            case MAI:
                                launchEditMovimento(movimentoRisto, false, qta);
                                break;
                        }
                    } else
                        launchEditMovimento(movimentoRisto, true, qta);
                });
                // The extra "update and print" choice exists only for A_RICHIESTA decreases on
                // rows that can be transmitted.
                if (chiedereConferma && !movimentoRisto.isRowCantTransmitt()) {
                    dialog.setNegativeButton(R.string.updateAndPrint, (view -> launchEditMovimento(movimentoRisto, true, qta)), R.drawable.accent_button_selector);
                    dialog.setCancelButton(R.string.cancel, view -> reloadRows());
                } else
                    dialog.setNegativeButton(R.string.cancel, view -> reloadRows());
                dialog.show();
            } else {
                launchEditMovimento(movimentoRisto, false, qta);
            }
        } else {
            showDialogWrongFunction();
            reloadRows();
        }
        // Focus goes back to the barcode field at once, even while a confirmation dialog is still
        // open.
        barcodeRequestFocus();
    }
}
