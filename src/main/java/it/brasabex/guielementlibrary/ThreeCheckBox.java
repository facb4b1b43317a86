package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A check box for "select all" headers, with a third state, INDETERMINATE, that the code sets when
 * only some rows are selected. A tap goes to CHECKED from UNCHECKED or INDETERMINATE, and to
 * UNCHECKED from CHECKED; the checked-change listener then reads getState().
 */
public class ThreeCheckBox extends AppCompatCheckBox {

    public enum eNumState {
        UNCHECKED, CHECKED, INDETERMINATE
    }

    private eNumState state;

    public ThreeCheckBox(Context context) {
        this(context, null);
    }

    public ThreeCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThreeCheckBox, 0, 0);
            try {
                if (a.hasValue(R.styleable.ThreeCheckBox_color))
                    setSupportButtonTintList(ColorStateList.valueOf(a.getColor(R.styleable.ThreeCheckBox_color, 0)));
            } finally {
                a.recycle();
            }
        }
        setState(isChecked() ? eNumState.CHECKED : eNumState.UNCHECKED);
    }

    public eNumState getState() {
        return state;
    }

    public void setState(eNumState state) {
        this.state = state;
        setButtonDrawable(state == eNumState.CHECKED ? R.drawable.ic_checkbox_check
                : state == eNumState.INDETERMINATE ? R.drawable.ic_checkbox_indeterminate : R.drawable.ic_checkbox_uncheked);
        // the listener runs on a change of the checked flag, with the new state already set
        super.setChecked(state == eNumState.CHECKED);
    }

    @Override
    public void setChecked(boolean checked) {
        if (state == null)
            super.setChecked(checked); // from the super constructor
        else
            setState(checked ? eNumState.CHECKED : eNumState.UNCHECKED);
    }

    @Override
    public void toggle() {
        setState(state == eNumState.CHECKED ? eNumState.UNCHECKED : eNumState.CHECKED);
    }
}
