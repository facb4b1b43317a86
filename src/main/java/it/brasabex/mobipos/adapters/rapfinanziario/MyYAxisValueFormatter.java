package it.brasabex.mobipos.adapters.rapfinanziario;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import it.brasabex.utilslibrary.Utils;

/**
 * Labels the report charts' value axis as amounts in euro, with two decimals.
 */
public class MyYAxisValueFormatter implements YAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return Utils.decimalFormat(value) + " €";
    }
}
