/*
 * A labelled drop-down list that wraps a spinner and a caption text from the inflated
 * spinner_layout. Both constructors inflate the layout; the attribute-set constructor then reads
 * the caption text, size and color, the item layout and the entries; init() looks up the child
 * views, styles the caption and builds an array adapter from the entries. Every setEntries
 * overload replaces the entries and reruns init(), so the adapter is rebuilt with whatever item
 * layout is current at that moment. Most other public methods pass straight through to the inner
 * spinner.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import it.brasabex.utilslibrary.interfaces.IString;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SpinnerView extends LinearLayout {

    private AppCompatSpinner spinnerCompat;
    private LinearLayout llMain;
    private TextView label;
    private int layoutAdapter;
    private CharSequence[] entries;
    private float fontSize;
    private String strLabel;
    private int colorText;

    /**
     * Reads the XML attributes into fields for init() to use. Defaults are the platform simple
     * spinner item layout, no entries (null), a size of 0 and black text. A missing textLabel
     * becomes "", which hides the caption. The TypedArray is recycled in finally, even if a read
     * throws.
     */
    private void preinit(AttributeSet attrs) {
        TypedArray attributes = null;
        try {
            attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SpinnerView, 0, 0);
            layoutAdapter = attributes.getResourceId(R.styleable.SpinnerView_layoutItem, android.R.layout.simple_spinner_item);
            entries = attributes.getTextArray(R.styleable.SpinnerView_items);
            fontSize = attributes.getDimension(R.styleable.SpinnerView_sizeLabel, 0);
            strLabel = "" + (attributes.getText(R.styleable.SpinnerView_textLabel) == null ? "" : attributes.getText(R.styleable.SpinnerView_textLabel));
            colorText = attributes.getColor(R.styleable.SpinnerView_colorLabel, Color.parseColor("#000000"));
        } finally {
            if (attributes != null) {
                attributes.recycle();
            }
        }
    }

    public SpinnerView(Context context) {
        super(context);
        // No attributes are read here, so strLabel stays null, fontSize 0 and colorText 0, and
        // init() hides the caption.
        layoutAdapter = android.R.layout.simple_spinner_item;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner_layout, this, true);

        init();
    }

    public SpinnerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner_layout, this, true);

        this.preinit(attributeSet);

        init();
    }

    /**
     * Does not rebuild the adapter; the new layout is used only when a later setEntries call runs
     * init().
     */
    public void setLayoutAdapter(int layoutAdapter) {
        this.layoutAdapter = layoutAdapter;
    }

    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        init();
    }

    /**
     * Converts each element to its display text with the mapper, keeping the input order, then
     * rebuilds the adapter.
     */
    public <T> void setEntries(T[] in, IString<T> mapper) {
        entries = new CharSequence[in.length];
        for (int index = 0; index < in.length; index++) {
            entries[index] = mapper.mapto(in[index]);
        }
        init();
    }

    /**
     * Copies the list into an array and delegates to the array overload.
     */
    public void setEntries(ArrayList<CharSequence> entries) {
        this.setEntries(entries.toArray(new CharSequence[0]));
    }

    public <T> void setEntries(ArrayList<T> in, IString<T> mapper) {
        entries = new CharSequence[in.size()];
        for (int index = 0; index < in.size(); index++) {
            entries[index] = mapper.mapto(in.get(index));
        }
        init();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        // Also tags the inner spinner, so listeners that receive the spinner as the parent view
        // can read the same tag.
        this.spinnerCompat.setTag(tag);
    }

    /**
     * Runs at construction and after each setEntries call, so the child lookups and caption
     * styling are repeated each time.
     */
    private void init() {
        spinnerCompat = (AppCompatSpinner) findViewById(R.id.spinnerCompat);
        label = (TextView) findViewById(R.id.labelData);
        llMain = (LinearLayout) findViewById(R.id.llMainData);

        if (StringUtils.isNotEmpty(strLabel)) {
            label.setText(strLabel);
            label.setVisibility(View.VISIBLE);
            // A size of 0 means none was given, so the layout's own text size is kept. A value
            // that is set is applied in pixels because getDimension returns pixels.
            if (fontSize != 0) {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }
            // A colorText of 0 is treated as unset and skipped; the black default from preinit is
            // non-zero, so it is still applied.
            if (colorText != 0) {
                label.setTextColor(colorText);
            }
        } else {
            label.setVisibility(View.GONE);
        }
        if (entries != null) {
            // A new adapter replaces any adapter set earlier through setAdapter, and this happens
            // on every setEntries call.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), layoutAdapter, entries);
            spinnerCompat.setAdapter(adapter);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        spinnerCompat.setEnabled(enabled);
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        spinnerCompat.setOnItemSelectedListener(listener);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        spinnerCompat.setSelected(selected);
    }

    public void setSelection(int position) {
        spinnerCompat.setSelection(position);
    }

    public void setSelection(int position, boolean animate) {
        spinnerCompat.setSelection(position, animate);
    }

    public int getSelectedItemPosition() {
        return spinnerCompat.getSelectedItemPosition();
    }

    public void setAdapter(SpinnerAdapter adapter) {
        spinnerCompat.setAdapter(adapter);
    }

    public Object getSelectedItem() {
        return spinnerCompat.getSelectedItem();
    }

    /**
     * Returns the length of the entries array when one has been set. Only when there are no
     * entries does it fall back to the spinner's own item count.
     */
    public int getCount() {
        if (entries != null) {
            return entries.length;
        }
        return spinnerCompat.getCount();
    }

    public SpinnerAdapter getAdapter() {
        return spinnerCompat.getAdapter();
    }
}
