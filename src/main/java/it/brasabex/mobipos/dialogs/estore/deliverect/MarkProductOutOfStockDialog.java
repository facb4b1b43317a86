/*
 * Lets the user pick how long a product should be marked out of stock. onCreate wires one shared
 * click listener to the close button and the eight duration rows, and labels the dialog with the
 * product's code and title. Any click records the matching enum constant, or null for anything
 * else, and dismisses the dialog. The caller reads the choice through getTypeOfOutOfStock once the
 * dialog is gone.
 */
package it.brasabex.mobipos.dialogs.estore.deliverect;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;
import it.brasabex.mobipos.models.estore.deliverect.OutOfStock;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkProductOutOfStockDialog extends BasicDialog {

    private final JSONObject jProduct;
    /**
     * Stays null until a duration row is clicked; the close button, or any dismissal that skips
     * the listener, leaves it null.
     */
    private OutOfStock.typeOfDeliverectOutOfStock selectedType;

    private ImageButton close;

    private LinearLayout one;
    private LinearLayout two;
    private LinearLayout four;
    private LinearLayout six;
    private LinearLayout twelve;
    private LinearLayout twentyFour;
    private LinearLayout endOfDay;
    private LinearLayout unlimited;
    private TextView txtProdotto;

    public MarkProductOutOfStockDialog(Context context, JSONObject jProduct) {
        super(context);
        this.jProduct = jProduct;
    }

    /**
     * Only meaningful after dismissal; a null result means no duration was chosen, so callers must
     * check for it.
     */
    public OutOfStock.typeOfDeliverectOutOfStock getTypeOfOutOfStock() {
        return selectedType;
    }

    @Override
    protected void bindView() {
        close = findViewById(R.id.close);
        one = findViewById(R.id.one);
        two = findViewById(R.id.two);
        four = findViewById(R.id.four);
        twelve = findViewById(R.id.twelve);
        twentyFour = findViewById(R.id.twentyfour);
        endOfDay = findViewById(R.id.endOfDay);
        six = findViewById(R.id.six);
        unlimited = findViewById(R.id.unlimited);
        txtProdotto = findViewById(R.id.txtProdotto);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_mark_product_outofstock);

        // These calls need the fields assigned in bindView to be set by now; any of them still
        // null would throw here.
        close.setOnClickListener(clickListenerEvent);
        one.setOnClickListener(clickListenerEvent);
        two.setOnClickListener(clickListenerEvent);
        four.setOnClickListener(clickListenerEvent);
        six.setOnClickListener(clickListenerEvent);
        twelve.setOnClickListener(clickListenerEvent);
        twentyFour.setOnClickListener(clickListenerEvent);
        endOfDay.setOnClickListener(clickListenerEvent);
        unlimited.setOnClickListener(clickListenerEvent);

        // The label reads as code, then title: codice "A12" and titolo "Pizza" give "A12 - Pizza".
        // If either key is missing, getString throws before setText, so the label keeps its layout
        // text and an error message is shown instead.
        try {
            txtProdotto.setText(jProduct.getString("codice") + " - " + jProduct.getString("titolo"));
        } catch (JSONException e) {
            e.printStackTrace();
            MessageController.generateMessage(getMContext(), DialogType.ERROR, getString(R.string.warning), getString(R.string.errorExceptionMsg, e.getMessage()));
        }
    }

    /**
     * Each duration row maps to exactly one enum constant, and the listener dismisses after every
     * click, so one tap both selects and closes.
     */
    private final View.OnClickListener clickListenerEvent = view -> {
        switch (view.getId()) {
            case R.id.one:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.ONE_HOUR;
                break;
            case R.id.two:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.TWO_HOURS;
                break;
            case R.id.four:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.FOUR_HOURS;
                break;
            case R.id.six:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.SIX_HOURS;
                break;
            case R.id.twelve:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.TWELVE_HOURS;
                break;
            case R.id.twentyfour:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.TWENTYFOUR_HOURS;
                break;
            case R.id.endOfDay:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.END_OF_DAY;
                break;
            case R.id.unlimited:
                selectedType = OutOfStock.typeOfDeliverectOutOfStock.UNLIMITED;
                break;
            // Reached by the close button, which has no case of its own, so closing reports null.
            default:
                selectedType = null;
        }
        dismiss();
    };
}
