package it.brasabex.mobipos.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.utilslibrary.Utils;

/**
 * A form of payment on the payment screen: its name and, under it, the amount put on it (empty
 * until used). The form is the button's tag. Its colour tells the state: plain, being paid
 * (startPayment) and paid (successPayment).
 */
public class PaymentButton extends LinearLayout {

    /** The fixed buttons of the payment screen by index: cash, cards, cheques, credit... */
    private static final int[] FIXED_IDS = {R.id.button_contanti, R.id.button_carte, R.id.button_assegni, R.id.button_credito,
            R.id.button_credito_fattura, R.id.button_satispay_arg, R.id.button_payme, R.id.button_giftcard, R.id.button_prepagata};

    private final FormePagamentoAbstract formaPagamento;
    private final TextView txtMoney;
    private int typeArrotondamento;

    /** One of the fixed buttons (index 0 cash ... 8 prepaid card), found by its id. */
    public PaymentButton(Context context, int index, FormePagamentoAbstract formaPagamento, int size) {
        this(context, formaPagamento, size);
        setId(FIXED_IDS[index]);
    }

    /** A form of payment of the till's list; size is the button's width (0 lets it wrap). */
    public PaymentButton(Context context, FormePagamentoAbstract formaPagamento, int size) {
        super(context);
        this.formaPagamento = formaPagamento;
        setTag(formaPagamento);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setPadding(8, 8, 8, 8);
        setLayoutParams(new ViewGroup.LayoutParams(size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView txtDescrizione = new TextView(context);
        txtDescrizione.setGravity(Gravity.CENTER);
        txtDescrizione.setTypeface(Typeface.DEFAULT_BOLD);
        txtDescrizione.setText(formaPagamento.getDescrizione());
        txtMoney = new TextView(context);
        txtMoney.setGravity(Gravity.CENTER);
        txtMoney.setTextSize(18);
        addView(txtDescrizione);
        addView(txtMoney);
        defaultPayment();
    }

    public String getDescrizioneForma() {
        return formaPagamento.getDescrizione();
    }

    public int getTipoFormaPagamento() {
        return formaPagamento.getTipo();
    }

    public TextView getTextView() {
        return txtMoney;
    }

    public boolean isTextEmpty() {
        return txtMoney.getText().toString().trim().isEmpty();
    }

    public double getMoney() {
        return Utils.zeroIfNullOrEmpty(txtMoney.getText().toString());
    }

    public void setMoney(double money) {
        txtMoney.setText(Utils.decimalFormat(money));
    }

    /** The amount as the screen already shows it (a formatted total). */
    public void setMoney(String money) {
        txtMoney.setText(money);
    }

    /** Clears the amount and goes back to the plain colour. */
    public void resetPayment() {
        txtMoney.setText("");
        defaultPayment();
    }

    public void defaultPayment() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paymentDefault));
    }

    public void startPayment() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paymentStarted));
    }

    public void successPayment() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.paymentPaid));
    }

    /** 1 when the cash amount is the rounded total, 0 otherwise. */
    public int getTypeArrotondamento() {
        return typeArrotondamento;
    }

    public void setTypeArrotondamento(int typeArrotondamento) {
        this.typeArrotondamento = typeArrotondamento;
    }

    /** A disabled button is shown faded. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
