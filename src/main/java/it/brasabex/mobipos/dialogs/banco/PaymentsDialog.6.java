package it.brasabex.mobipos.dialogs.banco;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.DematerializzazioneBPDialog;
import it.brasabex.mobipos.dialogs.EditCopertiDialog;
import it.brasabex.mobipos.dialogs.EditRowDialog;
import it.brasabex.mobipos.dialogs.RaggruppaVenditaVoceGenericaDialog;
import it.brasabex.mobipos.dialogs.SearchDialogCustomers;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.FilterMovTavolo;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.MovimentoRisto;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.model.ModelPrinter;
import it.brasabex.mobipos.models.model.ModelloBP;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.users.TastoFunzione;
import it.brasabex.mobipos.models.vendite.VenditaVoceGenerica;
import it.brasabex.mobipos.printers.axon.SF20Printer;
import it.brasabex.mobipos.workers.epayments.argentea.CheckDisponibilitaBuoniWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;

public class PaymentsDialog extends FragmentCustomDialog {

    private Context mContext;
    private DBHandler dbHandler;
    private double thisTotale;
    private Cassiere cassiere;
    private ModelPrinter modelloEcr;
    private ActivationObject ao;
    private PuntoCassa pc;
    private IPayment iPayment;
    private Cliente clienteDaAssociare = null;
    private VenditaVoceGenerica venditaVoceGenerica = null;
    private PaymentButton btCredito;
    private PayFunctionButton btScontrinoParlante;
    private PayFunctionButton btLotteria;
    private PayFunctionButton btAssociaCliente;
    private PayFunctionButton btFattura;
    private PayFunctionButton btDemBuoni;
    private PayFunctionButton btDispBuoni;
    private PayFunctionButton btContoRomana;
    private PayFunctionButton btVoceGenerica;
    private PayFunctionButton btScontoEuro;
    private PayFunctionButton btScontoPerc;
    private PayFunctionButton btNote;
    private PayFunctionButton btServizio;
    private PayFunctionButton btMance;
    private PayFunctionButton btScontrinoDigitale;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private LinearLayout llFunctionPayment;
    private TextView pt2;
    private TextView totalOnFly;

    /**
     * Rebuilds the payment function bar. Every button is created even when it is not added to the
     * layout, so the shared click handler can always read btLotteria, btScontrinoParlante and the
     * others without meeting null.
     */
    private void loadFunctionPayment() {

        // Cleared first so that calling this again does not duplicate buttons.
        llFunctionPayment.removeAllViews();

        View.OnClickListener onClickPayFunction = v -> {

            PayFunctionButton button = (PayFunctionButton) v;

            switch (button.getFunctionPayment()) {
                case SCONTRINO_PARLANTE:
                    // The fiscal code and the lottery code are handled as alternatives. A stored
                    // fiscal code can only be cleared from here. If a lottery code is present, the
                    // fiscal code reading opens only after the cashier confirms.
                    if (!btScontrinoParlante.isValueEmpty()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_04);
                        confirmDialog.setSubtitle(R.string.deleteCFforRSpeak);
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> btScontrinoParlante.setValue(null));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    } else if (!btLotteria.isValueEmpty()) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.warning);
                        confirmDialog.setSubtitle(R.string.removeLotteriaForCf);
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> letturaCodiceFiscale());
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    } else {
                        letturaCodiceFiscale();
                    }
                    break;
                case SCDIGITALE: {
                    // Prefilled with the fidelity card e-mail, or empty when no card is linked.
                    letturaEmailScontrinoDigitale(iPayment.getFidelity() != null ? iPayment.getFidelity().getEmail() : "");
                    break;
                }
                case CODICE_LOTTERIA: {
                    if (btLotteria.isValueEmpty()) {
                        // A lottery code is accepted only when the current total is at least 1.0.
                        // Below that only a message is shown.
                        if (getCurrentTotale() >= 1.0) {
                            if (!btScontrinoParlante.isValueEmpty()) {
                                ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                                confirmDialog.setTitle(R.string.warning);
                                confirmDialog.setSubtitle(mContext.getString(R.string.removeCfForLotteria));
                                confirmDialog.setPositiveButton(R.string.yesDelete, vv -> letturaCodiceLotteria());
                                confirmDialog.setNegativeButton(R.string.cancel, null);
                                confirmDialog.show();
                            } else {
                                letturaCodiceLotteria();
                            }
                        } else {
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWith1More);
                        }
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_07);
                        confirmDialog.setSubtitle(getResources().getString(R.string.deleteLotteria, btLotteria.getValue()));
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> btLotteria.setValue(null));
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    }
                    break;
                }
                case ASSOCIA_CLIENTE:
                    // The button text and clienteDaAssociare are set and cleared together. If
                    // either holds a customer, the click offers removal instead of a new search.
                    if (btAssociaCliente.isValueEmpty() && clienteDaAssociare == null) {
                        SearchDialogCustomers searchDialogCustomers = SearchDialogCustomers.instance(iPayment.getClienteByConto(), cassiere, R.string.associateCustomerSearch, true, false);
                        searchDialogCustomers.setOnDismissListener(dialog -> {
                            // Closing the search without choosing a customer leaves the current
                            // association unchanged.
                            if (searchDialogCustomers.getCliente() != null) {
                                clienteDaAssociare = searchDialogCustomers.getCliente();
                                btAssociaCliente.setValue(searchDialogCustomers.getCliente().getDescrizione());
                            }
                        });
                        searchDialogCustomers.show(getChildFragmentManager());
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setTitle(R.string.pym_05);
                        confirmDialog.setSubtitle(mContext.getString(R.string.deleteCustomer, btAssociaCliente.getValue()));
                        confirmDialog.setPositiveButton(R.string.yesDelete, vv -> {
                            btAssociaCliente.setValue(null);

                            clienteDaAssociare = null;
                        });
                        confirmDialog.setNegativeButton(R.string.cancel, null);
                        confirmDialog.show();
                    }
                    break;
                case DEMA_BUONI: {
                    DematerializzazioneBPDialog dialog = new DematerializzazioneBPDialog(
                            mContext,
                            cassiere,
                            Utils.zeroIfNullOrEmpty(pt2.getText().toString())
                    );
                    dialog.setOnDismissListener(dialog1 -> {
                        // Payment sub-forms are reset on every dismiss, even when no tickets were
                        // read. The worker only runs when tickets were returned.
                        sottoFormePagamento = new SparseArray<>();
                        if (!dialog.getPaymentsTicket().isEmpty()) {
                            checkPaymentTicketWorker(dialog.getPaymentsTicket());
                        }
                    });
                    dialog.show();
                    break;
                }
                case DISP_BUONI:
                    new CheckDisponibilitaBuoniWorker(mContext).execute();
                    break;
                case FATTURA: {
                    // An invoice is refused when a lottery code is set, when the sale has a return
                    // (reso) or when it has withdrawals (prelievi). Only the lottery case also
                    // resets the payments entered so far.
                    if (btLotteria.isValueEmpty()) {
                        if (!iPayment.haveReso()) {
                            if (!iPayment.havePrelievi()) {
                                Contatore contatoreFattura = dbHandler.getContatoreFattura(pc.getSerieFatturaDiretta());
                                // No counter for the direct invoice series, or a counter whose
                                // year text matches the current year ignoring case, prints
                                // straight away. Any other year asks for confirmation first.
                                if (contatoreFattura == null || contatoreFattura.getDataContatoreFattura().equalsIgnoreCase(String.valueOf(DateController.currentYear()))) {
                                    printInvoice();
                                } else {
                                    ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                                    confirmDialog.setTitle(R.string.warning);
                                    confirmDialog.setSubtitle(R.string.fiscalyearChanged);
                                    confirmDialog.setPositiveButton(R.string.yesnext, vv -> printInvoice());
                                    confirmDialog.setNegativeButton(R.string.cancel, null);
                                    confirmDialog.show();
                                }
                            } else {
                                MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantFatturaWithPrelievi);
                            }
                        } else {
                            MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.cantFatturaWithReso);
                        }
                    } else {
                        resetPagamenti();
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.lotteriaOnlyWithElettronic);
                    }
                    break;
                }
                case SCONTO_PERCENTUALE: {
                    // The typed value is read first. The entry field and the sum buttons are then
                    // cleared whatever the outcome, including a zero or refused discount.
                    double sconto = getTotaleOnDigit();

                    totalOnFly.setText("");
                    resetSumButton();
                    // Percentage turned into an amount on thisTotale, rounded to 2 decimals. For
                    // example, 10 on 45.00 gives 4.50. Any percentage whose amount exceeds
                    // thisTotale is refused, while exactly 100 is allowed.
                    double res = Precision.round(thisTotale * sconto / 100, 2, 4);
                    if (sconto == 0) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertImporto);
                    } else if (res <= thisTotale) {
                        addScontoAlTotale(res, mContext.getString(R.string.scontoPercTotal, Utils.decimalFormat(sconto)));
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertScontoMinore);
                    }
                    break;
                }
                case SCONTO_EURO: {
                    double result = getTotaleOnDigit();

                    totalOnFly.setText("");
                    resetSumButton();
                    // The euro discount is checked against the shown total in pt2, not thisTotale.
                    // An empty pt2 counts as 0, so any non-zero discount is then refused.
                    double bkpTotale = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
                    if (result == 0.0) {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertImporto);
                    } else if (result <= bkpTotale) {
                        addScontoAlTotale(result, getResources().getString(R.string.scontoEurTotal));
                    } else {
                        MessageController.generateMessage(mContext, DialogType.WARNING, R.string.insertScontoMinore);
                    }
                    break;
                }
                case NOTE:
                    createNoteWork();
                    break;
                case MANCE:
                    addMance();
                    break;
                case CONTO_ROMANA: {

                    EditCopertiDialog dialog = new EditCopertiDialog(mContext, Integer.parseInt(btContoRomana.getValue()));
                    // After the dialog closes, the split is recalculated with the chosen quantity
                    // and the current total.
                    dialog.setOnDismissListener(dialog1 -> btContoRomana.setCoperti(dialog.getQta(), getThisTotale()));
                    dialog.show();
                    break;
                }
                case SERVIZIO: {
                    // In the split-bill dialog the service cannot be edited from here.
                    if (!(iPayment instanceof ContoDialogRomana)) {
                        MovimentoRisto movimentoRisto = iPayment.getServizio(FilterMovTavolo.INCONTO);
                        if (movimentoRisto != null) {
                            // Base total without the current service row, so the new service
                            // replaces the old one instead of adding to it. For example, a total
                            // of 55.00 with 5.00 of service gives a base of 50.00, and editing the
                            // service to 8.00 makes the total 58.00.
                            double bkpThisTotale = thisTotale - movimentoRisto.getTotale();
                            EditRowDialog dialog = new EditRowDialog(mContext, cassiere, dbHandler.getListinoById(iPayment.getIdListino()), movimentoRisto);
                            dialog.setOnDismissListener(dialog1 -> {
                                // Only a row with a database id above 0 is written back. A row not
                                // yet stored changes in memory only.
                                if (movimentoRisto.getId() > 0) {
                                    dbHandler.updateMovimentoRistoById(movimentoRisto);
                                }
                                updateTotale(bkpThisTotale + movimentoRisto.getTotale());
                                // A service edited down to zero clears the button and removes the
                                // movement from the payment.
                                if (movimentoRisto.getTotale() > 0) {
                                    btServizio.setValue(Utils.decimalFormat(movimentoRisto.getTotale()));
                                } else {
                                    btServizio.setValue("");
                                    iPayment.removeMovimento(movimentoRisto);
                                }
                            });
                            dialog.show();
                        } else {
                            // With no service row in the bill, a new one is added instead of
                            // edited.
                            addServizio();
                        }
                    } else {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.operationImpossible);
                    }
                    break;
                }
                case VENDITA_GENERICA:
                    // A generic-item grouping cannot be combined with credit when the till uses
                    // XML 7.0. Any grouping already chosen is dropped.
                    if (btCredito.getMoney() > 0 && pc.isXml70()) {
                        MessageController.generateMessage(mContext, DialogType.INFO, R.string.warning, R.string.noCompleteWithCredito);
                        venditaVoceGenerica = null;
                    } else {
                        // Works as a toggle. The first click opens the chooser, and a second click
                        // drops the current grouping without asking.
                        if (venditaVoceGenerica == null) {
                            RaggruppaVenditaVoceGenericaDialog dialog = new RaggruppaVenditaVoceGenericaDialog(mContext);

                            dialog.setOnDismissListener(dialog1 -> {
                                // The dialog result is stored whether or not it is null.
                                // Dismissing without a choice therefore deselects and deactivates
                                // the button.
                                if ((venditaVoceGenerica = dialog.getVenditaVoceGenerica()) != null) {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "Selezionata vendita raggruppata in dicitura generica " + venditaVoceGenerica.getVoceGenerica() + " con aliquota " + venditaVoceGenerica.getAliquotaIva().getDescrizione() + " - " + venditaVoceGenerica.getAliquotaIva().getAliquota());
                                    btVoceGenerica.setActivated(true);
                                } else {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "Deselezionata vendita raggruppata in dicitura generica");
                                    btVoceGenerica.setActivated(false);
                                }
                            });

                            dialog.show();
                        } else {
                            MainLogger.getInstance(mContext).writeLog(cassiere, "Deselezionata vendita raggruppata in dicitura generica " + venditaVoceGenerica.getVoceGenerica() + " con aliquota " + venditaVoceGenerica.getAliquotaIva().getDescrizione() + " - " + venditaVoceGenerica.getAliquotaIva().getAliquota());
                            venditaVoceGenerica = null;
                            btVoceGenerica.setActivated(false);
                        }
                    }
                    break;
            }

        };

        btScontrinoDigitale = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCDIGITALE, pc);
        // Shown only when both the cashier and the till allow digital receipts.
        if (cassiere.isScontrinoDigitale() && pc.isScontrinoDigitale()) {
            llFunctionPayment.addView(btScontrinoDigitale);
            // Hidden until the printer confirms it supports digital receipts
            btScontrinoDigitale.setVisibility(View.GONE);
            // The printer capability check runs off the UI thread. Visibility is changed only
            // through llFunctionPayment.post, so views are touched on the main thread.
            new Thread(() -> {
                SF20Printer printer = new SF20Printer(mContext, modelloEcr);
                if (printer.candDoScontrinoDigitale()) {
                    llFunctionPayment.post(() -> btScontrinoDigitale.setVisibility(View.VISIBLE));
                }
            }).start();
        }

        btScontrinoParlante = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTRINO_PARLANTE, pc);
        if (cassiere.getScontrinoParlante()) {
            llFunctionPayment.addView(btScontrinoParlante);
        }

        btLotteria = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.CODICE_LOTTERIA, pc);
        // The lottery code needs an ECR model on the till as well as both lottery flags.
        if (pc.getIdModelloEcr() != 0 && pc.isLotteriaScontrini() && cassiere.getLotteriaScontrini()) {
            llFunctionPayment.addView(btLotteria);
        }

        btAssociaCliente = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.ASSOCIA_CLIENTE, pc);
        if (cassiere.getAssociaCliente()) {
            llFunctionPayment.addView(btAssociaCliente);
        }

        btFattura = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.FATTURA, pc);
        if (cassiere.getStampaFattura()) {
            llFunctionPayment.addView(btFattura);
        }

        btDemBuoni = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.DEMA_BUONI, pc);
        // Ticket dematerialisation needs an electronic meal voucher configuration, the activated
        // module, cashier permission and one of the two supported voucher models.
        if (pc.getArgenteaAmoneyBPE() != null && ao.isModuloBuoniPastoElettronici() && cassiere.getDematerializzazioneBuoni() &&
                (
                        pc.getArgenteaAmoneyBPE().getModelloBP().equals(ModelloBP.BUONO_CHIARO) ||
                                pc.getArgenteaAmoneyBPE().getModelloBP().equals(ModelloBP.VERIFONE)
                )
        ) {
            llFunctionPayment.addView(btDemBuoni);
        }

        btDispBuoni = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.DISP_BUONI, pc);
        if (pc.getRaggruppaVenditaVoceGenerica() && cassiere.getRaggruppaVenditaVoceGenerica()) {
            llFunctionPayment.addView(btDispBuoni);
        }

        btContoRomana = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.CONTO_ROMANA, pc);
        // The split-bill dialog itself keeps this button out of the layout but starts it at 1
        // share of the total.
        if (iPayment instanceof ContoDialogRomana) {
            btContoRomana.setCoperti(1, getThisTotale());
        } else if (ao.isModuloRistorazione() && pc.getContoRomana()) {
            llFunctionPayment.addView(btContoRomana);
            // At least 1 share, even when the table reports 0 covers.
            btContoRomana.setCoperti(Math.max(iPayment.getCoperti(true), 1), getThisTotale());
        }

        btVoceGenerica = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.VENDITA_GENERICA, pc);
        if (pc.getRaggruppaVenditaVoceGenerica() && cassiere.getRaggruppaVenditaVoceGenerica()) {
            llFunctionPayment.addView(btVoceGenerica);
        }

        btScontoEuro = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTO_EURO, pc);
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SCONTO_EURO_TOTALE, cassiere.getId())) {
            llFunctionPayment.addView(btScontoEuro);
        }

        btScontoPerc = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SCONTO_PERCENTUALE, pc);
        if (dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SCONTO_PERC_TOTALE, cassiere.getId())) {
            llFunctionPayment.addView(btScontoPerc);
        }

        btNote = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.NOTE, pc);
        // Notes are always available.
        llFunctionPayment.addView(btNote);

        btMance = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.MANCE, pc);
        // Tips appear only with the restaurant module and at least one tip defined.
        if (ao.isModuloRistorazione() && !dbHandler.getMance().isEmpty()) {
            llFunctionPayment.addView(btMance);
        }

        btServizio = new PayFunctionButton(mContext, PayFunctionButton.FunctionPayment.SERVIZIO, pc);
        if (ao.isModuloRistorazione() && dbHandler.checkCassiereHaveTasto(TastoFunzione.Operazione.SERVIZIO_PERC, cassiere.getId())) {
            llFunctionPayment.addView(btServizio);

            // Shows the existing service amount, if the bill already has one.
            MovimentoRisto movimentoRisto = iPayment.getServizio(FilterMovTavolo.INCONTO);
            if (movimentoRisto != null) {
                btServizio.setValue(Utils.decimalFormat(movimentoRisto.getTotale()));
            }
        }

        // Listeners are set on every button, including those not added to the layout.
        btScontrinoParlante.setOnClickListener(onClickPayFunction);
        btLotteria.setOnClickListener(onClickPayFunction);
        btAssociaCliente.setOnClickListener(onClickPayFunction);
        btFattura.setOnClickListener(onClickPayFunction);
        btDemBuoni.setOnClickListener(onClickPayFunction);
        btDispBuoni.setOnClickListener(onClickPayFunction);
        btVoceGenerica.setOnClickListener(onClickPayFunction);
        btNote.setOnClickListener(onClickPayFunction);
        btScontoPerc.setOnClickListener(onClickPayFunction);
        btScontoEuro.setOnClickListener(onClickPayFunction);
        btContoRomana.setOnClickListener(onClickPayFunction);
        btServizio.setOnClickListener(onClickPayFunction);
        btMance.setOnClickListener(onClickPayFunction);
        btScontrinoDigitale.setOnClickListener(onClickPayFunction);
    }
}
