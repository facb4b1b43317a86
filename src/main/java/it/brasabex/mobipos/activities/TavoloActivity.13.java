package it.brasabex.mobipos.activities;

import android.content.Context;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.dialogs.choice.OperatoriChoiceDialog;
import it.brasabex.mobipos.dialogs.products.SearchProductOnLocalDbDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.ServizioTipo;
import it.brasabex.mobipos.evalue.SorgenteTipo;
import it.brasabex.mobipos.evalue.TipoOrdineCloud;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.CloudOrdini;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PresentationDisplayRow;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.RiferimentoComanda;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.estore.mobipos.OrdineBodyEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineEstore;
import it.brasabex.mobipos.models.estore.mobipos.OrdineRowVarianteEstore;
import it.brasabex.mobipos.models.products.Barcode;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.models.vendite.VenbanRow;
import it.brasabex.mobipos.utils.TreeNode;
import it.brasabex.mobipos.workers.banco.barcodelistner.BarcodeCodiciBilanciaWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckGrattaVinciWorker;
import it.brasabex.mobipos.workers.banco.barcodelistner.CheckProductFromBarcodeAndCodart;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TavoloActivity extends BancoAbstractActivity {

    private Tavolo thisTavolo;
    private Sala thisSala;
    private TreeNode<MovimentoRisto> copyOfMovimentiRisto;
    private int nTurno;

    private void searchHandler() {
        // Two-digit shortcut codes trigger quick prints instead of a product search: "07" prints
        // the preconto, "05" a copy of the last receipt, and "06" a courtesy receipt.
        if (getDigits().equalsIgnoreCase("07")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida del preconto.");
            if (pc.getIdModelloPreconto() != 0) {
                launchStampaPreconto();
            } else {
                barcodeRequestFocus();
            }
        } else if (getDigits().equalsIgnoreCase("05")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida della copia scontrino.");
            Venban venban = dbHandler.getLastVenbanPrintable();
            // When no printable sale exists, nothing is shown for "05". The "06" branch shows a
            // message in that case.
            if (venban != null) {
                TreeNode<VenbanRow> tn = dbHandler.getVenbanRowsBy(venban.getId(), 0, false);
                // A copy is printed only if the last sale has rows and an ECR model is configured.
                if (tn != null && !tn.isEmpty()) {
                    if (pc.getIdModelloEcr() != 0) {
                        stampaRapidaScontrino(venban, 0);
                    } else {
                        barcodeRequestFocus();
                    }
                } else {
                    MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, view -> barcodeRequestFocus());
                }
            }
        } else if (getDigits().equalsIgnoreCase("06")) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "Stampa rapida dello scontrino cortesia.");
            Venban venban = dbHandler.getLastVenbanPrintable();
            if (venban != null) {
                // Without an ECR model, "06" does nothing and focus is not given back to the
                // barcode field.
                if (pc.getIdModelloEcr() != 0) {
                    stampaRapidaScontrino(venban, 1);
                }
            } else {
                MessageController.generateMessage(this, DialogType.INFO, R.string.warning, R.string.ma_str1, view -> barcodeRequestFocus());
            }
        } else if (!getDigits().contains("X") && !getDigits().isEmpty() && !getDigits().equalsIgnoreCase(getString(R.string.reso))) {
            Barcode barcode = new Barcode(getDigits());
            barcode.setTipoBarcode(MobiposController.tipoBarcode(barcode, false));
            // Codes of 22 or more characters, or of 16 or more starting with "3", go to the
            // scratch-card check. For example, an 18-digit code starting with "3" goes there,
            // while an 18-digit code starting with "5" goes to the product lookup. charAt(0)
            // cannot fail here because empty input was excluded above.
            if (barcode.getBarcode().length() < 22 && (!String.valueOf(barcode.getBarcode().charAt(0)).equalsIgnoreCase("3") || barcode.getBarcode().length() < 16)) {
                if (pc.getBarcodeCodiciBilancia() == 1 && barcode.getTipoBarcode() == Barcode.TipoBarcode.CashCarry) {
                    new BarcodeCodiciBilanciaWorker(this, barcode).execute();
                } else {
                    new CheckProductFromBarcodeAndCodart(this, barcode.getBarcode()).execute();
                }
            } else {
                new CheckGrattaVinciWorker(this, barcode.getBarcode()).execute();
            }
        } else {
            final SearchProductOnLocalDbDialog dialog = new SearchProductOnLocalDbDialog(this, cassiere, listinoSelected);
            dialog.setOnDismissListener(dialogInterface -> {
                if (dialog.getProdottoSelezionato() != null) {
                    doOneClick(dialog.getProdottoSelezionato());
                }
                if (dialog.isEditAProduct()) {
                    // The products are reloaded only when a product was edited from the dialog, so
                    // the list reflects the change.
                    new ProductsLoaderWorker(this, currentRaggruppamento).execute();
                }
            });
            dialog.show();
        }
        // The digits are cleared on every path, including after a quick print or when nothing was
        // done.
        resetDigits();
    }


    /**
     * @return false in caso di errore
     */
    private boolean ereaseMovimentiAndReloadData(Context context, Venban venban) {
        // The bill is marked as not printed before the rows are erased. If erasing fails, the sale
        // header and its rows are deleted and false is returned, so no half-cleared bill remains.
        dbHandler.updateContoStampato(venban.getNConto(), false);
        if (!dbHandler.ereaseMovimentiRistoFromTavoloAndSala(thisTavolo.getId(), thisSala.getId(), thisTavolo.getnConto(), true)) {
            dbHandler.deleteVenbanRowsByIdVenban(venban.getId());
            dbHandler.deleteVenbanById(venban, "TavoloActivity", cassiere);
            MessageController.generateMessage(context, DialogType.ERROR, R.string.warning, R.string.generic_error, view -> barcodeRequestFocus());
            return false;
        }
        // On success the cached row copy is dropped. The table reference and turn are re-read from
        // the database before the rows are redrawn.
        copyOfMovimentiRisto = null;
        thisTavolo.setRiferimentoComanda(MobiposController.checkUniqIDTavolo(context, thisTavolo, thisTavolo.getnConto()));
        nTurno = dbHandler.getMaxTurnoByTavoloAndSalaAndNConto(thisTavolo);
        reloadRows();
        setBottomStatusbar();
        return true;
    }

    @Override
    public void WriteOnPresentationDisplay(PresentationDisplayRow pdr, PuntoCassa puntoCassa, double change, double totPagato) {
        // Mode 2 writes a single line and needs a row. Mode 0 redraws the full table list. Any
        // other mode writes nothing.
        if (presentationDisplay != null && puntoCassa.getPresentationDisplay()) {
            if (puntoCassa.getPresentationDisplayMode() == 2 && pdr != null) {
                presentationDisplay.WriteLinePresentationDisplay(pdr, null, totPagato, change);
            } else if (puntoCassa.getPresentationDisplayMode() == 0) {
                presentationDisplay.WriteListViewPresentationDisplay(thisTavolo, thisSala);
            }
        }
    }

    @Override
    public void completeTrasferisciOrdineEstore(OrdineEstore ordine, String s) {
        MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA DELL'ORDINE DELIVERY #" + ordine.getId());
        cloudOrdini = new CloudOrdini(ordine.getId(), TipoOrdineCloud.DELIVERY_MOBIPOS, thisTavolo.getId(), thisTavolo.getnConto(),
                ordine.getPuntiUsati(), ordine.getDataConsegna() + " " + ordine.getOraConsegna(), ordine.getCognome() + " " + ordine.getNome(),
                ordine.getNote(), ordine.getTipoPagamento(), ordine.getId(), 0, 1, ordine.getTipoConsegna());
        // The order's printed flag is copied onto the product and variant rows created below.
        int isPrinted = ordine.isPrintedComanda();
        dbHandler.updateOrdiniCloud(cloudOrdini);
        checkScontrinoEnabled();
        thisTavolo.setRiferimentoComanda(dbHandler.updateRiferimentoTavolo(new RiferimentoComanda("", SorgenteTipo.DELIVERY_MOBIPOS, ServizioTipo.MANGIAQUI, cloudOrdini.getNominativoOrdine()), thisTavolo.getId(), thisTavolo.getIdSala(), thisTavolo.getnConto()));
        // last header row written (menu or product); menu rows hang under it
        MovimentoRisto mr = null;
        for (OrdineBodyEstore obe : ordine.getProdotti()) {
            long prodId = obe.getIdProdotto();
            // The associated product replaces the ordered one only when it is set (non-zero) and
            // differs from it.
            if (obe.getIdProdotto() != obe.getIdProdottoAssociato() && obe.getIdProdottoAssociato() != 0)
                prodId = obe.getIdProdottoAssociato();
            Prodotto prodotto = dbHandler.getProductById(prodId, getContryID(), obe.getIdListino());
            if (prodotto != null) {
                if (prodotto.isMenu() && (prodotto.getMenu().getTipoMenu() == 1 || prodotto.getMenu().getTipoMenu() == 0)) {
                    MainLogger.getInstance(this).writeLog(cassiere, "TRASFERIMENTO IN VENDITA DEL MENU " + prodId + " " + obe.getDescrizioneProdotto());
                    // The menu header is written with printed flag 0, while its variants carry the
                    // order's printed flag. Menu type 0 stores section -1, and type 1 keeps the
                    // row's section.
                    mr = createMovimento(prodId, prodotto.getIdIva(), obe.getIdListino(), 0, 0L, 0, "ME", obe.getDescrizioneProdotto(),
                            prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(),
                            obe.getTotale(), nTurno, 0.0, prodotto.getMenu().getTipoMenu() == 0 ? -1L : obe.getIdSezioneMenu(), false);
                    // Variants are written only when the header insert did not return -1. A failed
                    // insert skips them silently.
                    if (dbHandler.newMovimentoRisto(mr) != -1 && !obe.getVarianti().isEmpty()) {
                        for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                            MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, mr.getId(), 0,
                                    orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                    orve.getPrezzo(), orve.getTotale(), nTurno, 0.0, 0L, false);
                            dbHandler.newMovimentoRisto(mrv);
                        }
                    }
                } else {
                    MainLogger.getInstance(this).writeLog("TRASFERIMENTO IN VENDITA DEL PRODOTTO " + prodId + " - " + obe.getDescrizioneProdotto());
                    if (obe.getIdSezioneMenu() == 0 && obe.getIdMenu() == 0L) {
                        mr = createMovimento(prodId, prodotto.getIdIva(), obe.getIdListino(), isPrinted, 0L, 0, "P", obe.getDescrizioneProdotto(),
                                prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(), obe.getTotale(),
                                nTurno, 0.0, obe.getIdSezioneMenu(), false);
                        if (dbHandler.newMovimentoRisto(mr) != -1 && !obe.getVarianti().isEmpty()) {
                            for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                                MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, mr.getId(), 0,
                                        orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                        orve.getPrezzo(), orve.getTotale(), mr.getnTurno(), 0.0, 0L, false);
                                dbHandler.newMovimentoRisto(mrv);
                            }
                        }
                    } else {
                        // Menu items with a section or menu id are hung under mr, the last header
                        // row written. The order must therefore list a menu row before its items,
                        // or mr is null or points at the wrong parent. The variants below take the
                        // VAT id of that parent row.
                        MovimentoRisto rigastessomenu = createMovimento(prodId, prodotto.getIdIva(), prodotto.getIdlistino(), isPrinted, mr.getId(), 0, "MR",
                                obe.getDescrizioneProdotto(), prodotto.getDescrizioneScontrino(), "", 0.0, obe.getQty(), obe.getPrezzoSingolo(), obe.getPrezzoSingolo(),
                                obe.getTotale(), nTurno, 0.0, obe.getIdSezioneMenu(), false);
                        if (dbHandler.newMovimentoRisto(rigastessomenu) != -1 && !obe.getVarianti().isEmpty()) {
                            for (OrdineRowVarianteEstore orve : obe.getVarianti()) {
                                MovimentoRisto mrv = createMovimento(orve.getIdVariante(), mr.getIdIva(), obe.getIdListino(), isPrinted, rigastessomenu.getId(),
                                        0, orve.getTipoMov(), orve.getDescrizioneMov(), orve.getDescrizioneMov(), "", 0.0, obe.getQty(), orve.getPrezzo(),
                                        orve.getPrezzo(), orve.getTotale(), nTurno, 0.0, 0L, false);
                                dbHandler.newMovimentoRisto(mrv);
                            }
                        }
                    }
                }
            } else {
                MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA - PRODOTTO NON TROVATO " + prodId + " - " + obe.getDescrizioneProdotto());
            }
        }
        setBottomStatusbar();
        if (ordine.getScontoFidelity() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO FIDELITY EURO " + ordine.getScontoFidelity());
            // Discounts are stored as negative quantity-one rows. The fidelity row uses s as its
            // description and is always flagged as not printed.
            addRowServizioFromOrdine(s, 1.0, -ordine.getScontoFidelity(), -ordine.getScontoFidelity(), "SCF", 0);
        }
        // A coupon row needs both a non-zero amount and a non-empty code.
        if (ordine.getImportoScontoCoupon() != 0.0 && !StringUtils.isEmpty(ordine.getCodiceCoupon())) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO COUPON " + ordine.getCodiceCoupon() + " DI EURO " + ordine.getImportoScontoCoupon());
            addRowServizioFromOrdine(ordine.getCodiceCoupon(), 1.0, -ordine.getImportoScontoCoupon(), -ordine.getImportoScontoCoupon(), "SC", ordine.isPrintedComanda());
        }
        // A service discount needs both its amount and its percentage to be non-zero. The
        // percentage is shown in the row description.
        if (ordine.getImportoScontoServizio() != 0.0 && ordine.getScontoPercentualeServizio() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SCONTO " + ordine.getScontoPercentualeServizio() + " % DI EURO " + ordine.getImportoScontoServizio());
            addRowServizioFromOrdine(getString(R.string.scoService).toUpperCase() + " " + ordine.getScontoPercentualeServizio() + " %", 1.0, -ordine.getImportoScontoServizio(), -ordine.getImportoScontoServizio(), "SC", ordine.isPrintedComanda());
        }
        if (ordine.getImportoConsegna() != 0.0) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo, "TRASFERIMENTO IN VENDITA SPESE DI CONSEGNA " + ordine.getImportoConsegna());
            // The delivery fee is the only positive service row and is stored as a product ("P").
            addRowServizioFromOrdine(getString(R.string.delivery).toUpperCase(), 1.0, ordine.getImportoConsegna(), ordine.getImportoConsegna(), "P", ordine.isPrintedComanda());
        }
        // The status bar was refreshed before the service rows were added, and only the row list
        // is reloaded here.
        reloadRows();
    }



    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent event) {
        try {
            JSONObject obj = new JSONObject(event.getMessage());
            // Only action 5 is handled here, and every other action goes to the parent class.
            if (obj.getInt("Action") == 5) {
                aggiornaListViewMovimenti(true);
                setBottomStatusbar();
                retryLastBillOrCreateNew();
                removeGiftCardInVendita();
                if (pv.getGestioneOperatori()) {
                    int idCassiere = obj.has("cassiere") ? obj.getInt("cassiere") : 0;
                    // The operator dialog opens only for the cashier named in the event (id above
                    // 0). It also requires preconto function 2 and table and room ids both 0, and
                    // it is never stacked on an open dialog.
                    if (idCassiere > 0 && idCassiere == cassiere.getId()) {
                        if ((operatoriChoiceDialog == null || !operatoriChoiceDialog.isShowing())
                                && pc.getFunzionePreconto() == 2 && thisTavolo.getId() == 0 && thisTavolo.getIdSala() == 0) {
                            operatoriChoiceDialog = new OperatoriChoiceDialog(this, gestioneOperatoriClickHandler);
                            operatoriChoiceDialog.show();
                        }
                    }
                }
            } else {
                super.onEvent(event);
            }
        } catch (Exception e) {
            MainLogger.getInstance(this).writeLog(cassiere, thisTavolo,
                    "EVENT " + e.getMessage() + " | " + Arrays.toString(e.getStackTrace()));
        }
    }
}
