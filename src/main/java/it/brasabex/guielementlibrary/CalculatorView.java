/*
 * A numeric keypad view whose twelve buttons come from an inflated layout and write amounts into a
 * target TextView, found by id once attached or set directly. Each constructor inflates the
 * layout, reads XML attributes in preinit and then styles and wires the keys in init; that order
 * is required because init reads the fields preinit fills and looks up buttons the inflation
 * created. Every press goes through onClick, which reads the button's tag as a key code and first
 * notifies an optional outside listener. It then cleans the current text and either appends the
 * key within the allowed decimals or, in cents mode, rebuilds the amount by shifting digits and
 * dividing by 100. Setters change decimals, cents mode, colours and backgrounds after
 * construction.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.gridlayout.widget.GridLayout;

import it.brasabex.guielementlibrary.utils.DesignController;
import it.brasabex.guielementlibrary.utils.DigitUtils;
import it.brasabex.guielementlibrary.utils.PrecisionView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The view is itself the click listener of all twelve keys, so one onClick handles every press.
 */
public class CalculatorView extends LinearLayoutCompat implements View.OnClickListener {
    /**
     * Receives all output; while null, presses still reach the outside handler but setTextDigit
     * writes nothing.
     */
    private TextView txtToWrite;
    /**
     * Texts that make the next press start from empty, either on an exact match or when contained
     * anywhere in the current text; init seeds it with the "ERROR" text that onClick writes on
     * failure.
     */
    private ArrayList<String> stringToIgnore;
    private View.OnClickListener handler;
    /**
     * Set once the view is attached; before that, getRootView would not reach the window's views,
     * so setResIdTxt only stores the id.
     */
    private boolean isAttached = false;
    /**
     * Cash-register mode: digits enter from the right as cents and the decimal count is pinned to
     * 2.
     */
    private boolean inCentesimi = false;
    /**
     * When false, a current text of "0" or "00" is dropped before the next key is appended, so "0"
     * then "5" gives "5" rather than "05".
     */
    private boolean useZero;
    /**
     * Recomputed as decimali == 0 or dividerAsCancelAttr by every path that changes decimali, so
     * the separator key turns into CL whenever no decimals are allowed.
     */
    private boolean dividerAsCancel;
    /** The dividerAsCancel attribute, which keeps the CL key whatever the decimals. */
    private boolean dividerAsCancelAttr;

    /**
     * Zero means no target id; onAttachedToWindow only looks the TextView up when this is
     * non-zero.
     */
    private int resIDTxt;
    /**
     * Maximum digits accepted after the separator in normal mode; at 0 the separator key becomes
     * CL.
     */
    private int decimali;
    private int resBgTasti;
    private int resBgDivider;

    private int resColorText;
    private int resColorTextDivider;

    /**
     * Pixel sizes from getDimension; the default -1 means not set, and init only applies values
     * above 0.
     */
    private float heightTasti;
    private float widthTasti;
    private float elevention;
    /**
     * Pixel text size; exactly 16 is treated as not set and leaves the layout's own text size on
     * the keys.
     */
    private float sizeTasti;
    /**
     * Pixel margin; exactly 0.1f is treated as not set, and any other value, including 0, replaces
     * the layout margins.
     */
    private float margin;

    private Button btOne;
    private Button btTwo;
    private Button btThree;
    private Button btFour;
    private Button btFive;
    private Button btSix;
    private Button btSeven;
    private Button btEight;
    private Button btNine;
    private Button btZero;
    private Button btDoubleZero;
    /**
     * Dual-purpose key: its tag and text are either the decimal separator or "CL", and onClick
     * acts on the tag.
     */
    private Button btSeparetor;

    public CalculatorView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view puts the buttons under it, so the findViewById calls in init can
        // find them.
        inflater.inflate(R.layout.calculator_layout, this, true);
        // No attribute set, so preinit takes every default.
        preinit(null);
        init();
    }

    public CalculatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calculator_layout, this, true);
        preinit(attrs);
        init();
    }

    private void preinit(AttributeSet attributeSet) {
        TypedArray a = null;
        try {
            // The styleable holds this view's custom attributes; the default style and resource
            // are 0, so unset attributes fall back to the defaults given below.
            a = getContext().obtainStyledAttributes(attributeSet, R.styleable.CalculatorView, 0, 0);
            resBgTasti = a.getResourceId(R.styleable.CalculatorView_bgTasti, R.drawable.digit_base_button_selector);
            // Without its own attribute, the separator key reuses the digit-key background; the
            // same fallback applies to its text colour below.
            resBgDivider = a.getResourceId(R.styleable.CalculatorView_bgTastiDivider, resBgTasti);
            resColorText = a.getColor(R.styleable.CalculatorView_textColorTasti, Color.parseColor("#f5f5f5"));
            resColorTextDivider = a.getColor(R.styleable.CalculatorView_textColorTastiDivider, resColorText);
            heightTasti = a.getDimension(R.styleable.CalculatorView_heightBt, -1);
            widthTasti = a.getDimension(R.styleable.CalculatorView_widthBt, -1);
            inCentesimi = a.getBoolean(R.styleable.CalculatorView_inCentesimi, false);
            // In cents mode the decimali attribute is not read at all and the count is fixed at 2.
            decimali = (!inCentesimi) ? a.getInteger(R.styleable.CalculatorView_decimali, 2) : 2;
            resIDTxt = a.getResourceId(R.styleable.CalculatorView_idText, 0);
            elevention = a.getDimension(R.styleable.CalculatorView_buttonElevention, 0);
            margin = a.getDimension(R.styleable.CalculatorView_margin, 0.1f);
            useZero = a.getBoolean(R.styleable.CalculatorView_useZeroStart, false);
            dividerAsCancelAttr = a.getBoolean(R.styleable.CalculatorView_dividerAsCancel, false);
            // Example: decimali = 0 with the attribute false still gives true, so the separator
            // becomes CL.
            dividerAsCancel = (decimali == 0) || dividerAsCancelAttr;
            sizeTasti = a.getDimension(R.styleable.CalculatorView_sizeTasti, 16);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            if (a != null) {
                a.recycle();
            }
        }
    }

    /**
     * Imposta il numero di cifre decimali accettate; in modalità centesimi resta sempre 2.
     * Con 0 decimali il tasto separatore diventa tasto di cancellazione.
     *
     * @param valore numero di cifre decimali
     */
    public void setAPeso(int valore) {
        // In cents mode the argument is ignored and 2 is kept; otherwise, for example, setAPeso(0)
        // sets no decimals and turns the separator into CL.
        decimali = (inCentesimi) ? 2 : valore;
        dividerAsCancel = (decimali == 0) || dividerAsCancelAttr;
        updateDivider();
    }

    /**
     * Se impostato su true deve avere l'aspetto di una vera cassa in cui viene premuto solo il tasto decimali e i centesimi vengono inseriti automaticamente.
     *
     * @param inCentesimi se impostato su true il componente deve avere l'aspetto di una vera cassa.
     */
    public void setInCentesimi(boolean inCentesimi) {
        this.inCentesimi = inCentesimi;
        // Switching cents mode off keeps the current count, which is 2 if cents mode had forced
        // it; call setAPeso afterwards to choose another.
        decimali = (inCentesimi) ? 2 : decimali;
        dividerAsCancel = (decimali == 0) || dividerAsCancelAttr;
        updateDivider();
    }

    /**
     * Programma la view su quale elemento di tipo TextView inserire il valore selezionato.
     *
     * @param idTxt id della resource di tipo TextView
     */
    public void setResIdTxt(int idTxt) {
        this.resIDTxt = idTxt;
        // Before attachment the id is only stored and onAttachedToWindow resolves it later.
        if (isAttached) {
            setTxtToWrite((TextView) getRootView().findViewById(idTxt));
        }
    }

    /**
     * Sets the target directly; if a non-zero id is stored, the next attachment replaces it with
     * the TextView found by that id.
     */
    public void setTxtToWrite(TextView txt) {
        txtToWrite = txt;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        // A non-zero id takes precedence over any TextView given through setTxtToWrite, and a
        // missing id yields null.
        if (resIDTxt != 0) {
            txtToWrite = (TextView) getRootView().findViewById(resIDTxt);
        }
    }

    /**
     * Switches the separator to CL, or back to the decimal separator when decimals are taken again.
     */
    private void updateDivider() {
        // Both tag and text change because onClick reads the tag while the user sees the text.
        if (dividerAsCancel) {
            this.btSeparetor.setTag("CL");
            this.btSeparetor.setText("CL");
        } else {
            this.btSeparetor.setTag(DigitUtils.getDecimalSeparator());
            this.btSeparetor.setText(DigitUtils.getDecimalSeparator());
        }
    }

    /**
     * Relies on the list created at the end of init, which both constructors run; duplicates are
     * kept but matching does not depend on them.
     */
    public void addStringsToIgnore(String... values) {
        stringToIgnore.addAll(Arrays.asList(values));
    }

    /**
     * Looks up the keys and applies the styling fields read by preinit, so it must follow both
     * inflation and preinit.
     */
    private void init() {
        btOne = findViewById(R.id.one);
        btTwo = findViewById(R.id.two);
        btThree = findViewById(R.id.three);
        btFour = findViewById(R.id.four);
        btFive = findViewById(R.id.five);
        btSix = findViewById(R.id.six);
        btSeven = findViewById(R.id.seven);
        btEight = findViewById(R.id.eight);
        btNine = findViewById(R.id.nine);
        btZero = findViewById(R.id.zero);
        btDoubleZero = findViewById(R.id.doubleZero);
        btSeparetor = (Button) findViewById(R.id.separetor);

        // The separator tag starts as the separator and is overwritten with "CL" when needed,
        // matching updateDivider.
        btSeparetor.setTag(DigitUtils.getDecimalSeparator());
        btSeparetor.setText(DigitUtils.getDecimalSeparator());
        if (dividerAsCancel) {
            this.btSeparetor.setTag("CL");
            this.btSeparetor.setText("CL");
        }

        // Sizes are pixels from getDimension, hence COMPLEX_UNIT_PX rather than the default sp
        // unit.
        if (sizeTasti != 16) {
            btOne.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btTwo.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btThree.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btFour.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btFive.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btSix.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btSeven.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btEight.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btNine.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btZero.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btDoubleZero.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
            btSeparetor.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeTasti);
        }

        // Height and width change the existing layout params in place; the casts to int drop any
        // fractional pixel.
        if (heightTasti > 0) {
            btOne.getLayoutParams().height = (int) heightTasti;
            btTwo.getLayoutParams().height = (int) heightTasti;
            btThree.getLayoutParams().height = (int) heightTasti;
            btFour.getLayoutParams().height = (int) heightTasti;
            btFive.getLayoutParams().height = (int) heightTasti;
            btSix.getLayoutParams().height = (int) heightTasti;
            btSeven.getLayoutParams().height = (int) heightTasti;
            btEight.getLayoutParams().height = (int) heightTasti;
            btNine.getLayoutParams().height = (int) heightTasti;
            btZero.getLayoutParams().height = (int) heightTasti;
            btDoubleZero.getLayoutParams().height = (int) heightTasti;
            btSeparetor.getLayoutParams().height = (int) heightTasti;
        }

        if (widthTasti > 0) {
            btOne.getLayoutParams().width = (int) widthTasti;
            btTwo.getLayoutParams().width = (int) widthTasti;
            btThree.getLayoutParams().width = (int) widthTasti;
            btFour.getLayoutParams().width = (int) widthTasti;
            btFive.getLayoutParams().width = (int) widthTasti;
            btSix.getLayoutParams().width = (int) widthTasti;
            btSeven.getLayoutParams().width = (int) widthTasti;
            btEight.getLayoutParams().width = (int) widthTasti;
            btNine.getLayoutParams().width = (int) widthTasti;
            btZero.getLayoutParams().width = (int) widthTasti;
            btDoubleZero.getLayoutParams().width = (int) widthTasti;
            btSeparetor.getLayoutParams().width = (int) widthTasti;
        }

        // setMargins alone does not set the relative start and end margins, so those are also set
        // for every key to keep the same spacing in right-to-left layouts.
        if (margin != 0.1f) {
            ((GridLayout.LayoutParams) btOne.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btTwo.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btThree.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btFour.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btFive.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btSix.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btSeven.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btEight.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btNine.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btZero.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btDoubleZero.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btSeparetor.getLayoutParams()).setMargins((int) margin, (int) margin, (int) margin, (int) margin);
            ((GridLayout.LayoutParams) btOne.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btOne.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btTwo.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btTwo.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btThree.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btThree.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btFour.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btFour.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btFive.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btFive.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btSix.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btSix.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btSeven.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btSeven.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btEight.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btEight.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btNine.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btNine.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btZero.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btZero.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btDoubleZero.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btDoubleZero.getLayoutParams()).setMarginEnd((int) margin);
            ((GridLayout.LayoutParams) btSeparetor.getLayoutParams()).setMarginStart((int) margin);
            ((GridLayout.LayoutParams) btSeparetor.getLayoutParams()).setMarginEnd((int) margin);
        }

        // The default elevation of 0 leaves the layout's elevation unchanged.
        if (elevention > 0) {
            btOne.setElevation(elevention);
            btTwo.setElevation(elevention);
            btThree.setElevation(elevention);
            btFour.setElevation(elevention);
            btFive.setElevation(elevention);
            btSix.setElevation(elevention);
            btSeven.setElevation(elevention);
            btEight.setElevation(elevention);
            btNine.setElevation(elevention);
            btZero.setElevation(elevention);
            btDoubleZero.setElevation(elevention);
            btSeparetor.setElevation(elevention);
        }

        // getDrawable is called once per key so each key gets its own drawable object with its own
        // pressed state, rather than all keys sharing one.
        btOne.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btTwo.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btThree.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btFour.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btFive.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btSix.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btSeven.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btEight.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btNine.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btZero.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btDoubleZero.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        // The separator has its own background and, below, its own text colour, both falling back
        // to the digit-key values in preinit.
        btSeparetor.setBackground(getResources().getDrawable(resBgDivider, getContext().getTheme()));

        btOne.setTextColor(resColorText);
        btTwo.setTextColor(resColorText);
        btThree.setTextColor(resColorText);
        btFour.setTextColor(resColorText);
        btFive.setTextColor(resColorText);
        btSix.setTextColor(resColorText);
        btSeven.setTextColor(resColorText);
        btEight.setTextColor(resColorText);
        btNine.setTextColor(resColorText);
        btZero.setTextColor(resColorText);
        btDoubleZero.setTextColor(resColorText);
        btSeparetor.setTextColor(resColorTextDivider);

        // All keys share this listener; onClick tells them apart only by their tags.
        btOne.setOnClickListener(this);
        btTwo.setOnClickListener(this);
        btThree.setOnClickListener(this);
        btFour.setOnClickListener(this);
        btFive.setOnClickListener(this);
        btSix.setOnClickListener(this);
        btSeven.setOnClickListener(this);
        btEight.setOnClickListener(this);
        btNine.setOnClickListener(this);
        btZero.setOnClickListener(this);
        btDoubleZero.setOnClickListener(this);
        btSeparetor.setOnClickListener(this);
        // Created last, after the buttons are wired; addStringsToIgnore would throw if called
        // before this point.
        stringToIgnore = new ArrayList<>();
        // Seeding "ERROR" means the text written after an exception is cleared by the next key
        // press.
        stringToIgnore.add("ERROR");
    }

    /**
     * The fraction-length limit used in normal mode; in cents mode the fraction is always
     * formatted to 2 places instead.
     */
    private int valueAfterSeparetor() {
        return decimali;
    }

    /**
     * Holds a single listener, so a new call replaces the previous one; it is notified before the
     * text changes and sees the old value.
     */
    public void addClickListner(View.OnClickListener handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        try {
            // A non-String tag or a null tag throws here or at the first comparison, and the catch
            // below writes "ERROR".
            String keyCode = (String) view.getTag();
            if (handler != null) {
                handler.onClick(view);
            }
            // Without a target the current text is empty, so the steps below build the value as if
            // typing from scratch.
            String tmpCurrentText = (txtToWrite != null) ? txtToWrite.getText().toString() : "";
            // CL shortens the text through DigitUtils.substring and returns at once, so it never
            // reaches the append logic; on empty text it does nothing.
            if (keyCode.equalsIgnoreCase("CL")) {
                if (!tmpCurrentText.isEmpty()) {
                    setTextDigit(DigitUtils.substring(tmpCurrentText, tmpCurrentText.length() - 1));
                }
                return;
            }
            boolean ignore = false;

            // Builds a run of decimali zeros, for example "00" for 2, to spot a zero placeholder
            // such as "0,00"; the guard keeps the width from being 0.
            if (decimali > 0) {
                String sriga = String.format("%" + decimali + "s", " ").replace(' ', '0');
                String[] decimalis = new String[0];
                if (tmpCurrentText.contains(".")) {
                    decimalis = tmpCurrentText.split("\\.");
                }

                // Runs after the dot split, so a text holding both characters is split on the
                // comma.
                if (tmpCurrentText.contains(",")) {
                    decimalis = tmpCurrentText.split(",");
                }


                if (decimalis.length > 1) {
                    // Example with two decimals: "0.00" splits into "0" and "00", both match, and
                    // the placeholder is thrown away so the next key starts a fresh value.
                    if (decimalis[1].trim().equalsIgnoreCase(sriga) && decimalis[0].trim().equalsIgnoreCase("0")) {
                        ignore = true;
                    }
                }
            }

            // Exact matches on the ignore list, the zero placeholder, and a bare "0" or "00"
            // without useZero all reset to empty before the key is applied.
            if (stringToIgnore.contains(tmpCurrentText) ||
                    ignore ||
                    ((tmpCurrentText.equalsIgnoreCase("00") || tmpCurrentText.equalsIgnoreCase("0")) && !useZero)
            ) {
                tmpCurrentText = "";
            } else {
                // A text that merely contains an ignored string, such as "ERROR" inside a longer
                // text, is reset as well.
                if (!stringToIgnore.isEmpty()) {
                    for (String s : stringToIgnore) {
                        if (tmpCurrentText.contains(s)) {
                            tmpCurrentText = "";
                            break;
                        }
                    }
                }
            }

            // Cents mode: the whole amount is rebuilt on each press instead of appending the key
            // character.
            if (inCentesimi) {
                // Pressing separator, 0 or 00 on empty text writes a zero amount, for example
                // "0,00" with a comma separator, instead of the value 0 divided by 100.
                if (tmpCurrentText.isEmpty() && (keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())
                        || keyCode.equalsIgnoreCase("00")
                        || keyCode.equalsIgnoreCase("0"))) {
                    keyCode = "0" + DigitUtils.getDecimalSeparator() + "00";
                    setTextDigit(keyCode);
                    return;
                }
                // Outside that case the separator key acts as "00", so it multiplies the amount by
                // 100: "1,50" becomes 150.00.
                if (keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                    keyCode = "00";
                }

                if (tmpCurrentText.trim().startsWith(".([A-Za-z]).*+")) {
                    tmpCurrentText = "";
                }

                // Handles text of the form "prefix letters amount": splitting on letter runs
                // yields the surrounding parts, and removing them leaves only the letters. Example
                // "2 x 1,50" gives tokens "2 " and " 1,50", the letters "x" and the amount "1,50".
                if (tmpCurrentText.matches(".*([A-Za-z]).*+")) {
                    String tokens[] = tmpCurrentText.split("([A-Za-z])+");
                    for (String t : tokens) {
                        tmpCurrentText = tmpCurrentText.replace(t, "");
                    }
                    String intero = (tokens.length > 1) ? tokens[1].trim() : "";

                    // A prefix with no amount yet, such as "2 x", behaves like empty text, and
                    // separator or zero keys write "2 x 0,00".
                    if (intero.isEmpty() && (keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())
                            || keyCode.equalsIgnoreCase("00")
                            || keyCode.equalsIgnoreCase("0"))) {
                        keyCode = "0" + DigitUtils.getDecimalSeparator() + "00";
                        setTextDigit(tokens[0].trim() + " " + tmpCurrentText + " " + keyCode);
                        return;
                    }
                    // Strips the separator, appends the key and divides by 100, rounding half up
                    // to 2 places; with a comma separator, "1,50" and key "5" give 1505 / 100 =
                    // 15.05. A non-numeric remnant makes parseDouble throw and ends in "ERROR".
                    double test = PrecisionView.round(Double.parseDouble(intero.replace(DigitUtils.getDecimalSeparator(), "") + keyCode) / 100, 2, BigDecimal.ROUND_HALF_UP);
                    // A digit string too long for a double parses as Infinity, and then the text
                    // is left unchanged.
                    if (!Double.isInfinite(test)) {
                        keyCode = PrecisionView.formatToDogit(test);
                        setTextDigit(tokens[0].trim() + " " + tmpCurrentText + " " + keyCode);
                    }

                } else {
                    // Same shift as above without a prefix: with a comma separator, "1,50" plus
                    // "7" gives 1507 / 100 = 15.07, and empty text plus "7" gives 0.07.
                    double test = PrecisionView.round(Double.parseDouble(tmpCurrentText.replace(DigitUtils.getDecimalSeparator(), "") + keyCode) / 100, 2, BigDecimal.ROUND_HALF_UP);
                    if (!Double.isInfinite(test)) {
                        String t = PrecisionView.formatToDogit(test);
                        setTextDigit(t);
                    }
                }
            } else {
                // Normal mode: a separator pressed first gets a leading zero, for example "0,".
                if (tmpCurrentText.isEmpty() && keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                    setTextDigit("0" + keyCode);
                    return;
                }
                // Same prefix, letters and amount split as in cents mode, but here the key is
                // appended as typed text.
                if (tmpCurrentText.matches(".*([A-Za-z]).*+")) {
                    String tokens[] = tmpCurrentText.split("([A-Za-z])+");
                    for (String t : tokens) {
                        tmpCurrentText = tmpCurrentText.replace(t, "");
                    }

                    String intero = (tokens.length > 1) ? tokens[1].trim() : "";
                    // While the amount has no separator, any key is appended, the separator
                    // included.
                    if (!intero.contains(DigitUtils.getDecimalSeparator())) {
                        intero += keyCode;
                        setTextDigit(tokens[0].trim() + " " + tmpCurrentText + " " + intero);
                        return;
                    }

                    if (!keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                        // The separator is used as a regex, and trailing empty strings are
                        // dropped, so "3," splits into one part and the next digit is accepted.
                        String[] parts = intero.split(DigitUtils.getRegDecimalSeparetor());
                        if (parts.length == 1) {
                            intero = intero + keyCode;
                            setTextDigit(tokens[0].trim() + " " + tmpCurrentText + " " + intero);
                            return;
                        }
                        // Accepts the key only if the fraction still fits: with 2 decimals "3,4"
                        // plus "5" gives "3,45", while "3,45" plus "6" or "3,4" plus "00" is
                        // silently ignored; a second separator never gets here.
                        if ((parts.length > 0) && (parts[1].length() + keyCode.length() <= valueAfterSeparetor())) {
                            intero = intero + keyCode;
                            setTextDigit(tokens[0].trim() + " " + tmpCurrentText + " " + intero);
                            return;
                        }
                    }

                } else {

                    // Without letters the same rules apply to the whole text: no separator yet
                    // means any key is appended.
                    if (!tmpCurrentText.contains(DigitUtils.getDecimalSeparator())) {
                        setTextDigit(tmpCurrentText + keyCode);
                        return;
                    }

                    // A second separator press falls through and changes nothing.
                    if (!keyCode.equalsIgnoreCase(DigitUtils.getDecimalSeparator())) {
                        String[] tokens = tmpCurrentText.split(DigitUtils.getRegDecimalSeparetor());
                        if (tokens.length == 1) {
                            setTextDigit(tmpCurrentText + keyCode);
                            return;
                        }
                        // Example with 2 decimals: "12,5" plus "0" is accepted as "12,50", and
                        // "12,50" plus "1" is refused because 2 + 1 > 2.
                        if ((tokens.length > 0) && (tokens[1].length() + keyCode.length() <= valueAfterSeparetor())) {
                            setTextDigit(tmpCurrentText + keyCode);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad tag or unparsable text, is printed and shown as "ERROR",
            // which the next press clears through the ignore list.
            e.printStackTrace();
            setTextDigit("ERROR");
        }
    }

    /**
     * Stores the value first so it is kept even if the keys are not yet found; only the eleven
     * non-separator keys change, and a separator that fell back to this background in preinit
     * keeps its old one.
     */
    public void setresBgTasti(int resBgTasti) {
        this.resBgTasti = resBgTasti;
        if (btOne == null) {
            return;
        }
        btOne.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btTwo.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btThree.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btFour.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btFive.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btSix.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btSeven.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btEight.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btNine.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btZero.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
        btDoubleZero.setBackground(getResources().getDrawable(resBgTasti, getContext().getTheme()));
    }

    /**
     * Changes only the separator key, independently of setresBgTasti.
     */
    public void setresBgDivider(int resBgDivider) {
        this.resBgDivider = resBgDivider;
        if (btSeparetor == null) {
            return;
        }
        btSeparetor.setBackground(getResources().getDrawable(resBgDivider, getContext().getTheme()));
    }

    /**
     * Recolours the eleven digit keys only; the separator colour is set through
     * setResColorTextDivider.
     */
    public void setResColorText(int resColorText) {
        this.resColorText = resColorText;

        if (btOne == null) {
            return;
        }

        btOne.setTextColor(resColorText);
        btTwo.setTextColor(resColorText);
        btThree.setTextColor(resColorText);
        btFour.setTextColor(resColorText);
        btFive.setTextColor(resColorText);
        btSix.setTextColor(resColorText);
        btSeven.setTextColor(resColorText);
        btEight.setTextColor(resColorText);
        btNine.setTextColor(resColorText);
        btZero.setTextColor(resColorText);
        btDoubleZero.setTextColor(resColorText);
    }

    public void setResColorTextDivider(int resColorTextDivider) {
        this.resColorTextDivider = resColorTextDivider;
        if (btSeparetor == null) {
            return;
        }
        btSeparetor.setTextColor(resColorTextDivider);
    }

    /**
     * The single write point for onClick and its branches; without a target TextView it does
     * nothing.
     */
    private void setTextDigit(String text) {
        if (txtToWrite != null) {
            txtToWrite.setText(text);
        }
    }

}
