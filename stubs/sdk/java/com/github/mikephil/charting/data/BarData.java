/* Stand-in for the chart SDK (MPAndroidChart 2.x API), not served by any registry: only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import java.util.ArrayList;
import java.util.List;

public class BarData extends ChartData {
    private final List<IBarDataSet> dataSets;

    public BarData(List<String> xVals, List<IBarDataSet> dataSets) { super(xVals); this.dataSets = dataSets; }
    public List<IBarDataSet> getDataSets() { return dataSets; }
    @Override public List<List<BarEntry>> getEntrySets() {
        List<List<BarEntry>> sets = new ArrayList<>();
        for (IBarDataSet set : dataSets) sets.add(set.getYVals());
        return sets;
    }
    @Override public int getColor(int set) { return dataSets.get(set).getColor(); }
}
