/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) { super(val, xIndex); }
}
