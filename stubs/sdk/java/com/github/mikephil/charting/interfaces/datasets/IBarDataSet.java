/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;
import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getYVals();
    String getLabel();
    int getColor();
    float getBarSpacePercent();
}
