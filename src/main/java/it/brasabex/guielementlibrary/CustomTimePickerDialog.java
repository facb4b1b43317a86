package it.brasabex.guielementlibrary;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker whose minutes move in steps of timeInterval (e.g. 15: 00, 15, 30, 45): a minute
 * picked between two steps goes to the nearest one.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

    private final int timeInterval;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int timeInterval, boolean is24HourView) {
        super(context, listener, hourOfDay, snap(minute, timeInterval) % 60, is24HourView);
        this.timeInterval = timeInterval;
    }

    private static int snap(int minute, int interval) {
        return interval <= 0 ? minute : Math.round(minute / (float) interval) * interval;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        int snapped = snap(minute, timeInterval) % 60;
        if (snapped != minute)
            view.setCurrentMinute(snapped);
        else
            super.onTimeChanged(view, hourOfDay, minute);
    }
}
