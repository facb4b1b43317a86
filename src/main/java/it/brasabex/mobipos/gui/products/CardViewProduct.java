/*
 * Builds one product tile: the constructor inflates item_prodotto into this layout, sizes the
 * inner card to a column share of the tab width, fills title, price, currency, unit and icon, and
 * tags the card with its Prodotto. The click overrides pass each listener to both this wrapper and
 * the inner card.
 */
package it.brasabex.mobipos.gui.products;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.database.DBHandler;
import it.brasabex.mobipos.evalue.VenditaProdottoType;
import it.brasabex.mobipos.models.products.Prodotto;
import it.brasabex.mobipos.models.products.Uom;
import it.brasabex.utilslibrary.Utils;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * CardView personalizzata per la visualizzazione dei prodotti
 */
public class CardViewProduct extends LinearLayout {

    private final CardView llItemProdottoSezione;

    /**
     * The context must be an Activity because its inflater is taken by cast; with attachToRoot
     * true, row is this layout itself.
     */
    public CardViewProduct(Context context, Prodotto prodotto, int decimali, File iconaProdotto, int larghezzaTab, int columns) {
        super(context);

        View row = ((Activity) context).getLayoutInflater().inflate(R.layout.item_prodotto, this, true);

        this.llItemProdottoSezione = row.findViewById(R.id.llItemProdottoSezione);

        LinearLayout llPrezzo = row.findViewById(R.id.llPrezzo);

        //Calcolo le dimensioni della cardView
        TableRow.LayoutParams params = new TableRow.LayoutParams(larghezzaTab / columns, TableRow.LayoutParams.WRAP_CONTENT);
        // Integer division: 1000 px over 3 columns gives 333 each and drops the remainder, while
        // zero columns throws ArithmeticException.
        this.llItemProdottoSezione.setLayoutParams(params);

        TextView textViewTitolo = row.findViewById(R.id.titolo);
        TextView textViewPrezzo = row.findViewById(R.id.sovraprezzo);
        textViewPrezzo.setTypeface(null, Typeface.BOLD);

        TextView textViewBottomText = row.findViewById(R.id.uom);
        TextView textViewCurrency = row.findViewById(R.id.txtCurrency);
        textViewBottomText.setTypeface(null, Typeface.BOLD);

        // Lowercases with the default locale, then capitalizes only the first character, so COCA
        // COLA becomes Coca cola.
        textViewTitolo.setText(StringUtils.capitalize(prodotto.getDescrizioneScontrino().toLowerCase(Locale.getDefault())));
        textViewCurrency.setText(DigitUtils.currencySymbol());

        Uom uom = DBHandler.getInstance(context).getUomFromProductId(prodotto.getId());
        String choise;
        // No unit leaves the bottom text empty; a unit code KG shows as /KG.
        if (uom != null) {
            choise = "/" + uom.getCodice();
        } else {
            choise = "";
        }

        textViewPrezzo.setText(Utils.customDecimalFormat(prodotto.getPrice(), decimali));

        // INVISIBLE keeps the price block's space in the layout, unlike GONE.
        if (prodotto.getPrice() == 0 || prodotto.getTipoDiVendita().equals(VenditaProdottoType.LIBERO)) {
            //Nascondo il prezzo
            llPrezzo.setVisibility(INVISIBLE);
        }

        textViewBottomText.setText(choise);

        ImageView imageView = row.findViewById(R.id.icona);
        Picasso.get().load(iconaProdotto).into(imageView);

        // Only the inner card gets the tag, so listeners find the Prodotto on the view they
        // receive when that card is tapped.
        this.llItemProdottoSezione.setTag(prodotto);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // Registering on the inner card too lets its taps reach the same listener.
        this.llItemProdottoSezione.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        super.setOnLongClickListener(l);
        this.llItemProdottoSezione.setOnLongClickListener(l);
    }
}
