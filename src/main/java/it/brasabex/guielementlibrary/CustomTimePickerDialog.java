/*
 * Keeps the picker's minutes on multiples of timeInterval: each change snaps to the nearest step,
 * or moves one step toward the change when snapping would return to the current step, and only an
 * on-step minute is stored and passed to TimePickerDialog.
 */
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
    private int lastMinute;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int timeInterval, boolean is24HourView) {
        // The % 60 turns a round-up to 60, for example from 53 at step 15, into 0.
        super(context, listener, hourOfDay, snap(minute, timeInterval) % 60, is24HourView);
        this.timeInterval = timeInterval;
        this.lastMinute = snap(minute, timeInterval) % 60;
    }

    private static int snap(int minute, int interval) {
        return interval <= 0 ? minute : Math.round(minute / (float) interval) * interval;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        int snapped = snap(minute, timeInterval) % 60;
        // With interval 15 and lastMinute 0, minute 1 snaps back to 0, so diff 1 moves it forward
        // to 15; minute 59 gives diff 59, which goes back to 45.
        if (timeInterval > 0 && snapped == lastMinute && minute != lastMinute) {
            int diff = (minute - lastMinute + 60) % 60;
            snapped = diff <= 30 ? (lastMinute + timeInterval) % 60
                    : ((lastMinute - timeInterval) % 60 + 60) % 60;
        }
        if (snapped != minute)
            view.setCurrentMinute(snapped);
        else {
            lastMinute = minute;
            super.onTimeChanged(view, hourOfDay, minute);
        }
    }
}
