package it.brasabex.mobipos.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;

import it.brasabex.eventbus.RefreshUIEvent;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.adapters.venbans.MovimentiVenbansAdapter;
import it.brasabex.mobipos.controllers.ActivityController;
import it.brasabex.mobipos.controllers.DisplayController;
import it.brasabex.mobipos.controllers.FileManagerController;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.PdfViewDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomOperationDialog;
import it.brasabex.mobipos.dialogs.custom.CustomPopupWindow;
import it.brasabex.mobipos.dialogs.ftpa.CreaFatturaDialog;
import it.brasabex.mobipos.display.PresentationDisplay;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemDigitalVenban;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.PuntoVendita;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.filters.FilterItemMovimentiCassa;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloEcr;
import it.brasabex.mobipos.models.model.ModelloFattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.banco.fiscal.AxonDownloadPdfScontrinoWorker;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing the till receipts (venban). From here a receipt is reprinted on the fiscal
 * printer, sent as a digital receipt, or turned into an invoice. Back navigation returns to the
 * room management or table screen it was opened from.
 */
public class MovimentiVenbanActivity extends AppCompatActivity {

    private Cassiere cassiere;
    private ArrayList<Venban> venbans;
    private MovimentiVenbansAdapter myCustomAdapter;

    private boolean dialogFiscalReprint;
    private boolean comeFromGestioneSale;
    private boolean comeFromTavolo;
    private Tavolo receivedTavolo;
    private boolean cassaSpenta;
    private boolean usaBilanciaInLocale;

    private DBHandler dbHandler;

    private ActivationObject ao;
    private PuntoCassa pc;
    private PuntoVendita pv;
    private PresentationDisplay presentationDisplay;

    private ModelPrinter printerEcr, printerFattura;
    private CreaFatturaDialog creaFatturaDialog;

    private FilterItemMovimentiCassa filterItemMovimentiCassa;
    private boolean isG100;

    private void printFiscal(int typePrinterAction) {
        // Shows an error only when a printer is set but not configured. Otherwise the print task
        // is picked from the ECR model.
        if (printerEcr != null && !printerEcr.isConfigured()) {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.noFiscalConfigured);
        } else {
            Venban venban = myCustomAdapter.getSelect();
            switch ((ModelloEcr) printerEcr.getModello()) {
                case RCHPRINTF -> new StampaRch(this, typePrinterAction, null, dialogFiscalReprint).execute();
                case TERMICA57, KOZENPRINTER, TERMICA80 ->
                        new StampaEpsonTMT70II(this, typePrinterAction, null).execute();
                case EPSONFP81 ->
                        new StampaEpsonFP81II(this, typePrinterAction, null, dialogFiscalReprint).execute();
                case AXONSF20, AXONDCRFISCAL, AXONSERVICE -> {
                    // On Axon printers, action 5 prints at once. For other actions,
                    // choseVenbanDigital returns true only when the printer is not a G100. On a
                    // G100 it shows a dialog instead, and its buttons start the print with action
                    // 6 (digital) or 4 (paper).
                    if (typePrinterAction == 5 || choseVenbanDigital(venban))
                        new StampaAxonHydraSocketProtocol(this, typePrinterAction, null, dialogFiscalReprint).execute();
                }
            }
        }
    }

    private void downloadAndOpenPDFScontrino(ItemDigitalVenban itemDigitalVenban) {
        // The same temporary file name is used on every download, so each PDF overwrites the
        // previous one.
        String filename = FileManagerController.getInstance(this).getDocumentDir() + File.separator + "scontrino_tmp.pdf";
        new AxonDownloadPdfScontrinoWorker(this, printerEcr, itemDigitalVenban, filename, true, (dialog, file) -> {
            if (dialog != null)
                dialog.dismiss();
            PdfViewDialog pdfViewDialog = new PdfViewDialog(this, printerEcr, file, itemDigitalVenban);
            pdfViewDialog.setOnDismissListener((dialogInterface) -> {
                // The digital receipt row is saved only if the dialog still holds an item when it
                // closes.
                if (pdfViewDialog.getItemDigitalVenban() != null) {
                    dbHandler.saveDigitalVenban(
                            pdfViewDialog.getItemDigitalVenban().getEmail(),
                            pdfViewDialog.getItemDigitalVenban().getIdVenban(),
                            pdfViewDialog.getItemDigitalVenban().getUniqueId()
                    );
                }
            });
            pdfViewDialog.show();
        }).execute();
    }

    private void printFattura(Venban selectedVenban) {
        // A receipt already tied to a customer needs an extra confirmation before the invoice
        // dialog opens. After that, both branches follow the same flow.
        if (selectedVenban.getIdCliente() != 0) {
            Cliente cliente = dbHandler.getClienteById(selectedVenban.getIdCliente());
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(R.string.warning);
            confirmDialog.setSubtitle(getResources().getString(R.string.scontrinoGiaAssociato, cliente.getDescrizione()));
            confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                creaFatturaDialog = CreaFatturaDialog.instance(null, cassiere, false, false);
                creaFatturaDialog.setOnDismissListener(dialogInterface -> {
                    // A null printable means the invoice dialog was closed without confirming, so
                    // nothing is saved or printed.
                    if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                        Fattura _fattura = dbHandler.getInvoiceByNumberAndDate(
                                creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(),
                                creaFatturaDialog.getItemInvoicePrintable().getDataFattura(),
                                pc.getSerieFatturaScontrino()
                        );
                        // An invoice with the same number, date and series already exists. The
                        // user must confirm before going on with the same number.
                        if (_fattura != null) {
                            ConfirmDialog confirmDialog1 = new ConfirmDialog(this);
                            confirmDialog1.setTitle(R.string.warning);
                            confirmDialog1.setSubtitle(getResources().getString(R.string.alredyExistFattura, creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieFatturaScontrino()));
                            confirmDialog1.setPositiveButton(R.string.yesnext, view1 -> {
                                checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                            });
                            confirmDialog1.setNegativeButton(R.string.cancel, null);
                            confirmDialog1.show();
                        } else
                            checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                    }
                });
                creaFatturaDialog.show(getSupportFragmentManager());
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        } else {
            creaFatturaDialog = CreaFatturaDialog.instance(null, cassiere, false, false);
            creaFatturaDialog.setOnDismissListener(dialogInterface -> {
                if (creaFatturaDialog.getItemInvoicePrintable() != null) {
                    Fattura _fattura = dbHandler.getInvoiceByNumberAndDate(
                            creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(),
                            creaFatturaDialog.getItemInvoicePrintable().getDataFattura(),
                            pc.getSerieFatturaScontrino()
                    );
                    if (_fattura != null) {
                        ConfirmDialog confirmDialog1 = new ConfirmDialog(this);
                        confirmDialog1.setTitle(R.string.warning);
                        confirmDialog1.setSubtitle(getResources().getString(R.string.alredyExistFattura, creaFatturaDialog.getItemInvoicePrintable().getNumeroFattura(), pc.getSerieFatturaScontrino()));
                        confirmDialog1.setPositiveButton(R.string.yesnext, view1 -> {
                            checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                        });
                        confirmDialog1.setNegativeButton(R.string.cancel, null);
                        confirmDialog1.show();
                    } else
                        checkSegueFattura(selectedVenban, creaFatturaDialog.getItemInvoicePrintable(), pc);
                }
            });
            creaFatturaDialog.show(getSupportFragmentManager());
        }
    }


    private void checkSegueFattura(Venban selectedVenban, ItemInvoicePrintable itemInvoicePrintable, PuntoCassa puntoCassa) {
        // With isXml70 set, a receipt not marked as segue fattura asks for confirmation before the
        // invoice is issued.
        if (!selectedVenban.isSegueFattura() && puntoCassa.isXml70()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setTitle(R.string.warning);
            confirmDialog.setSubtitle(R.string.fatturaErrorRiscosso);
            confirmDialog.setPositiveButton(R.string.yesnext, view -> {
                launchInvoice(itemInvoicePrintable);
            });
            confirmDialog.setNegativeButton(R.string.cancel, null);
            confirmDialog.show();
        } else
            launchInvoice(itemInvoicePrintable);
    }

    private void launchInvoice(ItemInvoicePrintable itemInvoicePrintable) {
        // Printing needs a configured invoice printer and at least one copy. With zero copies, no
        // configured printer, or an unlisted model, the invoice is only saved through
        // salvaFattura.
        if (printerFattura.isConfigured() && itemInvoicePrintable.getNumeroCopieFattura() > 0) {
            switch ((ModelloFattura) printerFattura.getModello()) {
                case RCHPRINTF -> new StampaRch(this, 2, itemInvoicePrintable, false).execute();
                case TERMICA80, KOZENPRINTER -> new StampaEpsonTMT70II(this, 2, itemInvoicePrintable).execute();
                case EPSONFP81 -> new StampaEpsonFP81II(this, 2, itemInvoicePrintable, false).execute();
                case AXONSF20, AXONDCRFISCAL, AXONSERVICE ->
                        new StampaAxonHydraSocketProtocol(this, 2, itemInvoicePrintable, false).execute();
                default -> salvaFattura(itemInvoicePrintable);
            }
        } else
            salvaFattura(itemInvoicePrintable);
    }

    /**
     * Returns true when there is nothing to act on: the list is empty or no row is selected.
     * Returns false after printerEcr has been set from the selected receipt.
     */
    private boolean selectVenban() {
        if (!venbans.isEmpty()) {
            boolean empty;
            Venban venban = myCustomAdapter.getSelect();
            if (venban != null) {
                setPrinterEcrByVenban(venban);
                empty = false;
            } else
                empty = true;
            return empty;
        } else
            return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // The customer-facing presentation display is closed together with the activity.
        if (presentationDisplay != null)
            presentationDisplay.dismiss();
    }

    private void setPrinterEcrByVenban(Venban selectedVenban) {
        // Receipts printed by the orders fiscal printer use the self-order config's model and IP
        // when that config exists. All other receipts use the cash point's own ECR model and IP.
        if (selectedVenban.isStampatoDaFiscaleOrdini() && pc.getScontrinoDigitaleSelfOrderConfig() != null) {
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getScontrinoDigitaleSelfOrderConfig().getIdModelloEcr()), pc.getScontrinoDigitaleSelfOrderConfig().getIp());
        } else
            printerEcr = new ModelPrinter(ModelloEcr.getModelloByID(pc.getIdModelloEcr()), pc.getIpAddress());
        if (printerEcr.isFiscalAxon()) {
            // isG100 is filled on a background thread. Until the check finishes,
            // choseVenbanDigital sees the value from the previous check, or false on the first
            // selection.
            new Thread(() -> isG100 = new SF20Printer(this, printerEcr).checkIsG100()).start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = null;
            if (comeFromGestioneSale)
                intent = new Intent(this, GestioneSaleActivity.class);
            else if (comeFromTavolo) {
                intent = new Intent(this, TavoloActivity.class);
                intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
            }
            if (intent != null) {
                intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
                ActivityController.goTo(this, intent);
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when the caller should print directly. Returns false when the paper/digital
     * dialog was shown and its buttons take over the printing.
     */
    private boolean choseVenbanDigital(Venban venban) {
        if (isG100) {
            ItemDigitalVenban itemDigitalVenban = dbHandler.haveADigitalSC(venban.getId());
            CustomOperationDialog customOperationDialog = new CustomOperationDialog(this);
            customOperationDialog.setTitle(R.string.doFiscalRecipt);
            customOperationDialog.setMessage(R.string.insertScDigitale);
            EditText editTextEmail = new EditText(this);
            editTextEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            customOperationDialog.setView(editTextEmail);
            // The email field is prefilled from a digital receipt already stored for this sale.
            if (itemDigitalVenban != null && !itemDigitalVenban.getEmail().isEmpty()) {
                editTextEmail.setText(itemDigitalVenban.getEmail());
                editTextEmail.setSelection(itemDigitalVenban.getEmail().length());
            }
            customOperationDialog.setPositiveButton(R.string.titleScDigitale, view -> {
                // The email must be non-blank after trimming and pass validateEmail. The untrimmed
                // text is what gets validated and sent.
                if (!editTextEmail.getText().toString().trim().isEmpty() && Utils.validateEmail(editTextEmail.getText().toString())) {
                    new StampaAxonHydraSocketProtocol(this, 6, null, new ItemDigitalVenban(venban.getId(), "", editTextEmail.getText().toString()), dialogFiscalReprint).execute();
                } else
                    MessageController.generateMessage(this, DialogType.WARNING, R.string.scDigitaleInvalid);
            });
            customOperationDialog.setBtSecondary(R.string.scCartaceo, view -> new StampaAxonHydraSocketProtocol(this, 4, null, dialogFiscalReprint).execute());
            customOperationDialog.show();
        } else
            return true;
        return false;
    }

    private boolean launchTallonTermica() {
        // Both the barcode tallon setting and the ECR model id must be positive before the model
        // is looked up. The result is true only for thermal models.
        if (pc.getTallonBarcodeTermica() > 0 && pc.getIdModelloEcr() > 0) {
            return ModelloEcr.getModelloByID(pc.getIdModelloEcr()).isTermic();
        } else
            return false;
    }

    private void salvaFattura(ItemInvoicePrintable itemInvoicePrintable) {
        // The invoice is built from the adapter's current selection, not from the printable. The
        // selected row must still be the receipt being invoiced.
        Venban v = myCustomAdapter.getSelect();
        // The tobacco payment total is subtracted from the receipt total, rounded half-up to 2
        // decimals. Example: totale 25.00 and tabacchi 10.50 give 14.50; a raw 15.005 becomes
        // 15.01.
        double tabacchi = dbHandler.getTotaleTabacchiPagamento(v);

        Fattura fatt = new Fattura(
                v.getNumero(),
                ao.getIdPuntoVendita(),
                ao.getIdPuntoCassa(),
                cassiere.getId(),
                itemInvoicePrintable.getNumeroFattura(),
                itemInvoicePrintable.getClienteFattura().getId(),
                pc.getSerieFatturaScontrino(),
                itemInvoicePrintable.getDataFattura(),
                0,
                v.getId(),
                Precision.round(Utils.substract(v.getTotale(), tabacchi), 2, BigDecimal.ROUND_HALF_UP),
                "",
                0,
                itemInvoicePrintable.getPagamentoFTPA().getId(),
                0,
                DateController.internTime(),
                pc.getFatturaProforma() ? 1 : 0,
                itemInvoicePrintable.isSplitPayment() ? 1 : 0,
                itemInvoicePrintable.getFtPaData(),
                itemInvoicePrintable.getNote(),
                false);
        if (dbHandler.newFattura(fatt)) {
            Contatore contatore = dbHandler.getContatoreFattura(pc.getSerieFatturaScontrino());
            // The series counter is created with the current year when it is missing or at zero.
            // Otherwise it is moved to this invoice number.
            if (contatore == null || contatore.getNumeroFattura() == 0)
                dbHandler.insertContatoreFattura(itemInvoicePrintable.getNumeroFattura(), String.valueOf(DateController.currentYear()), pc.getSerieFatturaScontrino());
            else
                dbHandler.updateContatoreFattura(itemInvoicePrintable.getNumeroFattura(), pc.getSerieFatturaScontrino());
            JSONArray ids = new JSONArray();
            ids.put(v.getId());
            // Marks just this receipt as invoiced (flag 1).
            dbHandler.setInvoicedVenbans(ids, 1);
            // The credit check runs only on the Wycash build, for non-proforma invoices, and when
            // the activation enables it. Every outcome, failure included, reloads the list after
            // the user closes the message.
            if (
                    MobiposController.isCompileForWycash() &&
                            !pc.getFatturaProforma() &&
                            ao.isCheckCreditiFat()) {
                new CheckCreditiFatturaWorker(this, ao, true, (result, message) -> {
                    MessageController.generateMessage(this, DialogType.SUCCESS, message, (view) -> {
                        new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
                    });
                }).execute();
            } else
                MessageController.generateMessage(this, DialogType.SUCCESS, R.string.fatturaSaved, (view) -> {
                    new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
                });
        } else {
            MessageController.generateMessage(this, DialogType.ERROR, R.string.warning, R.string.fatturaErrorSaved, (view) -> {
                new LoadMovimentiWorker(this, true, filterItemMovimentiCassa).execute();
            });
        }
    }

    //Gestire l'utilizzo del tasto back fisico
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // goBack starts the previous screen, and the key event still goes on to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            goBack();
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Opened from neither room management nor a table, this does nothing. The extras passed here
     * must match those read by the target screens.
     */
    private void goBack() {
        Intent intent = null;
        if (comeFromGestioneSale)
            intent = new Intent(this, GestioneSaleActivity.class);
        else if (comeFromTavolo) {
            intent = new Intent(this, TavoloActivity.class);
            intent.putExtra("SRZ_OBJ_TAVOLO", receivedTavolo);
        }
        if (intent != null) {
            intent.putExtra("SRZ_OBJ_CASSIERE", cassiere);
            intent.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
            intent.putExtra("NO_BALANCE", usaBilanciaInLocale);
            ActivityController.goTo(this, intent);
        }
    }

    private void registerOnBack() {
        // From API 33 the back gesture is routed through this callback. Older versions rely on
        // onKeyDown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityController.onPauseApp();
        // Unregistering here pairs with the register in onResume, so events are delivered only
        // while the screen is in the foreground.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // Activation, cash point and store are re-read on every resume, so configuration changed
        // elsewhere is picked up.
        ao = MobiPOSApplication.getAo(this);
        pc = MobiPOSApplication.getPc(this);
        pv = MobiPOSApplication.getPv(this);
        ActivityController.tryToRestartServices(this, pc, pv, ao);
        presentationDisplay = DisplayController.getInstance().getPresentationDisplay(this);
        if (presentationDisplay != null && !presentationDisplay.isShowing())
            presentationDisplay.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshUIEvent refreshUIEvent) {
        try {
            JSONObject jsonObject = new JSONObject(refreshUIEvent.getMessage());
            // Only Action 2 (a preconto print notice carrying Tavolo, Sala and NConto) is handled.
            // Other actions are ignored.
            if (jsonObject.getInt("Action") == 2) {
                JSONObject data = jsonObject.getJSONObject("Data");
                int idTavolo = data.getInt("Tavolo");
                int idSala = data.getInt("Sala");
                int nConto = data.getInt("NConto");

                Tavolo tavolo = dbHandler.getTavoloById(idTavolo);
                Sala sala = dbHandler.getSalaById(idSala);

                View.OnClickListener onClickListener = view -> {
                    Intent i = new Intent(this, TavoloActivity.class);
                    // A table merged into another (idUnitoDestinatario not 0) opens the
                    // destination table instead, carrying the same bill number.
                    if (tavolo.getIdUnitoDestinatario() == 0) {
                        tavolo.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", tavolo);
                    } else {
                        Tavolo tavoloFinal = dbHandler.getTavoloById(tavolo.getIdUnitoDestinatario());
                        tavoloFinal.setnConto(nConto);
                        i.putExtra("SRZ_OBJ_TAVOLO", tavoloFinal);
                    }
                    i.putExtra("SRZ_OBJ_CASSIERE", cassiere);
                    i.putExtra("CASH_REGISTER_IS_ACTIVE", cassaSpenta);
                    ActivityController.goTo(this, i);
                };
                Resources resources = getResources();
                CustomPopupWindow customPopupWindow = new CustomPopupWindow(
                        this,
                        resources.getString(R.string.printPreconto),
                        resources.getString(R.string.printPrecontoMessage, sala.getDescrizione(), tavolo.getDescrizione()),
                        pc.getAutoCloseNotifichePrecontoOrder() * 1000,
                        onClickListener);
                // The popup is anchored bottom-start, offset 5 px horizontally and 50 px
                // vertically.
                customPopupWindow.showAtLocation(getWindow().getDecorView().getRootView(), Gravity.BOTTOM | Gravity.START, 5, 50);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
