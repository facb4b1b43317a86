package it.brasabex.mobipos.dialogs.banco;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.cashlogy.CashlogyModels.Payment;
import it.brasabex.cashlogy.CashlogyModels.PaymentsType;
import it.brasabex.gloryandroidmodule.GloryCashRegister;
import it.brasabex.gloryandroidmodule.glorycashregister.currency.Currency;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryrequest.GloryUpdateManualDepositRequest;
import it.brasabex.gloryandroidmodule.glorycashregister.gloryresponse.GloryUpdateManualDepositResponse;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.dialogs.drawer.ProgressCustomDialogCassetto;
import it.brasabex.mobipos.epayments.argentea.ArgenteaPayment;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.loggers.drawer.GloryLogger;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentItem;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoOne;
import it.brasabex.mobipos.models.formepagamento.FormaPagamentoTwo;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.transform.TransformerException;

/**
 * Payment dialog for a sale. The code here reports split payments to the GloryCashRegister and
 * CashlogyModels drawers, and places ArgenteaPayment vouchers on the configured payment forms.
 */
public class PaymentsDialog extends FragmentCustomDialog {
    private Context mContext;
    private PuntoCassa pc;
    private Cassiere cassiere;
    public CassettoPaymentItem paymentItem;
    private IPayment iPayment;
    private double previewArrotondamento;
    private PaymentButton btContanti, btCarte, btPayMe, btSatispayArgentea, btAssegni, btCredito, btPrepagate, btGiftCard;
    private SparseArray<PaymentButton> formePagamento;
    private SparseArray<SparseArray<PaymentButton>> sottoFormePagamento;
    private GridLayout gridPayment;
    private TextView pt2;
    private ProgressCustomDialogCassetto progressDialogCassetto;
    private double resto;

    /**
     * Tells the GloryCashRegister drawer how much of the sale is settled by other means. The
     * amount still expected from the drawer is kept apart as importExtraglory and is not added to
     * currencies. Example: total 30.00, card 10.00 and drawer cash 25.00 gives importExtraglory
     * 20.00, and the request carries 1000 cents.
     */
    public void updateTotalAmountDepositGlory() {
        double total = iPayment.getTotaleBancoInConto();

        ArrayList<Currency> currencies = new ArrayList<>();
        double paymentsSum = 0;
        double importExtraglory = 0;
        if (!btContanti.isTextEmpty()) {
            // Typed cash counts as the drawer part only when checkPagaWithCassetto(null) is true
            // and the pending paymentItem is cash (form id 0) and not yet paid.
            if (checkPagaWithCassetto(null) && paymentItem.getIdForma() == 0l && !paymentItem.isPayed()) {
                importExtraglory = btContanti.getMoney();
            } else {
                // Amounts go to the drawer in cents, for example 12.50 becomes 1250.
                currencies.add(new Currency(((int) (btContanti.getMoney() * 100)), 1, Currency.TypeCurrency.COIN));
                paymentsSum += btContanti.getMoney();
            }
        }
        if (!btCarte.isTextEmpty()) {
            currencies.add(new Currency(((int) (btCarte.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btCarte.getMoney();
        }

        if (!btPayMe.isTextEmpty()) {
            currencies.add(new Currency(((int) (btPayMe.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btPayMe.getMoney();
        }

        if (!btSatispayArgentea.isTextEmpty()) {
            currencies.add(new Currency(((int) (btSatispayArgentea.getMoney() * 100)), 1, Currency.TypeCurrency.CREDICARD));
            paymentsSum += btSatispayArgentea.getMoney();
        }

        if (!btAssegni.isTextEmpty()) {
            currencies.add(new Currency(((int) (btAssegni.getMoney() * 100)), 1, Currency.TypeCurrency.NOTE));
            paymentsSum += btAssegni.getMoney();
        }

        if (!btCredito.isTextEmpty()) {
            currencies.add(new Currency(((int) (btCredito.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btCredito.getMoney();
        }

        if (!btPrepagate.isTextEmpty()) {
            currencies.add(new Currency(((int) (btPrepagate.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btPrepagate.getMoney();
        }

        if (!btGiftCard.isTextEmpty()) {
            currencies.add(new Currency(((int) (btGiftCard.getMoney() * 100)), 1, Currency.TypeCurrency.OTHER));
            paymentsSum += btGiftCard.getMoney();
        }


        // sottoFormePagamento is read only inside this null check, so it must be non-null whenever
        // formePagamento is.
        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pm = formePagamento.valueAt(i);
                FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                if (!fpom.isPresentFormeSecondarie()) {
                    double valore = pm.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && !paymentItem.isSecondaria() && !paymentItem.isPayed()) {
                            importExtraglory = valore;
                        } else {
                            currencies.add(new Currency(((int) (valore * 100)), 1, Currency.TypeCurrency.OTHER));
                            paymentsSum += valore;
                        }
                    }
                }
            }

            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(i);
                for (int j = 0; j < ptps.size(); j++) {
                    // get(j) looks up by key, not by position, so sub-form buttons are expected
                    // under keys 0 to size-1.
                    PaymentButton ptp = ptps.get(j);
                    FormaPagamentoTwo fpom = (FormaPagamentoTwo) ptp.getTag();
                    double valore = ptp.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && paymentItem.isSecondaria() && !paymentItem.isPayed()) {
                            importExtraglory = valore;
                        } else {
                            currencies.add(new Currency(((int) (valore * 100)), 1, Currency.TypeCurrency.OTHER));
                            paymentsSum += valore;
                        }
                    }
                }
            }
        }
        double total_to_pay = Precision.round(total, 2, BigDecimal.ROUND_HALF_UP);
        // The rounding preview only applies when no other form has an amount, so only drawer cash
        // or nothing is entered. Example: 10.03 with a preview of -0.03 gives 10.00.
        if (paymentsSum == 0 && pc.getTipoArrotondamento() == 1) {
            total_to_pay = Precision.round(total + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP);
        }
        // If the entries fall short of the total, the gap goes in as an OTHER entry and the drawer
        // part stays as typed. Example: total 30.00, card 10.00 and drawer 15.00 adds 500 cents.
        // Otherwise the drawer part is cut down to what is still due.
        if (total_to_pay > Precision.round(paymentsSum + importExtraglory, 2, BigDecimal.ROUND_HALF_UP)) {
            currencies.add(new Currency((int) (Utils.substract(total_to_pay, (paymentsSum + importExtraglory)) * 100), 1, Currency.TypeCurrency.OTHER));
        } else {
            importExtraglory = total_to_pay - paymentsSum;
        }
        Log.e("UPDATE DESPOIT TOTAL", String.valueOf(paymentsSum));
        // Nothing is sent when currencies is empty, for instance when drawer cash alone covers the
        // whole total. Nothing is sent either when the drawer part is zero.
        if (!currencies.isEmpty()) {
            if (importExtraglory != 0) {
                ExecutorService scheduler = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
                GloryCashRegister istance = GloryCashRegister.getIstance(pc.getDrawerConfiguration().getIp());
                double toSend = total_to_pay;
                double finalImportExtra = importExtraglory;
                // The amount sent is the total minus the drawer part, in cents. Example: 30.00 -
                // 20.00 gives 1000.
                GloryUpdateManualDepositRequest guidr = new GloryUpdateManualDepositRequest(Utils.getDeviceId(mContext), (long) Utils.substract(toSend * 100, finalImportExtra * 100), currencies);
                GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY REQUEST : " + guidr.getBodySoap());
                // The SOAP call runs off the calling thread. The values it needs are copied into
                // the effectively final toSend and finalImportExtra.
                scheduler.submit(() -> {
                    try {
                        GloryUpdateManualDepositResponse response = (GloryUpdateManualDepositResponse) istance.sendData(guidr);
                        if (response != null) {
                            if (response.getResult() == 0) {
                                ((Activity) mContext).runOnUiThread(() -> {
                                    // The response arrives on an executor thread, so the progress
                                    // dialog is updated through runOnUiThread. This requires
                                    // mContext to be an Activity.
                                    progressDialogCassetto.setImportInserted(Utils.substract(toSend, finalImportExtra));
                                });
                            } else if (response.getResult() == 11) {
                                // For result 11 the whole update is rebuilt from the current
                                // buttons and sent again. It repeats on a fresh executor for as
                                // long as the drawer keeps answering 11 or null.
                                updateTotalAmountDepositGlory();
                            }
                            GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : " + response.getFullResponse());
                        } else {
                            // no answer from the drawer: send the update again
                            GloryLogger.getInstance(mContext).writeLog(cassiere, "GLORY RESPONSE : NULL AND RETRY");
                            updateTotalAmountDepositGlory();
                        }

                    } catch (TransformerException e) {
                        // the update is skipped
                    }
                });
            }
        }
    }

    /**
     * Builds the CashlogyModels payment list for the sale. The returned list always ends with
     * exactly one CASH entry and is never empty.
     */
    public ArrayList<Payment> updateTotalAmountDepositLogy() {
        double totaleBancoInConto = iPayment.getTotaleBancoInConto();

        ArrayList<Payment> currencies = new ArrayList<>();
        double paymentsSum = 0;
        double importExtraglory = 0;
        if (!btContanti.isTextEmpty()) {
            if (checkPagaWithCassetto(null) && paymentItem.getIdForma() == 0l && !paymentItem.isPayed()) {
                importExtraglory = btContanti.getMoney();
            } else {
                // Cash typed by hand that the drawer does not collect is reported as NOTCOLLECTED,
                // not CASH.
                currencies.add(new Payment(PaymentsType.NOTCOLLECTED, btContanti.getMoney()));
                paymentsSum += btContanti.getMoney();
            }
        }

        // Cards, Satispay and PayMe are summed into a single CARD entry. The entry is added as
        // soon as any one of them has text.
        if (!btCarte.isTextEmpty() || !btSatispayArgentea.isTextEmpty() || !btPayMe.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.CARD, btCarte.getMoney() + btSatispayArgentea.getMoney() + btPayMe.getMoney()));
            paymentsSum += btCarte.getMoney() + btSatispayArgentea.getMoney() + btPayMe.getMoney();
        }

        if (!btAssegni.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.CHECK, btAssegni.getMoney()));
            paymentsSum += btAssegni.getMoney();
        }

        if (!btCredito.isTextEmpty() || !btGiftCard.isTextEmpty() || !btPrepagate.isTextEmpty()) {
            currencies.add(new Payment(PaymentsType.NOTCOLLECTED, btCredito.getMoney() + btGiftCard.getMoney() + btPrepagate.getMoney()));
            paymentsSum += btCredito.getMoney() + btGiftCard.getMoney() + btPrepagate.getMoney();
        }


        if (formePagamento != null) {
            for (int i = 0; i < formePagamento.size(); i++) {
                PaymentButton pm = formePagamento.valueAt(i);
                FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                if (!fpom.isPresentFormeSecondarie()) {
                    // Form type 1 maps to CARD, types 2 and 3 map to NOTCOLLECTED, and any other
                    // type maps to OTHER.
                    PaymentsType type = PaymentsType.OTHER;
                    if (fpom.getTipo() == 1) {
                        type = PaymentsType.CARD;
                    } else if (fpom.getTipo() == 2 || fpom.getTipo() == 3) {
                        type = PaymentsType.NOTCOLLECTED;
                    }
                    double valore = pm.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && (paymentItem.getIdForma() == fpom.getId() && !paymentItem.isSecondaria() && !paymentItem.isPayed()))
                            importExtraglory = valore;
                        else if (valore > 0.0) {
                            currencies.add(new Payment(type, valore));
                            paymentsSum += valore;
                        }
                    }
                }
            }

            for (int i = 0; i < sottoFormePagamento.size(); i++) {
                SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(i);
                for (int j = 0; j < ptps.size(); j++) {
                    PaymentButton ptp = ptps.get(j);
                    FormaPagamentoTwo fpom = (FormaPagamentoTwo) ptp.getTag();
                    double valore = ptp.getMoney();
                    if (valore > 0.0) {
                        if (checkPagaWithCassetto(fpom) && paymentItem.getIdForma() == fpom.getId() && paymentItem.isSecondaria() && !paymentItem.isPayed())
                            importExtraglory = valore;
                        else if (valore > 0.0) {
                            PaymentsType type = PaymentsType.OTHER;
                            if (fpom.getTipo() == 1) {
                                type = PaymentsType.CARD;
                            } else if (fpom.getTipo() == 2 || fpom.getTipo() == 3) {
                                type = PaymentsType.NOTCOLLECTED;
                            }
                            currencies.add(new Payment(type, valore));
                            paymentsSum += valore;
                        }
                    }
                }
            }
        }

        // The CASH entry is the drawer part when other entries exist and a drawer part is set.
        // Otherwise it is the full total. Example: total 30.00 with card 10.00 and drawer 20.00
        // gives CARD 10.00 and CASH 20.00. Drawer cash alone gives CASH 30.00. Unlike the Glory
        // path, the drawer part is not capped to what is still due.
        double cBancInContototalPayment = !currencies.isEmpty() && importExtraglory != 0 ? importExtraglory : totaleBancoInConto;

        // A failure while updating the drawer dialog is printed and ignored, so the list is still
        // returned.
        try {
            iPayment.getDialogCassetto().updateTotaleMonete(paymentsSum);
        } catch (Exception e) {
            e.printStackTrace();
        }

        currencies.add(new Payment(PaymentsType.CASH, cBancInContototalPayment));

        return currencies;
    }

    public double getResto() {
        return resto;
    }

    /**
     * Places each voucher on a type 3 payment form. The first pass matches by description and the
     * second pass takes any type 3 form. Every path ends in checkPricePagamentiMisti, either
     * directly or from the warning's callback.
     */
    private void checkPaymentTicketWorker(ArrayList<ArgenteaPayment> themsTicket) {
        double errorsTicket = 0;
        double importo_pagato = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
        double remainingImportoPagato = 0;
        for (ArgenteaPayment payATicket : themsTicket)
            remainingImportoPagato += payATicket.getImportoTotale();
        String msg = "";
        double ck = -1;
        // vouchers worth more than the amount paid: the excess is taken off the last one
        if (importo_pagato < remainingImportoPagato) {
            // Example: 20.00 paid against vouchers of 8.00 + 8.00 + 8.00 gives an excess of 4.00,
            // and the last voucher drops to 4.00.
            errorsTicket = Utils.substract(remainingImportoPagato, importo_pagato);
            themsTicket.get(themsTicket.size() - 1).setImportoTotale(themsTicket.get(themsTicket.size() - 1).getImportoTotale() - (errorsTicket));
            msg = mContext.getString(R.string.dematerializzatiSuperior, Utils.decimalFormat(errorsTicket), DigitUtils.currencySymbol());
            MainLogger.getInstance(mContext).writeLog(cassiere, "DEMATEREALIZZA BUONI - IMPORTO EURO SUPERATO EURO :" + errorsTicket);
        }
        String secondarioName = "";
        // The loop runs over a copy because matched vouchers are removed from themsTicket inside
        // it. Whatever is left in themsTicket afterwards had no form with its description.
        ArrayList<ArgenteaPayment> temps = new ArrayList<>(themsTicket);
        int index = -1;
        // first pass: each voucher goes on the payment form with its own description
        for (ArgenteaPayment payATicket : temps) {
            index += 1;
            boolean trovato = false;
            if (formePagamento != null) {
                for (int i = 0; i < formePagamento.size(); i++) {
                    PaymentButton pm = formePagamento.valueAt(i);
                    FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                    // A primary form matches only if it is type 3, has no secondary forms and has
                    // the same description, ignoring case.
                    if (3 == fpom.getTipo()) {
                        if ((fpom.getFormePagamentoSecondarie() == null || fpom.getFormePagamentoSecondarie().isEmpty()) &&
                                payATicket.getDescrizione().equalsIgnoreCase(fpom.getDescrizione())) {
                            trovato = true;
                            ck = addPaymentTicket(payATicket);
                            pm.setMoney(ck);
                            pm.successPayment();
                            themsTicket.remove(payATicket);
                            break;
                        }
                    }
                }
            }
            if (!trovato) {
                // Fallback to the grid cells of type 3 forms that have secondary forms. The guard
                // on trovato stops the search once a sub-form has taken the voucher.
                for (int i = 0; i < gridPayment.getChildCount(); i++) {
                    if (!trovato) {
                        LinearLayout ll = (LinearLayout) gridPayment.getChildAt(i);
                        FormaPagamentoOne fpom = (FormaPagamentoOne) ll.getTag();
                        if (fpom != null && fpom.getTipo() == 3) {
                            if (fpom.getFormePagamentoSecondarie() != null && !fpom.getFormePagamentoSecondarie().isEmpty()) {
                                // The cell is clicked before its sub-form buttons are searched,
                                // and clicked again after a match is set.
                                ll.performClick();
                                if (sottoFormePagamento != null) {
                                    for (int is = 0; is < sottoFormePagamento.size(); is++) {
                                        SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(is);
                                        for (int j = 0; j < ptps.size(); j++) {
                                            PaymentButton ptp = ptps.get(j);
                                            FormaPagamentoTwo fpom2 = (FormaPagamentoTwo) ptp.getTag();
                                            if (fpom2.getTipo() == 3) {
                                                if (fpom2.getDescrizione().equalsIgnoreCase(payATicket.getDescrizione())) {
                                                    trovato = true;
                                                    ck = addPaymentTicket(payATicket);
                                                    ptp.setMoney(ck);
                                                    themsTicket.remove(payATicket);
                                                    calcolaValoreFormaPagamentoPrimaria(fpom.getId());
                                                    ptp.successPayment();
                                                    ll.performClick();
                                                    break;
                                                }
                                            }
                                        }
                                        if (trovato) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // vouchers without a matching form go on the first meal-voucher form found
        if (!themsTicket.isEmpty()) {
            // The sum uses the amounts after the excess was taken off, and it feeds the warning
            // text.
            double nopayTicket = 0;
            for (ArgenteaPayment payATicket : themsTicket) {
                nopayTicket += payATicket.getImportoTotale();
                boolean trovato = false;
                if (formePagamento != null) {
                    for (int i = 0; i < formePagamento.size(); i++) {
                        PaymentButton pm = formePagamento.valueAt(i);
                        FormaPagamentoOne fpom = (FormaPagamentoOne) pm.getTag();
                        // Here the description is not compared. The first type 3 primary form
                        // without secondary forms takes every leftover voucher.
                        if (3 == fpom.getTipo() && (fpom.getFormePagamentoSecondarie() == null || fpom.getFormePagamentoSecondarie().isEmpty())) {
                            ck = addPaymentTicket(payATicket, fpom.getDescrizione());
                            trovato = true;
                            secondarioName = fpom.getDescrizione();
                            pm.setMoney(ck);
                            pm.successPayment();
                            break;
                        }
                    }
                }
                // The log line is written only when no primary form took the voucher, whether or
                // not a sub-form was found.
                if (!trovato) {
                    for (int i = 0; i < gridPayment.getChildCount(); i++)
                        if (!trovato) {
                            LinearLayout ll = (LinearLayout) gridPayment.getChildAt(i);
                            FormaPagamentoOne fpom = (FormaPagamentoOne) ll.getTag();
                            if (fpom != null && fpom.getTipo() == 3) {
                                if (fpom.getFormePagamentoSecondarie() != null && !fpom.getFormePagamentoSecondarie().isEmpty()) {
                                    ll.performClick();
                                    if (sottoFormePagamento != null) {
                                        for (int is = 0; is < sottoFormePagamento.size(); is++) {
                                            SparseArray<PaymentButton> ptps = sottoFormePagamento.valueAt(is);
                                            for (int j = 0; j < ptps.size(); j++) {
                                                PaymentButton ptp = ptps.get(j);
                                                FormaPagamentoTwo fpom2 = (FormaPagamentoTwo) ptp.getTag();
                                                if (fpom2.getTipo() == 3) {
                                                    trovato = true;
                                                    ck = addPaymentTicket(payATicket, fpom2.getDescrizione());
                                                    secondarioName = fpom2.getDescrizione();
                                                    ptp.setMoney(ck);
                                                    ptp.successPayment();
                                                    calcolaValoreFormaPagamentoPrimaria(fpom.getId());
                                                    ll.performClick();
                                                    break;
                                                }
                                            }
                                            if (trovato) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    // secondarioName stays empty if no form at all was found.
                    MainLogger.getInstance(mContext).writeLog(cassiere, " DEMATEREALIZZA BUONI - FORMA DI PAGAMENTO NON TROVATA  PER :" + payATicket.getDescrizione() + " INSERITA SU " + secondarioName + " IMPORTO EURO : " + payATicket.getImportoTotale());
                }
            }
            StringBuilder fpNonPresenti = new StringBuilder(getResources().getString(R.string.noPayentBuoniPasto));
            for (ArgenteaPayment payATicket : themsTicket)
                fpNonPresenti.append(payATicket.getDescrizione()).append(",");
            // themsTicket is non-empty here, so at least one trailing comma exists to strip.
            fpNonPresenti = new StringBuilder(fpNonPresenti.substring(0, fpNonPresenti.length() - 1));
            fpNonPresenti.append(".\n").append(getResources().getString(R.string.addImportoToFormaPagamento, DigitUtils.currencySymbol(), Utils.decimalFormat(nopayTicket), secondarioName)).append(msg);
            // The mixed-payment check runs only once the warning is closed.
            MessageController.generateMessage(mContext, DialogType.WARNING, fpNonPresenti.toString(), v -> checkPricePagamentiMisti(null));
        } else {
            if (!msg.isEmpty()) {
                MessageController.generateMessage(mContext, DialogType.WARNING, msg, v -> checkPricePagamentiMisti(null));
            } else {
                checkPricePagamentiMisti(null);
            }
        }
    }
}
