/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData {
    private final List<String> xVals;
    private float valueTextSize = 10f;

    protected ChartData(List<String> xVals) { this.xVals = xVals != null ? xVals : new ArrayList<>(); }
    public List<String> getXVals() { return xVals; }
    public void setValueTextSize(float size) { this.valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
    /** Each data set's entries with its colour, for drawing. */
    public abstract List<? extends List<? extends Entry>> getEntrySets();
    public abstract int getColor(int set);
}
