package it.brasabex.mobipos.dialogs.banco;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.CheckClick;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.SearchDialogCustomers;
import it.brasabex.mobipos.dialogs.cards.paycard.PagamentoPayedCardDialog;
import it.brasabex.mobipos.dialogs.custom.ConfirmDialog;
import it.brasabex.mobipos.dialogs.custom.CustomProgressDialog;
import it.brasabex.mobipos.dialogs.custom.FragmentCustomDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.evalue.PFidelityType;
import it.brasabex.mobipos.gui.PayFunctionButton;
import it.brasabex.mobipos.gui.PaymentButton;
import it.brasabex.mobipos.interfaces.IUpdateTotal;
import it.brasabex.mobipos.interfaces.banco.IPayment;
import it.brasabex.mobipos.loggers.MainLogger;
import it.brasabex.mobipos.models.ActivationObject;
import it.brasabex.mobipos.models.PuntoCassa;
import it.brasabex.mobipos.models.anagrafica.Cliente;
import it.brasabex.mobipos.models.cards.payment.ItemPagamentoCards;
import it.brasabex.mobipos.models.cassetto.CassettoPaymentStructure;
import it.brasabex.mobipos.models.epayment.ElectronicPaymentStructure;
import it.brasabex.mobipos.models.epayment.PaymentPosResult;
import it.brasabex.mobipos.models.users.Cassiere;
import it.brasabex.utilslibrary.Precision;
import it.brasabex.utilslibrary.Utils;
import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Dialog where the cashier spreads the sale total over payment buttons. It checks each amount
 * against the current total before recording it.
 */
public class PaymentsDialog extends FragmentCustomDialog {

    private Context mContext;

    private IPayment iPayment;
    private Cassiere cassiere;
    private ActivationObject ao;
    private PuntoCassa pc;

    private PaymentButton btAssegni;
    private PayFunctionButton btAssociaCliente;
    private PaymentButton btCarte;
    private PaymentButton btContanti;
    private PaymentButton btCredito;
    private PaymentButton btCreditoFattura;
    private PaymentButton btPayMe;
    private PaymentButton btSatispayArgentea;
    private PaymentButton btSelected;
    private Button p_clear;
    private TextView pt1;
    private TextView pt2;
    private TextView pt3;
    private TextView totalOnFly;
    private CustomProgressDialog progressPos;

    private CassettoPaymentStructure cassettoPaymentPaid;
    /**
     * Keyed by form name; the handler uses "CARTE", "SATISPAY(ARG)" and "PAYME".
     */
    private HashMap<String, ElectronicPaymentStructure> electronicPaymentsPaid;
    private ItemPagamentoCards itemCards;

    /**
     * The handler treats this by sign. A negative value lets cash snap to the current total with
     * rounding type 1, and a positive one raises the minimum accepted cash.
     */
    private double previewArrotondamento;
    private double thisTotale;
    private boolean updateContanti;
    /**
     * Set only from the customer search. While it is null, credit on invoice prompts for a
     * customer first.
     */
    private Cliente clienteDaAssociare = null;

    /**
     * Bridges the card dialogs to pt2. update writes the new value and getCurrentTotale reads it
     * back from the text, so empty text counts as zero.
     */
    private final IUpdateTotal iUpdateTotal = new IUpdateTotal() {
        @Override
        public void update(double total) {
            pt2.setText(Utils.decimalFormat(total));
        }

        @Override
        public double getCurrentTotale() {
            return Utils.zeroIfNullOrEmpty(pt2.getText().toString());
        }
    };

    /**
     * One listener for all payment buttons. Each branch either fills the button with the remaining
     * total or asks before clearing and reassigning the whole amount.
     */
    private final View.OnClickListener paymentHandler = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Returns before anything changes unless both checks pass.
            if (!CheckClick.isClickEvent(1) || !controllaScontrinoParlante())
                return;

            // Every view given this listener must be a PaymentButton, or this cast throws.
            btSelected = (PaymentButton) view;
            MainLogger.getInstance(mContext).writeLog(cassiere, "CLICK PAYMENT BUTTON " + btSelected.getDescrizioneForma());

            PFidelityType pfidelityType = PFidelityType.GIFT_CARD;

            // Ids with no case here are ignored.
            switch (view.getId()) {
                case R.id.button_contanti:
                    // Rounding type starts at 0 on every cash click. Only the branches below that
                    // set it to 1 enable rounding.
                    btSelected.setTypeArrotondamento(0);
                    //Se il btn è vuoto allora metti il restante
                    if (btContanti.isTextEmpty()) {
                        resetSumButton();

                        // Compares the trimmed texts of pt2 and pt1, ignoring case. When they
                        // match and no digits were typed, the whole current total goes on cash.
                        if (isEmptyDigit() && pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim())) {
                            btContanti.setMoney(getCurrentTotale());
                            //Se attivato l'arrotondamento allora scegli arrotondamento calcolato
                            if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d) {
                                btSelected.setTypeArrotondamento(1);
                            }
                        } else if (isEmptyDigit() && !pt2.getText().toString().trim().equalsIgnoreCase(pt1.getText().toString().trim())) {
                            // pt2 differs from pt1 here, so cash takes pt2's text as it is.
                            btContanti.setMoney(pt2.getText().toString());
                        } else {
                            double onDigit = getTotaleOnDigit();

                            // With the drawer active, typed cash is capped at the value in pt2.
                            // Example: pt2 12.50 and typed 20.00 give 12.50.
                            if (drawerIsActive()) {
                                double fix = Utils.zeroIfNullOrEmpty(pt2.getText().toString());
                                if (fix < onDigit)
                                    onDigit = fix;
                            }

                            btContanti.setMoney(onDigit);

                            double cache = btContanti.getMoney();

                            // Rejects cash that covers thisTotale but falls short of the rounded
                            // total. Example: thisTotale 10.02 and previewArrotondamento 0.03 give
                            // 10.05, so 10.03 is refused and 10.05 is accepted. With a negative or
                            // zero preview the range is empty and nothing is refused.
                            if (pc.getTipoArrotondamento() == 1 && cache >= thisTotale && cache < Precision.round(thisTotale + previewArrotondamento, 2, BigDecimal.ROUND_HALF_UP)) {
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                getResources().getString(R.string.warning),
                                                getResources().getString(R.string.importoMinArrotondamento, Utils.decimalFormat((thisTotale + previewArrotondamento)), DigitUtils.currencySymbol())
                                        );
                                btContanti.resetPayment();
                                totalOnFly.setText("");
                                return;
                            }
                            // Only the typed-digit path clears updateContanti.
                            updateContanti = false;
                        }

                        totalOnFly.setText("");
                        //Check arrotondamento
                        if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d && (btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString())) &&
                                Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale) {
                            totalOnFly.setText(Utils.decimalFormat(0d));
                            btContanti.setMoney(getCurrentTotale());
                            btSelected.setTypeArrotondamento(1);
                        }

                        if (pc.getTipoArrotondamento() == 1 && previewArrotondamento < 0d && (btContanti.getMoney() == Utils.zeroIfNullOrEmpty(pt3.getText().toString())) &&
                                (btContanti.getMoney() < thisTotale) && (Utils.zeroIfNullOrEmpty(pt3.getText().toString()) < thisTotale)) {
                            totalOnFly.setText(Utils.decimalFormat(0d));
                            btContanti.setMoney(getCurrentTotale());
                            btSelected.setTypeArrotondamento(1);
                        }

                        if (checkPagaWithCassetto(null))
                            cassettoPaymentPaid.addPayment(0L, btContanti.getMoney());

                        // Runs even when the drawer check is false, so cassettoPaymentPaid must
                        // already be set by then.
                        checkPricePagamentiMisti(cassettoPaymentPaid.getPayment(0L, false));
                    } else {
                        // With the cash drawer in use, clicking a filled cash button does nothing:
                        // no clear prompt is shown.
                        if (checkPagaWithCassetto(null))
                            return;
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInContanti);
                        // performClick runs the clear button's listener at once. The full total is
                        // assigned after the clear, so it is not wiped.
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btContanti.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_carte:
                    //Se il btn è vuoto allora metti il restante
                    if (btCarte.isTextEmpty()) {
                        resetSumButton();
                        // updateFormaPayment runs first because both checks below read amounts it
                        // may have changed.
                        updateFormaPayment(0d);

                        // Non-cash forms cannot give change. If the sum of forms exceeds the
                        // current total, the button is reset and the sale stays open.
                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btCarte.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        // The button's own amount may not exceed the current total either. This
                        // message differs from the sum check above.
                        if (btCarte.getMoney() > getCurrentTotale()) {
                            btCarte.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cardPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        // POS path: only the progress dialog is shown and no CARTE entry is stored
                        // here.
                        if (iPayment.activeElettronics() && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            // put replaces any earlier "CARTE" entry. The key must match the get
                            // calls below exactly.
                            electronicPaymentsPaid.put("CARTE", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, btCarte.getMoney()),
                                    false
                            ));
                            // successPayment is marked only when the electronic module is on and a
                            // POS configuration exists. Otherwise the entry is stored without it.
                            if(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : CARTE");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        // Without the electronic module, a filled card button offers to clear
                        // everything and close on card.
                        if (ao.isModuloPagamentiElettronici()) {
                            // oldMoney is kept to restore the button if either check rejects the
                            // new amount.
                            final double oldMoney = btCarte.getMoney();
                            updateFormaPayment(oldMoney);
                            double money = btCarte.getMoney();

                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btCarte.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cantCloseWithResto
                                        );
                                return;
                            }

                            if (btCarte.getMoney() > getCurrentTotale()) {
                                btCarte.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cardPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            if (posEnable()) {
                                electronicPaymentsPaid.get("CARTE").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // Records only the added amount. Example: oldMoney 20.00 and money
                                // 35.00 record 15.00.
                                electronicPaymentsPaid.get("CARTE").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : CARTE");
                                btSelected.successPayment();
                            }
                            checkPricePagamentiMisti(null);
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(mContext);
                            dialog.setTitle(R.string.warning);
                            dialog.setSubtitle(R.string.closeInCard);
                            dialog.setPositiveButton(R.string.yes, v -> {
                                p_clear.performClick();
                                btCarte.setMoney(getCurrentTotale());
                                checkPricePagamentiMisti(null);
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    }
                    break;
                case R.id.button_assegni:
                    //Se il btn è vuoto allora metti il restante
                    if (btAssegni.isTextEmpty()) {
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btAssegni.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btAssegni.getMoney() > getCurrentTotale()) {
                            btAssegni.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.assegniPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");
                        checkPricePagamentiMisti(null);
                    } else {
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInAssegni);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btAssegni.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_credito:
                    //Se il btn è vuoto allora metti il restante
                    if (btCredito.isTextEmpty()) {
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btCredito.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btCredito.getMoney() > getCurrentTotale()) {
                            btCredito.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.creditoPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");
                        checkPricePagamentiMisti(null);
                    } else {
                        //Se il btn è pieno allora chiedi se puliamo
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.closeInCredito);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            p_clear.performClick();
                            btCredito.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.setNegativeButton(R.string.cancel, null);
                        dialog.show();
                    }
                    break;
                case R.id.button_credito_fattura:
                    // Credit on invoice is refused while the sale has a return (reso).
                    if (iPayment.haveReso()){
                        MessageController.generateMessage(
                                mContext,
                                DialogType.INFO,
                                R.string.warning,
                                R.string.beforeReso
                        );
                        return;
                    }
                    // All payments are reset before the customer prompt, whatever the cashier
                    // answers.
                    resetPagamenti();
                    // Prompts when no customer is held or the associate button shows no value.
                    if (clienteDaAssociare == null || btAssociaCliente.isValueEmpty()) {
                        ConfirmDialog dialog = new ConfirmDialog(mContext);
                        dialog.setTitle(R.string.warning);
                        dialog.setSubtitle(R.string.noCustomerAssocied);
                        dialog.setPositiveButton(R.string.yes, v -> {
                            SearchDialogCustomers customers = SearchDialogCustomers.instance(
                                    iPayment.getClienteByConto(),
                                    cassiere,
                                    R.string.associateCustomerSearch,
                                    true,
                                    false
                            );
                            // Nothing is filled in if the search closes without a customer.
                            customers.setOnDismissListener(dialog1 -> {
                                if (customers.getCliente() != null) {
                                    clienteDaAssociare = customers.getCliente();
                                    btAssociaCliente.setValue(customers.getCliente().getDescrizione());
                                    p_clear.performClick();
                                    btCreditoFattura.setMoney(getCurrentTotale());
                                    checkPricePagamentiMisti(null);
                                }
                            });
                            customers.show(getChildFragmentManager());
                        });
                        // Answering no fills the total on credit invoice with no customer
                        // attached.
                        dialog.setNegativeButton(R.string.no, v -> {
                            p_clear.performClick();
                            btCreditoFattura.setMoney(getCurrentTotale());
                            checkPricePagamentiMisti(null);
                        });
                        // The close button gives a third choice that leaves the amounts cleared
                        // and unfilled.
                        dialog.activeCloseButton();
                        dialog.show();
                    } else {
                        // A customer is already associated, so the total goes straight to credit
                        // invoice.
                        p_clear.performClick();
                        btCreditoFattura.setMoney(getCurrentTotale());
                        checkPricePagamentiMisti(null);
                    }
                    break;
                case R.id.button_satispay_arg:
                    if (!controllaScontrinoParlante())
                        return;
                    //Se il btn è vuoto allora metti il restante
                    if (btSatispayArgentea.getMoney() == 0d) {
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btSatispayArgentea.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btSatispayArgentea.getMoney() > getCurrentTotale()) {
                            btSatispayArgentea.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.satispayPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        // Besides the electronic module and the POS, SatisPay needs
                        // pc.getAmoneySatisPay() to be non-null.
                        if (ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            // The amount is parsed from the button's text view, not from
                            // getMoney(). Empty text gives 0.
                            electronicPaymentsPaid.put("SATISPAY(ARG)", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, Utils.zeroIfNullOrEmpty(btSatispayArgentea.getTextView().getText().toString())),
                                    false
                            ));
                            if(ao.isModuloPagamentiElettronici() && pc.getAmoneySatisPay() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABILITATO - ADD : SATISPAY(ARG)");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        // With the module off, a filled SatisPay button ignores the click.
                        if (ao.isModuloPagamentiElettronici()) {
                            // oldMoney comes from the displayed text, while money below comes from
                            // getMoney().
                            final double oldMoney = Utils.zeroIfNullOrEmpty(btSatispayArgentea.getTextView().getText().toString());
                            updateFormaPayment(oldMoney);
                            double money = btSatispayArgentea.getMoney();

                            // Shows the SatisPay over-total message, not cantCloseWithResto as in
                            // the empty-button branch.
                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btSatispayArgentea.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.satispayPaymentOverTotal
                                        );
                                return;
                            }

                            if (btSatispayArgentea.getMoney() > getCurrentTotale()) {
                                btSatispayArgentea.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.satispayPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            if (pc.getAmoneySatisPay() != null && posEnable()) {
                                electronicPaymentsPaid.get("SATISPAY(ARG)").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // Records only the increase, money minus oldMoney.
                                electronicPaymentsPaid.get("SATISPAY(ARG)").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                // successPayment is marked only when a SatisPay configuration
                                // exists.
                                if(pc.getAmoneySatisPay() != null) {
                                    MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : SatisPay");
                                    btSelected.successPayment();
                                }
                            }
                            checkPricePagamentiMisti(null);
                        }
                    }
                    break;
                case R.id.button_payme:
                    //Se il btn è vuoto allora metti il restante
                    if (btPayMe.isTextEmpty()) {
                        resetSumButton();
                        updateFormaPayment(0d);

                        if (getTotaleFormePagamento() > getCurrentTotale()) {
                            btPayMe.resetPayment();
                            totalOnFly.setText("");
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cantCloseWithResto
                                    );
                            return;
                        }

                        if (btPayMe.getMoney() > getCurrentTotale()) {
                            btPayMe.resetPayment();
                            MessageController
                                    .generateMessage(
                                            mContext,
                                            DialogType.INFO,
                                            R.string.warning,
                                            R.string.cardPaymentOverTotal
                                    );
                            return;
                        }

                        totalOnFly.setText("");

                        if (iPayment.activeElettronics() && posEnable()) {
                            progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                            progressPos.show();
                        } else {
                            // Same flow as cards, stored under the key "PAYME".
                            electronicPaymentsPaid.put("PAYME", ElectronicPaymentStructure.Instance(
                                    true,
                                    new PaymentPosResult("OK", "POS DISABLE", "", 0, btPayMe.getMoney()),
                                    false
                            ));
                            if(ao.isModuloPagamentiElettronici() && pc.getAbstractPosConfiguration() != null) {
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : PAYME");
                                btSelected.successPayment();
                            }
                        }
                        checkPricePagamentiMisti(null);
                    } else {
                        if (ao.isModuloPagamentiElettronici()) {
                            final double oldMoney = btPayMe.getMoney();
                            updateFormaPayment(oldMoney);
                            double money = btPayMe.getMoney();

                            if (getTotaleFormePagamento() > getCurrentTotale()) {
                                btPayMe.setMoney(oldMoney);
                                totalOnFly.setText("");
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cantCloseWithResto
                                        );
                                return;
                            }

                            if (btPayMe.getMoney() > getCurrentTotale()) {
                                btPayMe.setMoney(oldMoney);
                                MessageController
                                        .generateMessage(
                                                mContext,
                                                DialogType.INFO,
                                                R.string.warning,
                                                R.string.cardPaymentOverTotal
                                        );
                                return;
                            }

                            totalOnFly.setText("");

                            if (posEnable()) {
                                electronicPaymentsPaid.get("PAYME").addPayment(false);

                                progressPos = new CustomProgressDialog(mContext, R.string.waiting, R.string.startPosPayment);
                                progressPos.show();
                            } else {
                                // Records only the increase over the amount already on PayMe.
                                electronicPaymentsPaid.get("PAYME").addPayment(
                                        true,
                                        new PaymentPosResult("OK", "POS DISABLE", "", 0, money - oldMoney)
                                );
                                MainLogger.getInstance(mContext).writeLog(cassiere, "POS DISABLE - ADD : PAYME");
                                btSelected.successPayment();
                            }
                            checkPricePagamentiMisti(null);
                        } else {
                            // Without the electronic module, a filled PayMe button asks to clear
                            // everything and close on PayMe.
                            ConfirmDialog dialog = new ConfirmDialog(mContext);
                            dialog.setTitle(R.string.warning);
                            dialog.setSubtitle(R.string.closeInPayMe);
                            dialog.setPositiveButton(R.string.yes, v -> {
                                p_clear.performClick();
                                btPayMe.setMoney(getCurrentTotale());
                                checkPricePagamentiMisti(null);
                            });
                            dialog.setNegativeButton(R.string.cancel, null);
                            dialog.show();
                        }
                    }
                    break;
                // No break here: a prepaid click sets the card type and then falls into the gift
                // card code below. Any other path reaching that code keeps the GIFT_CARD value set
                // at the top of onClick.
                case R.id.button_prepagata:
                    pfidelityType = PFidelityType.PREPAGATA;
                case R.id.button_giftcard:
                    // Opens only while the value shown in pt2 is above zero. The card dialog gets
                    // iUpdateTotal so it can read and rewrite pt2 itself.
                    if (iUpdateTotal.getCurrentTotale() > 0) {
                        PagamentoPayedCardDialog dialog = new PagamentoPayedCardDialog(mContext, cassiere, itemCards.getUsedPayCards(pfidelityType), iUpdateTotal, pfidelityType);
                        // A final copy is needed because pfidelityType is reassigned above, so the
                        // lambda cannot capture it directly.
                        final PFidelityType finalPfidelityType = pfidelityType;
                        dialog.setOnDismissListener(dialogInterface -> {
                            // Replaces every stored card of this type with the dialog's result, so
                            // reopening the dialog does not count the same cards twice.
                            itemCards.removeBy(finalPfidelityType);
                            itemCards.addAll(dialog.getPayedCardBasics());
                            // btSelected is a field and is read when the dialog is dismissed, not
                            // when it is opened. It must still point to the button that opened
                            // this dialog.
                            btSelected.setMoney(itemCards.getTotale(finalPfidelityType));
                            MainLogger.getInstance(mContext).writeLog(cassiere, "UTILIZZO " + btSelected.getDescrizioneForma() + " TOTALE " + btSelected.getMoney());
                            checkPricePagamentiMisti(null);
                        });
                        dialog.show();
                        //nel ondismiss poi metto il totale nel btn
                    }
                    break;
            }

        }

    };

}
