/*
 * Shows two DatePickers, for the start and end of a period, set from the dates given to the
 * constructor. On confirm both pickers are turned into epoch millis at local midnight through
 * getDate. The length of the period is checked against giorniMassimi, and only then is the pair
 * passed to the listener and the dialog closed. The listener is optional and must be set with
 * setOnPositiveButtonClickListener before confirming.
 */
package it.brasabex.mobipos.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import it.brasabex.mobipos.R;
import it.brasabex.mobipos.controllers.MessageController;
import it.brasabex.mobipos.dialogs.custom.BasicDialog;
import it.brasabex.mobipos.evalue.DialogType;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Choice of a period (from, to): the confirm button hands the two days, as epoch millis at
 * midnight, to the listener and closes the dialog. A null start date opens on today. With a
 * maximum number of days, a longer period is refused with a message.
 */
public class MaterialDatePickerDialog extends BasicDialog {

    /**
     * Receives the period as (start, end) millis, each the local midnight of the chosen day.
     */
    public interface OnPositiveButtonClickListener {
        void onPositiveButtonClick(Pair<Long, Long> selection);
    }

    private final String title;
    /**
     * Zero, as set by the short constructor, or any negative value disables the length check.
     */
    private final int giorniMassimi;
    private final Date dal, al;
    private OnPositiveButtonClickListener onPositiveButtonClickListener;

    private TextView txtTitolo;
    private DatePicker dpDal, dpAl;

    /**
     * Builds the dialog with no title and no maximum length.
     */
    public MaterialDatePickerDialog(Context context, FragmentManager fragmentManager, Date dal, Date al) {
        this(context, null, fragmentManager, 0, dal, al);
    }

    public MaterialDatePickerDialog(Context context, String title, FragmentManager fragmentManager, int giorniMassimi, Date dal, Date al) {
        super(context);
        this.title = title;
        this.giorniMassimi = giorniMassimi;
        this.dal = dal;
        this.al = al;
    }

    public void setOnPositiveButtonClickListener(OnPositiveButtonClickListener onPositiveButtonClickListener) {
        this.onPositiveButtonClickListener = onPositiveButtonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.dialog_material_date_picker);
        if (title != null)
            txtTitolo.setText(title);
        setDate(dpDal, dal);
        // With no end date the end picker starts on the start date, or on today when both are
        // null.
        setDate(dpAl, al != null ? al : dal);

        findViewById(R.id.close).setOnClickListener(v -> dismiss());
        findViewById(R.id.btConferma).setOnClickListener(v -> {
            long from = getDate(dpDal), to = getDate(dpAl);
            // The period is counted inclusively: 1 to 7 March is 6 days of millis, plus 1 gives 7,
            // so it passes with a maximum of 7 and fails with 6. Math.round absorbs 23- or 25-hour
            // days around daylight saving changes.
            if (giorniMassimi > 0 && Math.round((to - from) / (double) TimeUnit.DAYS.toMillis(1)) + 1 > giorniMassimi) {
                MessageController.generateMessage(getMContext(), DialogType.INFO, R.string.warning, getString(R.string.periodoMassimo, giorniMassimi));
                return;
            }
            // Without a listener the confirm button only closes the dialog.
            if (onPositiveButtonClickListener != null)
                onPositiveButtonClickListener.onPositiveButtonClick(new Pair<>(from, to));
            dismiss();
        });
    }

    /**
     * A null date leaves the calendar at now, so the picker shows today; Calendar's zero-based
     * month matches what DatePicker expects.
     */
    private static void setDate(DatePicker picker, Date date) {
        Calendar c = Calendar.getInstance();
        if (date != null)
            c.setTime(date);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static long getDate(DatePicker picker) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond fields, so the result is
        // midnight of the chosen day in the device time zone.
        c.clear();
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return c.getTimeInMillis();
    }

    @Override
    protected void bindView() {
        txtTitolo = findViewById(R.id.titolo);
        dpDal = findViewById(R.id.dpDal);
        dpAl = findViewById(R.id.dpAl);
    }
}
