/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.Collections;
import java.util.List;

public class LineData extends ChartData {
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet dataSet) { super(xVals); this.dataSet = dataSet; }
    public LineDataSet getDataSet() { return dataSet; }
    @Override public List<List<Entry>> getEntrySets() { return Collections.singletonList(dataSet.getYVals()); }
    @Override public int getColor(int set) { return dataSet.getColor(); }
}
