package it.brasabex.guielementlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class CalculatorViewTest {

    /** The keypad (its own pinned layout) types an amount into an EditDecimalText beside it. */
    @Test
    public void keypadTypesAmountIntoDecimalField() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        EditDecimalText field = new EditDecimalText(activity);
        CalculatorView keypad = new CalculatorView(activity, Robolectric.buildAttributeSet().build());
        root.addView(field);
        root.addView(keypad);
        activity.setContentView(root);
        keypad.setTxtToWrite(field);

        for (int id : new int[]{R.id.one, R.id.two, R.id.separetor, R.id.five, R.id.zero, R.id.seven})
            keypad.findViewById(id).performClick();

        // two decimals at most: the third decimal key is ignored
        assertEquals("12,50", field.getText().toString());
    }

    /** Back from 0 decimals (where it is CL), the separator key types the separator again. */
    @Test
    public void separatorComesBackWhenDecimalsAreTakenAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditDecimalText field = new EditDecimalText(activity);
        CalculatorView keypad = new CalculatorView(activity, Robolectric.buildAttributeSet().build());
        keypad.setTxtToWrite(field);
        keypad.setAPeso(0);
        keypad.setAPeso(2);
        for (int id : new int[]{R.id.one, R.id.separetor, R.id.five})
            keypad.findViewById(id).performClick();
        assertEquals("1,5", field.getText().toString());
    }

    /** app:inCentesimi (read through the ids pinned in public.xml) makes each key shift the cents in. */
    @Test
    public void centesimiAttributeShiftsDigitsLikeACashRegister() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditDecimalText field = new EditDecimalText(activity);
        CalculatorView keypad = new CalculatorView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.inCentesimi, "true").build());
        keypad.setTxtToWrite(field);
        for (int id : new int[]{R.id.one, R.id.two, R.id.five, R.id.zero})
            keypad.findViewById(id).performClick();
        assertEquals("12,50", field.getText().toString());
    }

    /** Typed text keeps one separator and at most maxDecimali decimals. */
    @Test
    public void decimalFieldTrimsExtraDecimals() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditDecimalText field = new EditDecimalText(activity);
        field.setText("3,456");
        assertEquals("3,45", field.getText().toString());
        field.setText("1,2,");
        assertEquals("1,2", field.getText().toString());
        field.setText(",");
        assertEquals("0,", field.getText().toString());
    }

    /** A digit typed among full decimals is the one dropped; the digits already there stay. */
    @Test
    public void decimalFieldDropsTheDigitTypedPastTheCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditDecimalText field = new EditDecimalText(activity);
        field.setText("1,23");
        field.getText().insert(2, "4");
        assertEquals("1,23", field.getText().toString());
    }
}
