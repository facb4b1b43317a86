/*
 * Provides a form field that shows a date or, when isHour is set, a time of day, and opens a
 * picker dialog when the row is tapped. The attribute constructor runs preinit before init, so
 * init sees the configured label, hint, sizes and images. A picked value goes from onDateSet or
 * onTimeSet through setData(Date) and setData(String), which store the Date and show its text in
 * the current DateController pattern. It then reaches any listener the caller registered. The
 * clear button empties both the text and the stored Date.
 */
package it.brasabex.guielementlibrary;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.LinearLayoutCompat;

import it.brasabex.utilslibrary.DateController;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DataTimePicker extends LinearLayoutCompat implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener{
	private TextView txtData , labelData;
	private ImageButton clearData;
	private String strLabel, strHint;
	private boolean showClear;
	private int backgroundClear, backgroundView, timeInterval, imgClear, imgCalendar, colorCalendar;
	private float labelSize;
	private boolean labelToTop;
	private boolean isHour;
	/**
	 * Holds the selected value, or null when nothing is chosen; getDataFormatted and
	 * getDataInternational return an empty string in that case.
	 */
	private Date data;
	private LinearLayout llMainData, llBackground;
	private ImageView calendarView;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private DatePickerDialog.OnDateSetListener onDateSetListener;
	private TimePickerDialog.OnTimeSetListener onTimeSetListener;
	private DialogInterface.OnCancelListener onCancelListener;
	private String titleData;
	
	/**
	 * preinit is not run here, so every attribute field keeps its Java default (zero, false or
	 * null) when init reads it.
	 */
	public DataTimePicker(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.date_time_layout, this);
		init();
	}
	
	public DataTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.date_time_layout, this);
		preinit(attrs);
		init();
	}

	private void preinit(AttributeSet attrs)
	{
		TypedArray typedArray = null;
		try
		{
			typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DataTimePicker, 0, 0);
			// A missing text attribute becomes an empty string instead of null, so these three
			// fields are never null after this step.
			strLabel = new StringBuilder(typedArray.getText(R.styleable.DataTimePicker_label) == null ? "" : typedArray.getText(R.styleable.DataTimePicker_label)).toString();
			strHint = new StringBuilder(typedArray.getText(R.styleable.DataTimePicker_hintData) == null ? "" : typedArray.getText(R.styleable.DataTimePicker_hintData)).toString();
			titleData = new StringBuilder(typedArray.getText(R.styleable.DataTimePicker_titleData) == null ? "" : typedArray.getText(R.styleable.DataTimePicker_titleData)).toString();
			backgroundView = typedArray.getResourceId(R.styleable.DataTimePicker_backgroundView, 0);
			backgroundClear = typedArray.getResourceId(R.styleable.DataTimePicker_backgroundClear, 0);
			timeInterval = typedArray.getInteger(R.styleable.DataTimePicker_timeInterval, 0);
			showClear = typedArray.getBoolean(R.styleable.DataTimePicker_showClear, false);
			// getDimension returns pixels, so dividing by scaledDensity gives the size in sp for
			// setTextSize; for example 27 px at a scaledDensity of 1.5 gives 18. Without the
			// attribute the size is 18.
			labelSize = typedArray.hasValue(R.styleable.DataTimePicker_labelSize) ? typedArray.getDimension(R.styleable.DataTimePicker_labelSize, 18) / getResources().getDisplayMetrics().scaledDensity : 18;
			labelToTop = typedArray.getBoolean(R.styleable.DataTimePicker_labelToTop, true);
			isHour = typedArray.getBoolean(R.styleable.DataTimePicker_isHour, false);
			imgClear = typedArray.getResourceId(R.styleable.DataTimePicker_clearImg, R.drawable.calendar_remove);
			imgCalendar = typedArray.getResourceId(R.styleable.DataTimePicker_imgCalendar, R.drawable.ic_calendar);
			colorCalendar = typedArray.getColor(R.styleable.DataTimePicker_colorCalendar, 0);
		}
		finally
		{
			// A TypedArray must be recycled after use; the finally block does this even if reading
			// an attribute throws.
			if(typedArray != null)
				typedArray.recycle();	
		}
	}
	
	private void init()
	{
		txtData = (TextView) findViewById(R.id.txtDataCalendarL);
		labelData = (TextView) findViewById(R.id.labelDataCalendarL);
		clearData = (ImageButton) findViewById(R.id.clearDataCalendarL);
		llMainData = (LinearLayout) findViewById(R.id.llMainDataL);
		llBackground = (LinearLayout) findViewById(R.id.llBackgroundCalendarL);
		calendarView = (ImageView) findViewById(R.id.imgCalendarL);
		llMainData.setOnClickListener(this);
		
		// With no hint attribute the hint shows the current pattern; in hour mode the seconds part
		// is dropped, so a pattern such as HH:mm:ss becomes HH:mm.
		if(StringUtils.isEmpty(strHint))
			txtData.setHint(isHour ? DateController.getInstance(getContext()).getStrCurrPatternHour().replace(":ss", "") : DateController.getInstance(getContext()).getStrCurrPatternData());
		else 
			txtData.setHint(strHint);
		
		labelData.setVisibility(View.GONE);
		if(StringUtils.isNotEmpty(strLabel))
		{
			labelData.setText(strLabel);
			labelData.setVisibility(View.VISIBLE);
			// When the label is not on top it is given a weight of 1 and fills its parent.
			if(!labelToTop)
				labelData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		}
		
		// The label is drawn 2 units smaller than the value; with the default 18 that is 16
		// against 18.
		labelData.setTextSize(labelSize - 2);
		txtData.setTextSize(labelSize);
		if(backgroundView != 0)
			llBackground.setBackgroundResource(backgroundView);
		if(backgroundClear != 0)
			clearData.setBackgroundResource(backgroundClear);
		Drawable imgCalendarDraw = getResources().getDrawable(imgCalendar, getContext().getTheme());
		// A colour of 0 means no tint; otherwise SRC_IN paints the icon's shape in that colour.
		if(colorCalendar != 0)
			imgCalendarDraw.setColorFilter(colorCalendar, PorterDuff.Mode.SRC_IN);
		calendarView.setImageDrawable(imgCalendarDraw);
		clearData.setImageResource(imgClear);
		clearData.setVisibility(showClear ? View.VISIBLE : View.GONE);
		clearData.setOnClickListener(this);
	}
	
	/**
	 * Repeats init's label logic, so an empty or null label hides the view.
	 */
	public void setLabel(String label) {
		this.strLabel = label;
		if(labelData != null)
		{
			labelData.setVisibility(View.GONE);
			if(StringUtils.isNotEmpty(strLabel))
			{
				labelData.setText(label);
				labelData.setVisibility(View.VISIBLE);
				if(!labelToTop)
					labelData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			}
		}
		
	}
	
	/**
	 * Passes the state to the row and the clear button, since they carry the click listeners;
	 * false stops both the picker and clearing.
	 */
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		clearData.setClickable(clickable);
		llMainData.setClickable(clickable);
	}
	
	public void onClick(View view) {
		// Tells the two click sources apart by type: the row llMainData is a LinearLayout, the
		// clear button an ImageButton.
		if(view instanceof LinearLayout)
		{
			if(data == null)
				data = Calendar.getInstance().getTime();
			if(isHour)
			{
				// A dialog still showing is reused; otherwise a new one is built from the stored
				// value, so it opens on the last picked time.
				if(timePickerDialog == null || !timePickerDialog.isShowing())
				{
					// An interval of 0 uses the platform dialog; any other interval is passed to
					// CustomTimePickerDialog.
					if(timeInterval == 0)
						timePickerDialog = new android.app.TimePickerDialog(getContext(), this, DateController.currentHours(data), DateController.currentMinutes(data), DateController.getInstance(getContext()).is24Hour());
					else
						timePickerDialog = new CustomTimePickerDialog(getContext(), this, DateController.currentHours(data), DateController.currentMinutes(data), timeInterval, DateController.getInstance(getContext()).is24Hour());
				}
				if(StringUtils.isNotEmpty(titleData))
					timePickerDialog.setTitle(titleData);
				timePickerDialog.setOnCancelListener(this);
				timePickerDialog.show();
			}
			else
			{
				if(datePickerDialog == null || !datePickerDialog.isShowing())
				{
					// DatePickerDialog counts months from 0, so the month from currentMoth is
					// lowered by one.
					datePickerDialog = new DatePickerDialog(getContext(), this, DateController.currentYear(data)
							, DateController.currentMoth(data)-1 , DateController.currentDay(data));
				}
				if(StringUtils.isNotEmpty(titleData))
					datePickerDialog.setTitle(titleData);
				datePickerDialog.setOnCancelListener(this);
				datePickerDialog.show();
			}
		}
		else if(view instanceof ImageButton)
		{
			// Clears both the shown text and the stored Date, so the next tap opens on the current
			// moment again.
			txtData.setText("");
			data = null;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only day, month and year are replaced, so the time of day is still the current one until
		// setData reformats it. The month stays zero-based, as Calendar also counts from 0.
		Calendar calendar = Calendar.getInstance(); 
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		
		setData(calendar.getTime());
		
		if(onDateSetListener != null)
			onDateSetListener.onDateSet(view, year, month, day);
	}
	
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
		this.onDateSetListener = onDateSetListener;
	}
	
	/**
	 * Stores the Date, then passes its formatted text to setData(String), which parses it back and
	 * overwrites the field. Any field the pattern leaves out is lost in that round trip.
	 */
	public void setData(Date data) {
		this.data = data;
		if(isHour)
			setData(DateController.getInstance(getContext()).getCurrentPatternHourNoSec().format(data));
		else
			setData(DateController.getInstance(getContext()).getCurrentPatternData().format(data));
	}
	
	/**
	 * Text that does not match the active pattern makes parse throw ParseException, rethrown as a
	 * RuntimeException before the text is shown.
	 */
	public void setData(String data) {
		try {
			if(isHour)
				this.data = DateController.getInstance(getContext()).getCurrentPatternHourNoSec().parse(data);
			else 
				this.data = DateController.getInstance(getContext()).getCurrentPatternData().parse(data);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		txtData.setText(data);
	}

	public Date getData() {
		return data;
	}
	
	public String getDataFormatted(){
		if(data == null)
			return "";
		else
		{
			if(isHour)
				return DateController.getInstance(getContext()).getCurrentPatternHourNoSec().format(data);
			else
				return DateController.getInstance(getContext()).getCurrentPatternData().format(data);
		}
	}
	
	public String getDataInternational(){
		if(data == null)
			return "";
		else
		{
			if(isHour)
				return DateController.formatToInternationalHourNoSec(data);
			else
				return DateController.formatToInternationalData(data);
		}
	}

	public void setTitleData(String titleData) {
		this.titleData = titleData;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Starts from the current moment and changes only hour and minute; the date and seconds
		// then depend on what the hour pattern keeps in setData.
		Calendar calendar = Calendar.getInstance(); 
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		
		setData(calendar.getTime());
		
		if(onTimeSetListener != null)
			onTimeSetListener.onTimeSet(view, hourOfDay, minute);
	}

	public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
		this.onTimeSetListener = onTimeSetListener;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		if(onCancelListener != null)
			onCancelListener.onCancel(dialogInterface);
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		this.onCancelListener = onCancelListener;
	}
	
	public void removeData()
	{
		// Runs the clear button's click path, the same as a tap, which resets text and value
		// through onClick.
		clearData.performClick();
	}
}
