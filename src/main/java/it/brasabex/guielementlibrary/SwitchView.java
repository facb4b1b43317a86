/*
 * A switch with a text label inside a clickable background container, inflated from switch_layout.
 * The view registers itself as the switch's checked-change listener and as the container's click
 * listener. It then forwards both events to listeners the caller stores through
 * setOnCheckedChangeListener and setOnClickListener. A tap on the container flips the switch while
 * the view is enabled. The flip fires the checked-change callback first, and after that the
 * caller's click listener runs.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.apache.commons.lang3.StringUtils;

public class SwitchView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private SwitchCompat viewSwitch;
    private String label;
    private TextView txtLabel;
    private int backgroundView;
    private LinearLayout llBackground;
    private float fontSize;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private int colorText;
    private View.OnClickListener onClickListener;

    public SwitchView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_layout, this, true);

        preinit(null);

        init();
    }

    public SwitchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.switch_layout, this, true);

        this.preinit(attributeSet);

        init();
    }

    /**
     * With no attribute set, the same defaults as the XML path are used: size 14, an empty label,
     * and 0 for the background and color, which both mean unset.
     */
    private void preinit(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = null;
            try {
                attributes = getContext().obtainStyledAttributes(attrs, R.styleable.SwitchView, 0, 0);
                // getDimension returns pixels, and init() applies the size with COMPLEX_UNIT_PX,
                // so the default 14 is 14 px.
                fontSize = attributes.getDimension(R.styleable.SwitchView_fontSize, 14);
                label = "" + (attributes.getText(R.styleable.SwitchView_labelSwitch) == null ? "" : attributes.getText(R.styleable.SwitchView_labelSwitch));
                backgroundView = attributes.getResourceId(R.styleable.SwitchView_backgroundSwitch, 0);
                colorText = attributes.getColor(R.styleable.SwitchView_colorText, 0);
            } finally {
                if (attributes != null) {
                    attributes.recycle();
                }
            }
        } else {
            fontSize = 14;
            label = "";
            backgroundView = 0;
            colorText = 0;
        }
    }

    private void init() {
        viewSwitch = (SwitchCompat) findViewById(R.id.viewSwitch);
        txtLabel = (TextView) findViewById(R.id.txtLabel);
        llBackground = (LinearLayout) findViewById(R.id.llBackground);

        // An empty label leaves the text from the inflated layout as it is.
        if (StringUtils.isNotEmpty(label)) {
            txtLabel.setText(label);
        }

        txtLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        if (backgroundView != 0) {
            llBackground.setBackgroundResource(backgroundView);
        }
        if (colorText != 0) {
            txtLabel.setTextColor(colorText);
        }

        // Registering this view, instead of the caller's listener, lets the caller swap listeners
        // later without re-registering on the switch.
        viewSwitch.setOnCheckedChangeListener(this);

        llBackground.setOnClickListener(this);
    }

    public boolean isChecked() {
        return viewSwitch.isChecked();
    }

    public void setChecked(boolean checked) {
        viewSwitch.setChecked(checked);
    }

    /**
     * Stored only; the switch keeps this view as its listener and forwards each change to it.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    public void setLabel(String label) {
        this.label = label;
        if (txtLabel != null) {
            txtLabel.setText(label);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(compoundButton, b);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        viewSwitch.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        // Only the background container is registered with this listener. The outer isEnabled()
        // check is needed because setEnabled disables the switch but not the container.
        if (view instanceof LinearLayout && isEnabled()) {
            viewSwitch.setChecked(!viewSwitch.isChecked());

            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
        }
    }

    /**
     * Overridden so the caller's listener is not attached to this view. It runs only after a
     * container tap has flipped the switch.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
