package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import it.brasabex.guielementlibrary.utils.DigitUtils;

/**
 * Editarz a solo numer con decimali modificabili con un xml
 */

public class EditDecimalText extends androidx.appcompat.widget.AppCompatEditText implements TextWatcher{
	
	private int maxDecimali;
	private boolean withDelete;
	private final Context mContext;
	
	private String sPrev = "";

	/**
	 * Create a editText with decimal value 
	 * 
	 * @param context 	Context
	 */
	public EditDecimalText(Context context) {
		super(context);
		mContext = context;
		preinit(null);
		InitValue();
	}

	/**
	 * Create a editText with decimal value 
	 * 
	 * @param context 	Context
	 * @param atts 		<br>
	 * 					attributi xml <br>
	 * 						app:maxDecimali="x" <br>
	 * 						app:delete="true/false" <br>
	 */
	public EditDecimalText(Context context, AttributeSet atts) {
		super(context, atts);		
		mContext = context;
		preinit(atts);
		InitValue();
	}

	/**
	 * Create a editText with decimal value 
	 * 
	 * @param context 	Context
	 * @param atts 		<br>
	 * 					attributi xml <br>
	 * 						app:maxDecimali="x" <br>
	 * 						app:delete="true/false" <br>
	 * @param defStyle 	style
	 */
	public EditDecimalText(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
		mContext = context;
		preinit(atts);
		InitValue();
	}
	
	private void preinit(AttributeSet atts)
	{
		if (atts != null) {

			TypedArray ta = null;
			try {
				ta = mContext.getTheme().obtainStyledAttributes(atts, R.styleable.editDecimalText, 0, 0);
				// Defaults to 2 decimals when the attribute is missing. The no-attribute branch
				// below uses the same value.
				maxDecimali = ta.getInteger(R.styleable.editDecimalText_maxDecimali, 2);
				withDelete = ta.getBoolean(R.styleable.editDecimalText_delete, false);
			} finally {
				if (ta != null) {
					ta.recycle();
				}
			}
		} else {
			maxDecimali = 2;
			withDelete = false;
		}
	}
	
	private void InitValue()
	{
		setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// With maxDecimali 0 the separator key is not accepted, so only whole numbers can be
		// typed.
		setKeyListener(DigitsKeyListener.getInstance("0123456789" + (maxDecimali == 0 ? "" : DigitUtils.getDecimalSeparator())));
		
		if (withDelete)
			addDeleteEditText();
	}

	/**
	 * Set a maximum number of decimali visible
	 * 
	 * @param maxDecimali
	 * 					numero decimali visible
	 */
	public void setMaxDecimali(int maxDecimali) {
		this.maxDecimali = maxDecimali;
		// Re-applies the key listener so that a change to or from 0 decimals takes effect.
		InitValue();
	}
	
	private int valueAfterSeparetor()
	{
		return maxDecimali;
	}
	
	@Override
	public void addTextChangedListener(TextWatcher watcher)
	{
		super.addTextChangedListener(watcher);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Saves the old text so onTextChanged can tell an insertion from a deletion.
		sPrev = s == null ? "" : s.toString();
	}

	@Override
	public void onTextChanged(CharSequence _s, int start, int before, int count) {
		String s = _s == null ? "" : _s.toString();
		if(sPrev == null)
			sPrev = "";
		try
		{
			// Only growing text is checked. Deletions pass through unchanged.
			if(s.length() > sPrev.length())
			{
				if(s.equalsIgnoreCase(DigitUtils.getDecimalSeparator()))
				{
					// A lone separator becomes "0" plus the separator, with the cursor at the end.
					setText("0" + DigitUtils.getDecimalSeparator());
					setSelection(getText().toString().length());
				}

				if(s.contains(DigitUtils.getDecimalSeparator()))
				{
					// A second separator drops the last inserted character. Too many decimals do
					// the same: with 2 allowed, "1,234" becomes "1,23".
					if(countChar(s, DigitUtils.getDecimalCharSeparator(), 0) > 1)
					{
						setText(s.substring(0, start + count - 1) + s.substring(start + count));
						setSelection(start + count - 1);
					}
					else
					{
						// String.split takes a regex, so the separator's regex form is used. A
						// bare "." would match any character.
						String[] split = s.split(DigitUtils.getRegDecimalSeparetor());
						if(split.length>1 && split[1].length()>valueAfterSeparetor())
						{
							setText(s.substring(0, start + count - 1) + s.substring(start + count));
							setSelection(start + count - 1);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure while trimming resets the field to "0".
			setText("0");
		}
		
		if (withDelete) {
			if (!s.trim().isEmpty())
				addDeleteEditText();
			else
				removeDeleteEditText();
		}
	}

	@Override
	public void afterTextChanged(Editable e) {
	}

	/**
	 * Active/Disable ui delete ImageView 
	 * 
	 * @param del
	 * 			<b>true</b> = Active
	 * 			<b>false</b> = Disable
	 */
	public void setWithDelete(boolean del) {
		withDelete = del;
		if (withDelete) {
			if (!getText().toString().trim().isEmpty())
				addDeleteEditText();
			else
				removeDeleteEditText();
		} else {
			removeDeleteEditText();
			setOnTouchListener(null);
		}
	}
	
	private void removeDeleteEditText() {
		setCompoundDrawables(null, null, null, null);
	}

	private void addDeleteEditText() {
		final Drawable x = ContextCompat.getDrawable(getContext(), R.drawable.ic_remove_20);
		// setCompoundDrawables draws nothing unless the drawable's bounds are set, so the
		// intrinsic size is used here.
		x.setBounds(0, 0, x.getIntrinsicWidth(),
		x.getIntrinsicHeight());

		setCompoundDrawables(null, null, x, null);

		// Replaces any earlier touch listener on each call. Only a down event inside the icon area
		// is consumed, and every other touch reaches the EditText.
		View.OnTouchListener otl = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int touchX;
				int touchY;

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Rect bounds = x.getBounds();
					touchX = (int) event.getX(); // Coordinata X del tocco nella view
					touchY = (int) event.getY(); // Coordinata Y del tocco nella view
					// Makes Y relative to the top of the vertically centred icon
					touchY -= EditDecimalText.this.getCompoundPaddingTop() + (EditDecimalText.this.getHeight() - EditDecimalText.this.getCompoundPaddingTop() - EditDecimalText.this.getCompoundPaddingBottom() - bounds.height()) / 2;
					// Tolleranza sull'utilizzo della X
					touchX += 13;
					touchY -= 13;
					int w = EditDecimalText.this.getWidth();
					// Measures the touch from the right edge and tests it against the icon's
					// bounds, which start at 0. With width 300 and touch x 280, w = 300 - 293 = 7,
					// which lies inside a 20-wide icon.
					w -= touchX;
							 if (w <= 0) {
								  w += 13;
					}
					if (touchY <= 0) {
						touchY += 13;
					}
					if (bounds.contains(w, touchY)) {
						// Intercettato il tasto di delete
						setText("");
						requestFocus();
						return true;
					}
				}
				return false;
			}

		};
		setOnTouchListener(otl);
	}
	
	/**
	 * Counts toFind from position to the end. It recurses once per character, so stack depth
	 * equals the text length.
	 */
	private static int countChar(String text, char toFind, int position)
	{
		int length = text.length();
		if (position < length)
			return (text.charAt(position) == toFind ? 1 : 0) + countChar(text, toFind, position + 1);
		else
			return 0;
	}
}
