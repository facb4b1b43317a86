package it.brasabex.mobipos.gui.products;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.evalue.VenditaProdottoType;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.utilslibrary.Utils;

/**
 * Product key of the counter screen: receipt description and price, one column of the grid wide.
 * The tag holds the product that a click sells.
 */
public class ProductButton extends AppCompatButton {

    public ProductButton(Context context, Prodotto prodotto, int decimali, int larghezzaTab, int columns) {
        super(context);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = larghezzaTab / Math.max(1, columns);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(params);
        setAllCaps(false);
        setTextColor(Color.WHITE);
        setMinHeight(getResources().getDimensionPixelSize(R.dimen.category_button_height));
        setBackgroundColor(getResources().getColor(R.color.product_default, null));
        String testo = prodotto.getDescrizioneScontrino();
        // Free-price products and products without a price show no price.
        if (prodotto.getPrice() != 0 && !prodotto.getTipoDiVendita().equals(VenditaProdottoType.LIBERO))
            testo += "\n" + Utils.customDecimalFormat(prodotto.getPrice(), decimali) + " " + DigitUtils.currencySymbol();
        setText(testo);
        setTag(prodotto);
    }
}
