package it.brasabex.mobipos.activities;

import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.movristo.RowRistoCustomAdapter;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.banco.PaymentsDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.evalue.CloseOperation;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cards.fidelity.FidelitySaleObject;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityCategoryItem;
import it.brasabex.mobipos.models.cards.fidelity.ProfiloFidelityItem;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.util.ArrayList;

/**
 * Table screen: it closes a table's conto and applies fidelity points, gifts and discounts as
 * extra restaurant rows.
 */
public class TavoloActivity extends BancoAbstractActivity {
    private Tavolo thisTavolo;
    private Sala thisSala;

    private int nTurno;
    private int inConto;
    private RowRistoCustomAdapter rowCustomAdapter;
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;

    /**
     * Products stay locked while the payments dialog is open. The dismiss listener unlocks them.
     */
    private void openSubTotal() {
        lockProdotti = true;
        // A dialog that is still loading is not recreated. The user only gets a loading toast.
        if (paymentsDialog != null && PaymentsDialog.isLoaded()) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "SUBTOTALE CARICAMENTO DIALOG IN CORSO");
            Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG).show();
        } else {
            paymentsDialog = PaymentsDialog.instance(this);
            paymentsDialog.setOnDismissListener(dialog -> {
                if (paymentsDialog.getResto() > 0) {
                    if (pc.getDrawerConfiguration() != null) {
                        // The change popup is shown only when a cash drawer is configured and no
                        // change popup is already visible.
                        if (customPopupWaitingResto == null || !customPopupWaitingResto.isShowing()) {
                            customPopupWaitingResto = new CustomPopupWindow(this, R.string.restOut, R.string.removeRest, 10000);
                            customPopupWaitingResto.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 5, 50);
                        }
                    }
                    // The display shows the change even when no drawer is configured.
                    digits.setText(getResources().getString(R.string.resto) + " " + Utils.decimalFormat(paymentsDialog.getResto()));
                }

                unLockProduct();

                // The total is recomputed after every dismiss, passing the dialog's reload flag.
                new TotalWorker(this, false, false, paymentsDialog.isReLoad()).execute();

                // On reload the last-operation write is skipped. Otherwise it runs 500 ms later on
                // the main thread.
                if (!paymentsDialog.isReLoad()) {
                    Handler handler1 = new Handler();
                    handler1.postDelayed(this::WriteLastOperationOnClose, 500);
                }
            });
            paymentsDialog.show(getSupportFragmentManager());
        }
    }

    @Override
    public void updatePuntiFidelity(double totale) {
        if (currentFidelitySaleObject.getFidelity().getAcceptLoyalty() != 0) {
            // When metodoApplicato is 1, points are earned per product category instead of on the
            // whole total.
            if (currentFidelitySaleObject.getProfiloFidelity().getMetodoApplicato() != 1) {
                // Points go per whole spending step, because the cast truncates before
                // multiplying. For example, a total of 47.80 with spendiEuro 10 and prendiPunti 2
                // gives (int) 4.78 = 4 steps, so 8 points.
                currentFidelitySaleObject.setPuntiGuadagnati((((int) (totale / (currentFidelitySaleObject.getProfiloFidelity().getSpendiEuro()))) * (currentFidelitySaleObject.getProfiloFidelity().getPrendiPunti())));
            } else {
                currentFidelitySaleObject.setPuntiGuadagnati(0);

                ArrayList<MovimentoRisto> items = rowCustomAdapter.getItems();

                // If the adapter holds no rows, the snapshot taken in checkFidelityCard is used,
                // so points can still be computed.
                if (items.isEmpty())
                    items = copyOfMovimentiRisto.toValueList();

                for (ProfiloFidelityCategoryItem profiloFidelityCategoryItem : currentFidelitySaleObject.getProfiloFidelity().getProfiloFidelityCategoryItems()) {
                    for (MovimentoRisto movimento : items) {
                        // Rows of type "PR" count only when the profile has applicaPromo set.
                        if (currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo() || (!currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo() && !movimento.getTipo().equalsIgnoreCase("PR"))) {
                            // This product lookup hits the database once per row for every
                            // category item.
                            Prodotto prodotto = dbHandler.getProductById(movimento.getIdProdotto(), getContryID(), movimento.getIdListino());

                            // Each row is truncated on its own. For example, a 7.50 row with
                            // spendiEuro 5 and prendiPunti 1 earns 1 point, so the per-category
                            // sum can differ from the whole-total method. A row whose product is
                            // not found earns nothing. A product matching several category items
                            // earns once for each.
                            if (prodotto != null && profiloFidelityCategoryItem.getIdCategoriaMerceologica() == prodotto.getIdCategoriaMerceologica())
                                currentFidelitySaleObject.setPuntiGuadagnati(currentFidelitySaleObject.getPuntiGuadagniati() + ((int) (movimento.getTotale() / profiloFidelityCategoryItem.getSpendiEuro()) * profiloFidelityCategoryItem.getPrendiPunti()));
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void checkFidelityCard(CloseOperation closeOperation, boolean forceReturn) {
        boolean haveFidelity = rowCustomAdapter.haveFidelity();
        // inConto is 1 only for SUBTOTAL and DIVCONTO and 0 for every other close operation. It is
        // also passed to every discount row created below.
        inConto = (closeOperation.ordinal() == CloseOperation.SUBTOTAL.ordinal() || closeOperation.ordinal() == CloseOperation.DIVCONTO.ordinal()) ? 1 : 0;
        // The rows are snapshotted before they are flagged as in conto. updatePuntiFidelity falls
        // back to this snapshot when the adapter list is empty.
        copyOfMovimentiRisto = dbHandler.getMovimentBy(thisTavolo);

        if (inConto == 1)
            dbHandler.updateMovimentiRistoInConto(thisTavolo, true);

        // Fidelity is applied only when there is a card, the rows have fidelity, and the order is
        // not a DELIVERY_MOBIPOS or KIOSK cloud order.
        if (currentFidelitySaleObject != null && haveFidelity && (cloudOrdini == null || (cloudOrdini.getOrdineTipo() != TipoOrdineCloud.DELIVERY_MOBIPOS && cloudOrdini.getOrdineTipo() != TipoOrdineCloud.KIOSK))) {
            double totale = dbHandler.getTotaleMovimentiRistoForCalcPunti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), currentFidelitySaleObject.getProfiloFidelity().getApplicaPromo());
            double totaleEscluso;
            // The returns total has its sign flipped here before it is added to the totals in
            // every threshold check below.
            double totaleResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;

            totaleEscluso = FidelitySaleObject.calcolaTotaleConCategorieEscluse(currentFidelitySaleObject.getProfiloFidelity().getId(), totale, rowCustomAdapter.getItems(), dbHandler, pv);

            switch (currentFidelitySaleObject.getProfiloFidelity().getTipo()) {
                case ACCUMULO_PUNTI_PREMI:
                case ACCUMULO_PUNTI_PERCENTUALE:
                case ACCUMULO_PUNTI_VALORE:
                    updatePuntiFidelity(totale);

                    // Points earned on this sale are added to the card balance only if the profile
                    // allows redeeming them in the current sale.
                    currentFidelitySaleObject.setPuntiDisponibili(currentFidelitySaleObject.getFidelity().getPuntiDisponibli() + (currentFidelitySaleObject.getProfiloFidelity().isVenditaCorrenteRiscattoPunti() ? currentFidelitySaleObject.getPuntiGuadagniati() : 0));

                    // When no reward item is found, or the balance is below the item's points, the
                    // flow simply continues to checkPrintValoriNutrizionali.
                    ProfiloFidelityItem profiloFidelityItem = dbHandler.getProfiloFidelityItemByPuntiGuadagnati(currentFidelitySaleObject.getPuntiDisponibili(), currentFidelitySaleObject.getProfiloFidelity(), currentFidelitySaleObject.getProfiloFidelity().getTipo(), totaleEscluso, getIdListino());

                    if (profiloFidelityItem != null) {
                        if (currentFidelitySaleObject.getPuntiDisponibili() >= profiloFidelityItem.getPuntiAssegnati()) {
                            String messaggio = FidelitySaleObject.createMessageWinnerDialog(this, currentFidelitySaleObject, profiloFidelityItem);

                            ConfirmDialog confirmDialog = new ConfirmDialog(this);

                            confirmDialog.setTitle(R.string.complimenti);

                            switch (currentFidelitySaleObject.getProfiloFidelity().getTipo()) {
                                case ACCUMULO_PUNTI_VALORE:
                                    // The value discount is offered only if it fits within the
                                    // discountable total (excluded categories removed) plus
                                    // returns. Otherwise no points are used and the flow
                                    // continues.
                                    if (profiloFidelityItem.getSconto() <= (totaleEscluso + totaleResi)) {
                                        // puntiUsati is set before the dialog opens. The negative
                                        // button and the warning callbacks reset it to 0.
                                        currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                        confirmDialog.setSubtitle(messaggio);
                                        confirmDialog.setPositiveButton(R.string.yesUsePunti, v -> {
                                            // A card with sales not yet synchronized cannot spend
                                            // points. The flow stops here, with points reset and
                                            // products unlocked, and checkPrintValoriNutrizionali
                                            // is not called.
                                            if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                                MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });
                                                return;
                                            }

                                            // At confirm time the discount is checked again, this
                                            // time against the full total plus returns.
                                            if (profiloFidelityItem.getSconto() <= (totale + totaleResi)) {
                                                //Creo il nuovo movimento di ristorazione
                                                MovimentoRisto movimentoRisto = createMovimento(-1,
                                                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                                        0,
                                                        0,
                                                        inConto,
                                                        "SCF",
                                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                        "",
                                                        0, 1, -profiloFidelityItem.getSconto(), -profiloFidelityItem.getSconto(), 1, 0, 0, false);

                                                //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                                if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                                    // updateRighi and the nutrition print run only if
                                                    // the row was saved. A failed save (-1) ends the
                                                    // flow here.
                                                    updateRighi(movimentoRisto, false);
                                                    checkPrintValoriNutrizionali(closeOperation);
                                                }
                                            } else {
                                                // The message depends on whether any categories were
                                                // excluded: the excluded total equals the total only
                                                // when nothing was excluded.
                                                MessageController.generateMessage(this, DialogType.WARNING, Utils.substract(totaleEscluso, totale) == 0 ? R.string.scontoOverTotal : R.string.scontoOverTotalEslusi, view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });

                                                return;
                                            }
                                        });
                                        confirmDialog.setNegativeButton(R.string.noUsePunti, view -> {
                                            currentFidelitySaleObject.setPuntiUsati(0);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        });

                                        confirmDialog.show();
                                    } else {
                                        currentFidelitySaleObject.setPuntiUsati(0);
                                        checkPrintValoriNutrizionali(closeOperation);
                                    }
                                    break;
                                case ACCUMULO_PUNTI_PREMI:
                                    confirmDialog.setSubtitle(messaggio);
                                    confirmDialog.setPositiveButton(R.string.yesAcceptGift, v -> {
                                        if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                            MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                currentFidelitySaleObject.setPuntiUsati(0);
                                                unLockProduct();
                                            });
                                            return;
                                        }

                                        // For gifts, puntiUsati is set only when the gift is
                                        // accepted, not before the dialog.
                                        currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                        //Creo il nuovo movimento di ristorazione
                                        double prezzoMerceOmaggio = profiloFidelityItem.getPremio().getPrice();
                                        double scontoMerceOmaggio = ((prezzoMerceOmaggio * 100 / 100));
                                        MovimentoRisto movimentoRisto = createMovimento(profiloFidelityItem.getPremio().getId(),
                                                profiloFidelityItem.getPremio().getIdIva(),
                                                0,
                                                0,
                                                inConto,
                                                "VE",
                                                profiloFidelityItem.getPremio().getDescrizione(),
                                                profiloFidelityItem.getPremio().getDescrizione(),
                                                "",
                                                prezzoMerceOmaggio != 0 ? 100 : 0, 1, prezzoMerceOmaggio, Utils.substract(prezzoMerceOmaggio, scontoMerceOmaggio), nTurno, 0, 0, false);

                                        //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                        if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                            updateRighi(movimentoRisto, false);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        }
                                    });
                                    // Declining the gift leaves puntiUsati untouched and continues
                                    // the close flow.
                                    confirmDialog.setNegativeButton(R.string.noAcceptGift, view -> checkPrintValoriNutrizionali(closeOperation));
                                    confirmDialog.show();
                                    break;
                                case ACCUMULO_PUNTI_PERCENTUALE:
                                    //CALCOLARE LO SCONTO IN PERCENTUALE E AFFIBIARLO AL TOTALE SCONTABILE (TOTALE MOVIMENTI - PRODOOTTI ESCLUSI)
                                    double importo = Precision.round(((profiloFidelityItem.getSconto() * (totaleEscluso + totaleResi)) / 100), 2, 4);

                                    // With a percentage of at most 100 and a positive base, this
                                    // check always passes.
                                    if (importo <= (totaleEscluso + totaleResi)) {
                                        confirmDialog.setSubtitle(messaggio);
                                        confirmDialog.setPositiveButton(R.string.yesUsePunti, v -> {
                                            if (dbHandler.fidelityHasSalesNotSynchronized(currentFidelitySaleObject.getFidelity().getId())) {
                                                MessageController.generateMessage(this, DialogType.WARNING, getResources().getString(R.string.cantUsePuntiFidelityWithSyncMov, currentFidelitySaleObject.getFidelity().getNumCard()), view -> {
                                                    currentFidelitySaleObject.setPuntiUsati(0);
                                                    unLockProduct();
                                                });
                                                return;
                                            }

                                            currentFidelitySaleObject.setPuntiUsati(profiloFidelityItem.getPuntiAssegnati());

                                            //Creo il nuovo movimento di ristorazione
                                            MovimentoRisto movimentoRisto = createMovimento(-1,
                                                    dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                                    0,
                                                    0,
                                                    inConto,
                                                    "SCF",
                                                    currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                    currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                                    "",
                                                    0, 1, -importo, -importo, 1, 0, 0, false);

                                            //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                            if (dbHandler.newMovimentoRisto(movimentoRisto) != -1) {
                                                updateRighi(movimentoRisto, false);
                                                checkPrintValoriNutrizionali(closeOperation);
                                            }
                                        });
                                        confirmDialog.setNegativeButton(R.string.noUsePunti, view -> {
                                            currentFidelitySaleObject.setPuntiUsati(0);
                                            checkPrintValoriNutrizionali(closeOperation);
                                        });


                                        confirmDialog.show();
                                    } else {
                                        currentFidelitySaleObject.setPuntiUsati(0);
                                        checkPrintValoriNutrizionali(closeOperation);
                                    }
                                    break;
                            }
                        } else {
                            checkPrintValoriNutrizionali(closeOperation);
                        }
                    } else {
                        checkPrintValoriNutrizionali(closeOperation);
                    }
                    break;
                // With forceReturn, the percentage discount is not recomputed and the close flow
                // continues.
                case SCONTO_FISSO_PERCENTUALE:
                    if (!forceReturn)
                        calculateScontoPercFidelity(totale, totaleEscluso, totaleResi);
                    else
                        checkPrintValoriNutrizionali(closeOperation);
                    break;
                case SCONTO_FISSO_VALORE:
                    if (!forceReturn) {
                        // A scontoApplicato of 0 or less adds no row and calls nothing further.
                        if (currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato() > 0) {
                            double importo = Precision.round(currentFidelitySaleObject.getProfiloFidelity().getScontoApplicato(), 2, 4);

                            if ((importo) <= (totaleEscluso + totaleResi)) {
                                //Creo il nuovo movimento di ristorazione
                                MovimentoRisto movimentoRisto = createMovimento(-1L,
                                        dbHandler.getLastIdIvaFromMovimentiRisto(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), inConto),
                                        1,
                                        0,
                                        inConto,
                                        "SCF",
                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                        currentFidelitySaleObject.getProfiloFidelity().getDescrizione(),
                                        "",
                                        0,
                                        1,
                                        -importo,
                                        -importo,
                                        nTurno, 0, 0, false);

                                //Effettuo il salvataggio del nuovo movimento di ristorazione nel DB locale
                                if (dbHandler.newMovimentoRisto(movimentoRisto) != -1)
                                    updateRighi(movimentoRisto, false);
                            } else {
                                // The points used and earned are both cleared when the fixed
                                // discount exceeds the total.
                                MessageController.generateMessage(this, DialogType.WARNING, Utils.substract(totaleEscluso, totale) == 0 ? R.string.scontoOverTotal : R.string.scontoOverTotalEslusi, view -> {
                                    currentFidelitySaleObject.setPuntiUsati(0);
                                    currentFidelitySaleObject.setPuntiGuadagnati(0);

                                    unLockProduct();
                                });
                            }
                        }
                    } else
                        checkPrintValoriNutrizionali(closeOperation);
                    break;
            }
        } else if (forceReturn)
            checkPrintValoriNutrizionali(closeOperation);
    }

    @Override
    protected void calculateScontoPercFidelity() {
        // This runs only while products are unlocked, there is a positive amount not yet in conto,
        // a card is present, and the order is not a DELIVERY_MOBIPOS or KIOSK cloud order.
        if (!isLockedProducts() && getTotaleBancoNotInconto() > 0 && currentFidelitySaleObject != null && (cloudOrdini == null || (cloudOrdini.getOrdineTipo() != TipoOrdineCloud.DELIVERY_MOBIPOS && cloudOrdini.getOrdineTipo() != TipoOrdineCloud.KIOSK))) {
            if (currentFidelitySaleObject.getProfiloFidelity().getTipo().equals(PFidelityType.SCONTO_FISSO_PERCENTUALE)) {
                // Here the points total is always read with promo rows handled as applicaPromo
                // false, whatever the profile says.
                double totale = dbHandler.getTotaleMovimentiRistoForCalcPunti(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), false);
                double totaleResi = dbHandler.getTotaleReso(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto()) * -1;

                double totaleEscluso = FidelitySaleObject.calcolaTotaleConCategorieEscluse(currentFidelitySaleObject.getProfiloFidelity().getId(), totale, rowCustomAdapter.getItems(), dbHandler, pv);

                calculateScontoPercFidelity(totale, totaleEscluso, totaleResi);
            }
        }
    }
}
