/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {
    String getFormattedValue(float value, YAxis yAxis);
}
