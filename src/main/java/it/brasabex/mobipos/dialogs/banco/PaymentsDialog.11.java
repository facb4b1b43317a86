package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.util.SparseArray;
import android.widget.ImageButton;
import android.widget.TextView;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.controllers.MobiposController;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.Contatore;
import it.brasabex.mobipos.models.ItemInvoicePrintable;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.Sala;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.configurazione.drawer.PagamicoConfiguration;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.mobipos.models.ftpa.Fattura;
import it.brasabex.mobipos.models.tavoli.Tavolo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.mobipos.models.vendite.Venban;
import it.brasabex.mobipos.workers.banco.CheckPrintTallonComandaWorker;
import it.brasabex.mobipos.workers.ftpa.CheckCreditiFatturaWorker;
import it.brasabex.mobipos.workers.printer.StampaFatturaDirettaWorker;
import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.HashMap;

public class PaymentsDialog extends FragmentCustomDialog {
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private DBHandler dbHandler;
    private PuntoCassa pc;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    public CassettoPaymentItem paymentItem;
    private PaymentButton btContanti;
    private PaymentButton btSelected;
    private TextView pt3;
    private TextView totalOnFly;
    private ImageButton btnPagamentiPos;
    private Context mContext;
    private double thisTotale;
    private double previewArrotondamento;
    private double restoContante;
    private double importoCassetto;
    private Cassiere cassiere;
    private ActivationObject ao;
    private IPayment iPayment;
    private CassettoPaymentStructure cassettoPaymentPaid;

    private void completeOperationFattura(Venban venban, ItemInvoicePrintable itemInvoice) {
        if (pc.getMetodoStampaComanda() || pc.isEliminaCode()) {
            boolean tavoloNull = ao.isModuloRistorazione();
            Tavolo tavolo = tavoloNull ? iPayment.getCurrentTavolo() : null;
            Sala sala = null;
            if (ao.isModuloRistorazione()) {
                if (venban.getIdSala() > 0) {
                    sala = dbHandler.getSalaById(venban.getIdSala());
                } else {
                    // Sales with no room get a placeholder room named after the counter.
                    sala = new Sala(getString(R.string.banco), 0, 0, 0, 0);
                }
            }
            // The invoice is saved only in the worker callback, whatever its result, so saving
            // always waits for the comanda check.
            new CheckPrintTallonComandaWorker(mContext, tavolo, sala, venban, cassiere, result -> {
                saveFattura(venban, itemInvoice);
            }).execute();
        } else {
            saveFattura(venban, itemInvoice);
        }
    }

    private void saveFattura(Venban venban, ItemInvoicePrintable itemInvoice) {
        double totalePagTabacchi = dbHandler.getTotaleTabacchiPagamento(venban);
        Fattura fattura = new Fattura(
                venban.getNumero(),
                ao.getIdPuntoVendita(),
                ao.getIdPuntoCassa(),
                cassiere.getId(),
                itemInvoice.getNumeroFattura(),
                itemInvoice.getClienteFattura().getId(),
                pc.getSerieFatturaDiretta(),
                itemInvoice.getDataFattura(),
                0,
                venban.getId(),
                Precision.round(Utils.substract(venban.getTotale(), totalePagTabacchi), 2, BigDecimal.ROUND_HALF_UP),
                "",
                0,
                itemInvoice.getPagamentoFTPA().getId(),
                1,
                DateController.internTime(),
                pc.getFatturaProforma() ? 1 : 0,
                itemInvoice.isSplitPayment() ? 1 : 0,
                itemInvoice.getFtPaData(),
                itemInvoice.getNote(),
                false);
        // Counter, log and sale fields change only after the invoice row is stored. On failure
        // only the error message is shown.
        if (dbHandler.newFattura(fattura)) {
            Contatore contatore = dbHandler.getContatoreFattura(pc.getSerieFatturaDiretta());
            // With no counter row, or one at number 0, a row is created for the current year.
            // Otherwise the existing row is moved to this invoice number.
            if (contatore == null || contatore.getNumeroFattura() == 0) {
                dbHandler.insertContatoreFattura(itemInvoice.getNumeroFattura(), String.valueOf(DateController.currentYear()), pc.getSerieFatturaDiretta());
            } else {
                dbHandler.updateContatoreFattura(itemInvoice.getNumeroFattura(), pc.getSerieFatturaDiretta());
            }
            MainLogger.getInstance(mContext).writeLog(cassiere, "Stampa fattura " + fattura.getNumeroFattura() + " del " + fattura.getDataFattura() + " - Cliente " + itemInvoice.getClienteFattura().getDescrizione());
            // The whole total is booked as paga1 with type 1 and marked fiscally printed before
            // completeVenban runs.
            venban.setPaga1(venban.getTotale());
            venban.setTipoPagamento(1);
            venban.setFiscaleStampato(true);
            if (MobiposController.isCompileForWycash()) {
                // The credit check runs only in Wycash builds, for non-proforma invoices when ao
                // enables it. Its message is always shown as a success.
                if (pc.getFatturaProforma() || !ao.isCheckCreditiFat()) {
                    MessageController.generateMessage(mContext, DialogType.SUCCESS, pc.getFatturaProforma() ? R.string.proformaSaved : R.string.fatturaSaved, view -> completeVenban(0, venban, "FT"));
                } else {
                    new CheckCreditiFatturaWorker(mContext, ao, true, (result, message) -> MessageController.generateMessage(mContext, DialogType.SUCCESS, message, view -> completeVenban(0, venban, "FT"))).execute();
                }
            } else {
                MessageController.generateMessage(mContext, DialogType.SUCCESS, pc.getFatturaProforma() ? R.string.proformaSaved : R.string.fatturaSaved, view -> completeVenban(0, venban, "FT"));
            }
        } else
            MessageController.generateMessage(mContext, DialogType.ERROR, R.string.warning, R.string.fatturaErrorSaved);
    }

    private void stampaFattura(ItemInvoicePrintable itemInvoice, Venban venban) {
        // Continues to the invoice save whatever the print result.
        new StampaFatturaDirettaWorker(mContext, pc, cassiere, itemInvoice, venban, (result, message) -> completeOperationFattura(venban, itemInvoice)).execute();
    }

    private void payWithCash(double value) {
        if (controllaScontrinoParlante()) {
            if (this.btContanti.isTextEmpty())
                this.btContanti.setMoney(Utils.decimalFormat(value));
            else {
                double total = value + this.btContanti.getMoney();
                this.btContanti.setMoney(total);
            }
            // Applies only with rounding type 1 and a negative preview rounding. For example, with
            // thisTotale 10.02 and pt3 reading 10.00, cash of exactly 10.00 lands here and is
            // flagged as rounding type 1.
            if (pc.getTipoArrotondamento() == 1 && this.previewArrotondamento < 0 && this.btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString()) && Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                this.totalOnFly.setText(Utils.decimalFormat(0.0));
                this.btContanti.setMoney(getCurrentTotale());
                this.btContanti.setTypeArrotondamento(1);
            }
            // Covers cash above the pt3 amount but still under thisTotale. In the same example,
            // cash of 10.01 lands here and is flagged as rounding type 2.
            if (pc.getTipoArrotondamento() == 1 && this.previewArrotondamento < 0 && this.btContanti.getMoney() >= Utils.zeroIfNullOrEmpty(pt3.getText().toString()) && this.btContanti.getMoney() < thisTotale && Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                this.totalOnFly.setText(Utils.decimalFormat(0.0));
                this.btContanti.setMoney(getCurrentTotale());
                this.btContanti.setTypeArrotondamento(2);
            }
            btSelected = btContanti;
            checkPricePagamentiMisti(null);
        }
    }

    public void setContantiPaid(boolean paid, double importo) {
        setContantiPaid(paid, this.paymentItem, importo);
    }

    public void setContantiPaid(boolean paid, CassettoPaymentItem paymentItem, double importo) {
        if (paymentItem != null) {
            // A null paymentItem does nothing.
            setContantiPaid(paid, Long.valueOf(paymentItem.getIdForma()), paymentItem.isSecondaria(), importo);
        }
    }

    public void setContantiPaid(boolean paid, Long id, boolean secondaria, double importo) {
        // Read before anything changes, so btSelected must be set first. payWithCash sets it
        // before the recalculation.
        double valInizialePg = btSelected.getMoney();
        // id 0 is the cash payment
        if (id == 0L) {
            if (paid)
                this.btContanti.successPayment();
            else this.btContanti.resetPayment();
        }
        // Change is importo minus the amount typed on the selected button. For example, 50.00
        // handed over against 42.30 gives 7.70. A zero or negative result leaves the earlier
        // restoContante in place.
        double resto = Utils.substract(importo, valInizialePg);
        if (resto > 0) {
            this.restoContante = resto;
        }
        importoCassetto = valInizialePg;
        cassettoPaymentPaid.addPayment(paid, id, secondaria, importo);
        int formaPagamento;
        // -1 means no cloud order is attached, so every button stays enabled. Otherwise only
        // buttons whose tipo matches the order's payment form are enabled.
        if (iPayment.getCloudOrdini() == null) {
            formaPagamento = -1;
        } else {
            formaPagamento = iPayment.getCloudOrdini().getFormaPagamentoMobiposByOrdine();
        }
        FormaPagamentoTwo filterFP = null;
        if (sottoFormePagamento != null) {
            // Secondary forms are scanned before primary ones because filterFP, found here, is
            // needed in the primary loop to start the matching primary button.
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> listPag = sottoFormePagamento.valueAt(i);
                // Reads by key j, not by index, so each inner array must be keyed 0..size-1. A
                // missing key gives a null button and the cast on the next line fails.
                for (int j = 0; j < listPag.size(); j++) {
                    PaymentButton btn = listPag.get(j);
                    FormaPagamentoTwo formePagamento = (FormaPagamentoTwo) btn.getTag();
                    if (formePagamento.getId() == id && secondaria) {
                        filterFP = formePagamento;
                    }
                    // Order of checks sets the state: a pending POS payment, then drawer handling,
                    // then a paid Satispay payment, then default.
                    if (checkPagaWithPos(formePagamento)) {
                        btn.successPayment();
                    } else if (this.checkPagaWithCassetto(formePagamento)) {
                        if (cassettoPaymentPaid.isPayed(formePagamento.getId(), true)) {
                            btn.successPayment();
                        } else
                            btn.defaultPayment();
                        // Once the drawer has recorded any amount, every drawer-handled button is
                        // disabled.
                        btn.setEnabled((formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                    } else if (this.checkPaymentSatispayPayed(formePagamento)) {
                        btn.successPayment();
                        btn.setEnabled(false);
                    } else {
                        btn.defaultPayment();
                        btn.setEnabled(formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1);
                    }
                }
            }
        }
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton btn = formePagamento.valueAt(i);
                FormaPagamentoOne formePagamento = (FormaPagamentoOne) btn.getTag();
                if (checkPagaWithPos(formePagamento)) {
                    btn.successPayment();
                } else if (this.checkPagaWithCassetto(formePagamento)) {
                    if (cassettoPaymentPaid.isPayed(formePagamento.getId(), true)) {
                        btn.successPayment();
                    } else
                        btn.defaultPayment();
                    btn.setEnabled((formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1) && cassettoPaymentPaid.getTotalePayed() <= 0);
                } else if (this.checkPaymentSatispayPayed(formePagamento)) {
                    btn.successPayment();
                    btn.setEnabled(false);
                } else {
                    btn.defaultPayment();
                    btn.setEnabled(formaPagamento == btn.getTipoFormaPagamento() || formaPagamento == -1);
                    // The primary form of the secondary that was just paid is shown as started.
                    if (filterFP != null) {
                        if (formePagamento.getId() == filterFP.getIdFormaPagamentoPrimaria()) {
                            btn.startPayment();
                        }
                    }
                }
            }
        }
        // After a paid cash operation, cash stays disabled while the drawer handles cash. A null
        // forma counts as cash in checkPagaWithCassetto.
        this.btContanti.setEnabled((formaPagamento == btContanti.getTipoFormaPagamento() || formaPagamento == -1) && (!paid || !checkPagaWithCassetto(null)));
    }

    //CONTROLLO SE CONTIENE LA FORMA DI PAGAMENTO CHE SI INTEGRA CON IL POS
    private boolean checkPagaWithPos(FormePagamentoAbstract formePagamento) {
        // Satispay forms never count as POS payments. Tipo 3 is handled with the meal voucher
        // rules.
        return this.checkPagaWithPos(formePagamento.getDescrizione(), formePagamento.isEscludiPe(), formePagamento.getTipo() == 3) && !formePagamento.isSatispay();
    }

    /**
     * Controllo se è attivo il pagamento elettronico per quella determinata forma di pagamento
     */

    private boolean checkPagaWithPos(String descrizioneForma, boolean escludiPe, boolean isBuonoPasto) {
        // A description key with at least one unpaid item is required.
        boolean defaultControl = !escludiPe && electronicPaymentsPaid.containsKey(descrizioneForma) && electronicPaymentsPaid.get(descrizioneForma).checkNotPayedItem();
        if (isBuonoPasto) {
            // Meal vouchers also need the POS and Argentea BPE configurations.
            return defaultControl & ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null && pc.getArgenteaAmoneyBPE() != null;
        } else {
            // Otherwise a POS configuration with the electronic module is needed, or a Pagamico
            // drawer configured as a bank POS.
            return defaultControl & ((ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) || (pc.getDrawerConfiguration() != null && pc.getDrawerConfiguration() instanceof PagamicoConfiguration && ((PagamicoConfiguration) pc.getDrawerConfiguration()).isPosBancario()));
        }
    }

    /**
     * Controllo se la forma di pagamento si integra con satispay
     */

    private boolean checkPaymentSatispay(FormePagamentoAbstract forma) {
        return forma.isSatispay() && electronicPaymentsPaid.containsKey(forma.getDescrizione()) && electronicPaymentsPaid.get(forma.getDescrizione()).checkNotPayedItem();
    }

    private boolean checkAddPaymentPos(FormePagamentoAbstract formePagamento) {
        // Only tipo 1, given a POS configuration, and tipo 3, given the voucher module and BPE
        // configuration, can start a POS payment. Satispay and excluded forms never can.
        return ao.isModuloPagamentiElettronici() && !formePagamento.isEscludiPe() && (((formePagamento.getTipo() == 3 && ao.isModuloBuoniPastoElettronici() && pc.getArgenteaAmoneyBPE() != null) || (formePagamento.getTipo() == 1 && pc.getAbstractPosConfiguration() != null)) && !formePagamento.isSatispay());
    }

    private boolean checkPaymentSatispayPayed(FormePagamentoAbstract forma) {
        // Paid means at least one paid item, unlike checkPaymentSatispay, which looks for an
        // unpaid one.
        return forma.isSatispay() && electronicPaymentsPaid.containsKey(forma.getDescrizione()) && electronicPaymentsPaid.get(forma.getDescrizione()).checkAlmostOnePayedItem();
    }

    private boolean posEnable() {
        // The tag must hold a Boolean. A null tag throws on unboxing.
        return (boolean) btnPagamentiPos.getTag();
    }

    private boolean checkPagaWithCassetto(FormePagamentoAbstract forma) {
        // A null forma stands for cash and passes. Otherwise only tipo 0 forms not excluded from
        // the automatic drawer pass. A primary with secondary forms never passes.
        boolean control = forma == null || !(forma.getTipo() != 0 || forma.isEscludiCassettoAutomatico());
        if (forma instanceof FormaPagamentoOne) {
            control = control & !((FormaPagamentoOne) forma).isPresentFormeSecondarie();
        }
        return control && drawerIsActive();
    }

    /**
     * Returns false at the first non-tipo-0 button holding a positive amount, capped at
     * diffContanti. For example, diffContanti 5 with a card button at 20 gives 5, so false. When
     * diffContanti is 0 or less, this never returns false. An early return leaves the remaining
     * buttons unreset.
     */
    private boolean containsOnlyPaymentContanti(double diffContanti, boolean checkControllaCassetto) {
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton btn = formePagamento.valueAt(i);
                FormaPagamentoOne formePagamento = (FormaPagamentoOne) btn.getTag();
                // Primaries with secondary forms are skipped because their amounts live on the
                // secondary buttons.
                if (formePagamento.getFormePagamentoSecondarie() == null || formePagamento.getFormePagamentoSecondarie().isEmpty()) {
                    // Preloads the pending drawer amount onto its matching button before the
                    // check.
                    if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == formePagamento.getId() && !paymentItem.isSecondaria()) {
                        btn.setMoney(paymentItem.getTotale());
                    }
                    if (!btn.isTextEmpty()) {
                        double valAct = btn.getMoney();
                        double val = (valAct > diffContanti) ? diffContanti : valAct;
                        if (formePagamento.getTipo() != 0 && val > 0)
                            return false;
                    }
                    if (!checkControllaCassetto) btn.resetPayment();
                }
            }
        }
        if (sottoFormePagamento != null) {
            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> listBtn = sottoFormePagamento.valueAt(i);
                for (int x = 0; x < listBtn.size(); x++) {
                    // Reads by key x, not by index, so each inner array must be keyed 0..size-1,
                    // as in setContantiPaid.
                    PaymentButton btn = listBtn.get(x);
                    FormaPagamentoTwo formePagamento = (FormaPagamentoTwo) btn.getTag();
                    if (paymentItem != null && paymentItem.getTotale() > 0 && paymentItem.getIdForma() == formePagamento.getId() && paymentItem.isSecondaria()) {
                        btn.setMoney(paymentItem.getTotale());
                    }
                    if (!btn.isTextEmpty()) {
                        double valAct = btn.getMoney();
                        double val = (valAct > diffContanti) ? diffContanti : valAct;
                        if (formePagamento.getTipo() != 0 && val > 0)
                            return false;
                    }
                    if (!checkControllaCassetto) btn.resetPayment();
                }
            }
        }
        return true;
    }
}
