/*
 * Builds one list row for an ItemContoRomana. It inflates a layout into itself and shows the
 * 1-based position, the item's total with the currency symbol, a checkbox holding the item's
 * selected flag, and a spinner of strings set to match the item's voce generica. Clicks on the
 * checkbox and both image buttons, and spinner selections, go to listeners that the owner
 * registers. Every child carries the row index as its tag, so one shared listener can tell rows
 * apart. After each forwarded selection the spinner is set again from the item, so it shows
 * whatever value the item holds once the listener has run.
 */
package it.brasabex.mobipos.gui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brasabex.guielementlibrary.SpinnerView;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.mobipos.R;
import it.brasabex.mobipos.models.ItemContoRomana;
import it.brasabex.utilslibrary.Utils;

public class ItemContoView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private final ItemContoRomana itemContoRomana;
    private ArrayAdapter<String> adapter;

    private final TextView txtPos;
    private final ImageButton btAddVoce;
    private final ImageButton btEditImporto;
    private final TextView txtImporto;
    private final SpinnerView spnVoceGenerica;

    private final CheckBox chkBox;
    private View.OnClickListener handler;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public ItemContoView(Context context, int index, ItemContoRomana itemContoRomana, ArrayAdapter<String> adapter) {
        super(context);
        this.itemContoRomana = itemContoRomana;
        this.adapter = adapter;
        // The context is cast to Activity, so any other Context throws ClassCastException.
        // Inflating with attachToRoot true adds the layout as this view's child and returns this
        // view.
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.item_dialog_conto_romana, this, true);
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));

        txtPos = view.findViewById(R.id.txtPos);
        btAddVoce = view.findViewById(R.id.btAddVoce);
        btEditImporto = view.findViewById(R.id.btEditImporto);
        txtImporto = view.findViewById(R.id.txtImporto);
        spnVoceGenerica = view.findViewById(R.id.spnVoceGenerica);
        chkBox = view.findViewById(R.id.chkBox);

        // Runs last because loadView uses the child views found just above.
        loadView(index);
    }

    /**
     * Case-insensitive linear search over the adapter. A value with no match, including null,
     * gives 0, so the first entry is shown. Example: with entries "Bar" and "Cucina", "cucina"
     * gives 1 and "Pizza" gives 0.
     */
    public int getPositionVoceGenerica(String value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equalsIgnoreCase(value)) {
                return i;
            }
        }

        return 0;
    }

    public void updateAdapter(ArrayAdapter<String> adapter) {
        this.adapter = adapter;
        spnVoceGenerica.setAdapter(adapter);
        updateSpinner();
    }

    public void updateSpinner() {
        spnVoceGenerica.setSelection(getPositionVoceGenerica(itemContoRomana.getVenditaVoceGenerica().getVoceGenerica()), false);
    }

    private void loadView(int index) {
        chkBox.setChecked(itemContoRomana.isSelected());
        chkBox.setOnClickListener(this);
        btAddVoce.setOnClickListener(this);
        btEditImporto.setOnClickListener(this);
        chkBox.setTag(index);
        btAddVoce.setTag(index);
        btEditImporto.setTag(index);

        spnVoceGenerica.setAdapter(adapter);
        updateSpinner();

        // Shown 1-based: index 0 displays "1".
        txtPos.setText(String.valueOf(index + 1));
        txtImporto.setText(Utils.decimalFormat(itemContoRomana.getTotale()) + " " + DigitUtils.currencySymbol());
        spnVoceGenerica.setTag(index);
        spnVoceGenerica.setOnItemSelectedListener(this);
    }

    @Override
    public void onClick(View view) {
        if (handler != null) {
            handler.onClick(view);
        }
    }

    /**
     * Registers no click listener on the row itself. The handler only receives clicks forwarded
     * from the checkbox and the two buttons, and it gets that child as the view.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        handler = l;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
        onItemSelectedListener = l;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(adapterView, view, i, l);
        }

        updateSpinner();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onNothingSelected(adapterView);
        }
    }
}
