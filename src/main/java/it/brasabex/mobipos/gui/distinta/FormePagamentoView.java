package it.brasabex.mobipos.gui.distinta;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.formepagamento.FormePagamentoAbstract;
import it.brasabex.utilslibrary.Utils;

/**
 * A payment method of the cash count, as a button showing its name and the amount counted. The
 * open one (whose sub methods are shown) is marked in the accent colour.
 */
public class FormePagamentoView<T extends FormePagamentoAbstract> extends AppCompatButton {

    private final T formaPagamento;
    private double totale;

    public FormePagamentoView(Context context, T formaPagamento) {
        super(context);
        this.formaPagamento = formaPagamento;
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setAllCaps(false);
        updateOpen(false);
        setTotale(0);
    }

    public T getFormaPagamento() {
        return formaPagamento;
    }

    public void setHandler(View.OnClickListener handler) {
        setOnClickListener(handler);
    }

    public double getTotale() {
        return totale;
    }

    public void setTotale(double totale) {
        this.totale = totale;
        setText(formaPagamento.getDescrizione() + "   " + Utils.decimalFormat(totale));
    }

    public void updateOpen(boolean open) {
        setBackgroundColor(getResources().getColor(open ? R.color.colorAccent : R.color.WhiteSmoke, getContext().getTheme()));
    }
}
